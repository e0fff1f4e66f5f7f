/*
 * Drives a two-thread scan loop. The constructor configures the reader, starts a decode thread and
 * the preview, then asks CameraManager for one frame, which arrives on the decode thread as a
 * FRAME message. decode posts SUCCEEDED or FAILED back to this handler on the main thread. FAILED
 * asks for the next frame, while SUCCEEDED stops the loop and hands the result to the activity.
 * The running flag drops results after a success or quit until restartPreviewAndDecode turns it on
 * again.
 */
package hk.galtevik.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import hk.calberio.kdg.account.QrAccountActivity;
import hk.galtevik.camera.CameraManager;
import hk.galtevik.camera.MipcaActivityCapture;

/**
 * Runs the scan loop of MipcaActivityCapture or QrAccountActivity: takes one preview frame at a
 * time, decodes it on a worker thread, and reports a found code to the activity on the main thread.
 * A frame without a code asks for the next one. QR codes are read unless other formats are given.
 */
public class CaptureHandler extends Handler {

    /**
     * FRAME travels only on decodeHandler; SUCCEEDED and FAILED travel only on this main-thread
     * handler.
     */
    private static final int FRAME = 1, SUCCEEDED = 2, FAILED = 3;
    private final Activity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private boolean running = true;

    public CaptureHandler(Activity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Vector<BarcodeFormat> formats = decodeFormats;
        // A null or empty list means QR only, so no other format is tried.
        if (formats == null || formats.isEmpty()) {
            formats = new Vector<>();
            formats.add(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == FRAME) decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
        if (CameraManager.get() != null) CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Decodes the whole frame, uncropped and unmirrored; the luminance source reads the
            // first width times height bytes as the Y plane.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // No code in this frame.
        } finally {
            // The reader is reset after every frame, found or not, so the next frame starts fresh.
            reader.reset();
        }
        obtainMessage(result != null ? SUCCEEDED : FAILED, result).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) return;
        if (msg.what == SUCCEEDED) {
            // Cleared before the callback so that FAILED results still queued do not request more
            // frames while the result is handled.
            running = false;
            // The activity must be a QrAccountActivity or a MipcaActivityCapture; any other type
            // fails the cast.
            if (activity instanceof QrAccountActivity) ((QrAccountActivity) activity).handleDecode((Result) msg.obj, null);
            else ((MipcaActivityCapture) activity).handleDecodeResult((Result) msg.obj, null);
        } else if (msg.what == FAILED) {
            if (CameraManager.get() != null) CameraManager.get().requestPreviewFrame(decodeHandler, FRAME);
        }
    }

    /** Starts looking for a code again, for example after a result was shown. */
    public void restartPreviewAndDecode() {
        running = true;
        if (CameraManager.get() != null) CameraManager.get().requestPreviewFrame(decodeHandler, FRAME);
        if (activity instanceof QrAccountActivity) ((QrAccountActivity) activity).drawViewfinder();
        else ((MipcaActivityCapture) activity).drawViewfinder();
    }

    public void quit() {
        running = false;
        if (CameraManager.get() != null) CameraManager.get().stopPreview();
        // Ending the decode looper drops frames still queued there, and removing SUCCEEDED and
        // FAILED keeps late results away from the activity.
        decodeThread.quit();
        removeMessages(SUCCEEDED);
        removeMessages(FAILED);
    }
}
