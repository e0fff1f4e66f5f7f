/*
 * Drives the QR scanner activity without a camera. Each test writes a QR image to the cache folder
 * and passes it by reflection to the activity's private decodePickedImage method, as the picture
 * picker would. Native graphics mode makes Bitmap pixels and PNG encoding really work, so the
 * decoder can read the code. Each test points the app at the canned replies in the assets folder
 * and silences the ringer first. It then checks one outcome: the decoded text returned as the
 * activity result in login-name mode, an expired-offer dialog for a discount link without its
 * code, or the back button finishing the activity.
 */
package hk.galtevik.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    /** Job 5: in login-name mode, a QR code read from a chosen picture is handed back as the result. */
    @Test
    public void loginNameModeReturnsCodeOfPicture() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // The 200 x 200 matrix is copied pixel by pixel, black for set modules and white for the
        // rest, then saved as PNG, where the quality value 100 has no effect because PNG is
        // lossless.
        BitMatrix m = new QRCodeWriter().encode("teacher01", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // A silent phone: the scanner sets up no beep.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The getLoginName extra selects the mode in which the scanned text is handed back to the
        // caller.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class).putExtra("getLoginName", true);
        MipcaActivityCapture page = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getAbsolutePath());
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(media);
        // decodePickedImage is private, so it is looked up by name and ArrayList parameter and
        // made accessible; renaming it or changing that parameter makes this lookup throw
        // NoSuchMethodException.
        Method decode = MipcaActivityCapture.class.getDeclaredMethod("decodePickedImage", ArrayList.class);
        decode.setAccessible(true);
        decode.invoke(page, picked);
        // The decode result arrives asynchronously, so the test polls until the activity is
        // finishing before reading its result code and intent.
        TestSupport.waitFor(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("teacher01", shadowOf(page).getResultIntent().getStringExtra("result"));
    }

    /** A discount-area code without its code parameter, where the school asks for one, shows the expired message. */
    @Test
    public void discountLinkWithoutCodeShowsMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"tok-coupon\",\"user\":{\"id\":3,\"type\":1}}"));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        BitMatrix m = new QRCodeWriter().encode("https://school.example/coupon?action=DiscountArea", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "discount.png");
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Without the getLoginName extra, the scanner acts on the code itself instead of returning
        // it.
        MipcaActivityCapture page = Robolectric.buildActivity(MipcaActivityCapture.class).setup().get();
        LocalMedia media = new LocalMedia();
        media.setRealPath(file.getAbsolutePath());
        Method decode = MipcaActivityCapture.class.getDeclaredMethod("decodePickedImage", ArrayList.class);
        decode.setAccessible(true);
        decode.invoke(page, new ArrayList<>(java.util.Collections.singletonList(media)));
        // The dialog depends on server replies that arrive asynchronously, so the test waits until
        // the newest dialog is a MsgDialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MsgDialog);
        assertEquals("活動已過期", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    /** The scanner's Back (btn_back, wired in the layout to onAccountClick) closes it; it had no control before. */
    @Test
    public void loginNameModeBackCloses() throws Exception {
        TestSupport.backend("assets");
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class).putExtra("getLoginName", true);
        MipcaActivityCapture page = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        // performClick runs the click handler at once, so isFinishing can be read without idling
        // the looper.
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }
}
