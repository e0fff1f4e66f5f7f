/*
 * Helpers for picking an Android camera preview or picture size, computing display and bitmap
 * rotation, and switching the flash to torch mode, all through the legacy
 * `android.hardware.Camera` API. The size finders either match an exact size or aspect ratio, or
 * sort the list in ascending order and take the first entry at or above a target dimension. The
 * orientation helpers read the camera's mounting angle from `Camera.CameraInfo`. The torch helpers
 * edit a `Camera.Parameters` copy and write it back. A single lazily created instance holds the
 * reusable comparators, which are the only state.
 */
package hk.calberio.kdg.takepictures;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {

    /**
     * Created on the first `getInstance` call and reused after that.
     */
    private static CameraUtils instance;

    private CameraUtils() {
    }

    public static CameraUtils getInstance() {
        if (instance == null) {
            instance = new CameraUtils();
        }

        return instance;
    }


    /**
     * Comparator instances kept in fields, so each sort reuses them instead of allocating new
     * ones.
     */
    private WidthDescComparator widthDescComparator = new WidthDescComparator();
    private WidthAscComparator widthAscComparator = new WidthAscComparator();



    /**
     * Compares width/height with the target and allows a difference of up to 0.03. For example,
     * 1920x1080 gives 1.7778, which matches 16/9 (1.7778) but not 4/3 (1.3333).
     */
    public boolean isRatioMatch(Camera.Size s, float targetRatio)
    {
        float ratio = (float) s.width / (float) s.height;

        if (Math.abs(ratio - targetRatio) <= 0.03) {
            return true;
        } else {
            return  false;
        }
    }

    /**
     * Returns the entry whose dimensions equal the target exactly. Otherwise it returns the entry
     * with the nearest width/height ratio; among equal ratios the first one in list order wins. An
     * empty list returns null.
     */
    public Camera.Size findBestSize(int targetWidth, int targetHeight, List<Camera.Size> sizes, boolean swap)
    {
        int findWidth = targetWidth;
        int findHeight = targetHeight;

        // With `swap`, a target given as 1080x1920 is searched as 1920x1080, so it can match sizes
        // listed in landscape order.
        if (swap) {
            findWidth = targetHeight;
            findHeight = targetWidth;
        }

        for (Camera.Size s: sizes) {
            if (s.width == findWidth && s.height == findHeight) {
                return s;
            }
        }

        // No exact match: fall back to the size with the closest aspect ratio
        Camera.Size bestSize = null;
        float targetRatio = (float) findWidth / (float) findHeight;
        float minDiff = Float.MAX_VALUE;


        for (Camera.Size s: sizes) {
            float ratio = (float) s.width / (float) s.height;
            float diff = Math.abs(targetRatio - ratio);

            // The strict `<` keeps the earliest size when two sizes are equally close.
            if (diff < minDiff) {
                minDiff = diff;
                bestSize = s;
            }

        }
        return bestSize;
    }

    /**
     * Sorts the caller's list in place by ascending width, then returns the first size whose width
     * is at least `targetWidth`. With widths 640, 1280 and 1920, a target of 1000 gives 1280. A
     * target of 4000 finds nothing and falls back to the smallest, 640.
     */
    public Camera.Size findSizeByWidth(List<Camera.Size> sizes, int targetWidth)
    {
        Collections.sort(sizes, widthAscComparator);

        int index = 0;
        for (Camera.Size s: sizes) {
            if (s.width >= targetWidth) {
                break;
            }

            index++;
        }

        // `index` equals the list size only when no width reached the target. An empty list also
        // takes the else branch, where `get(0)` throws `IndexOutOfBoundsException`.
        if (index != sizes.size()) {
            return sizes.get(index);
        }
        else {
            return sizes.get(0);
        }
    }

    /**
     * Uses the same in-place ascending sort and the same rule, first width at or above the target,
     * else the smallest.
     */
    public Camera.Size findPreviewSizeByWidth(List<Camera.Size> sizes, int targetWidth)
    {
        Collections.sort(sizes, widthAscComparator);

        int index = 0;
        for (Camera.Size s: sizes) {
            if (s.width >= targetWidth) {
                break;
            }

            index++;
        }

        if (index != sizes.size()) {
            return sizes.get(index);
        }
        else {
            return sizes.get(0);
        }
    }

    /**
     * Same search as the width version, but on height. It also logs the height of the size it
     * selects.
     */
    public Camera.Size findSizeByHeight(List<Camera.Size> sizes, int targetHeight)
    {

        Collections.sort(sizes, new HeightAscComparator());

        int index = 0;
        for (Camera.Size s: sizes) {
            if (s.height >= targetHeight) {
                Log.i("s.height===",s.height+"");
                break;

            }

            index++;
        }

        if (index != sizes.size()) {
            return sizes.get(index);
        }
        else {
            return sizes.get(0);
        }
    }

    /**
     * Sorts the list in place by ascending height, returns the first height at or above the
     * target, and falls back to the smallest height.
     */
    public Camera.Size findSizeByHeightAsc(List<Camera.Size> sizes, int targetHeight)
    {
        Collections.sort(sizes, new HeightAscComparator());

        int index = 0;
        for (Camera.Size s: sizes) {
            if (s.height >= targetHeight) {
                break;
            }

            index++;
        }

        if (index != sizes.size()) {
            return sizes.get(index);
        }
        else {
            return sizes.get(0);
        }
    }


    /**
     * Returns the sensor's mounting angle in degrees, as reported by `Camera.getCameraInfo`.
     */
    public int getCameraOrientation(int cameraId) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        return info.orientation;
    }

    public void listFocusModes(Camera.Parameters p)
    {
        for (String s: p.getSupportedFocusModes()) {
        }
    }


    public void logPictureSizes(Camera.Parameters camParams)
    {
        List<Camera.Size> sizes = camParams.getSupportedPictureSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
        }
    }

    public void logPreviewSizes(Camera.Parameters camParams)
    {
        List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
        }
    }

    /**
     * Rotates the bitmap by `orientation` degrees and mirrors it horizontally when the condition
     * holds. Because the filter flag is set, the resampling is smoothed. The result comes from
     * `Bitmap.createBitmap`.
     */
    public Bitmap rotateBitmap(int cameraId, int orientation, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT)
            matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Combines the screen rotation with the camera's mounting angle to get the angle that
     * `setDisplayOrientation` needs for an upright preview.
     */
    public void setDisplayOrientation(Activity activity, int cameraId, Camera camera) {

        int degrees = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // A rotation value outside the four `Surface` constants leaves `degrees` at 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int cameraRotationOffset = info.orientation;
        int result;

        // Front cameras also add the mirror compensation. With mounting angle 270 and screen
        // rotation 90: (270+90)%360 = 0, then (360-0)%360 = 0. The second modulo maps 360 back to
        // 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraRotationOffset + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            // Back cameras subtract the screen rotation. Adding 360 first keeps the value
            // non-negative; for example, mounting angle 90 and rotation 270 gives (90-270+360)%360
            // = 180.
            result = (cameraRotationOffset - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    /**
     * Rotates the bitmap by this camera's mounting angle, using `rotateBitmap`.
     */
    public Bitmap rotateBitmapForCamera(int cameraId, Bitmap bitmap)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        return rotateBitmap(cameraId, info.orientation, bitmap);
    }


    /**
     * Switches to torch when the device lists torch support and the current flash mode is not
     * auto. A null camera, null parameters or a null list of flash modes returns without changes.
     */
    public void turnOnTorchIfNotAuto(Camera cam)
    {
        if (cam == null) return;

        Camera.Parameters parms = cam.getParameters();
        if (parms == null) return;

        List<String> flashModes = parms.getSupportedFlashModes();
        if (flashModes == null) return;

        // turn on flash
        String flashParams = parms.getFlashMode();
        // Changes to the parameters take effect only after `setParameters` writes them back to the
        // camera.
        if (!Camera.Parameters.FLASH_MODE_AUTO.equals(flashParams) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(parms);
        }

    }

    /**
     * Same as the auto variant, but the current mode that blocks the switch is "off".
     */
    public void turnOnTorchIfNotOff(Camera cam)
    {
        if (cam == null) return;

        Camera.Parameters parms = cam.getParameters();
        if (parms == null) return;

        List<String> flashModes = parms.getSupportedFlashModes();
        String flashParams = parms.getFlashMode();

        if (flashModes == null) return;

        // turn on flash
        if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashParams) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(parms);
        }

    }

    /**
     * Same again, with "on" as the mode that blocks the switch to torch.
     */
    public void turnOnTorchIfNotOn(Camera cam)
    {
        if (cam == null) return;

        Camera.Parameters parms = cam.getParameters();
        if (parms == null) return;

        List<String> flashModes = parms.getSupportedFlashModes();
        if (flashModes == null) return;

        // turn on flash
        String flashParams = parms.getFlashMode();
        if (!Camera.Parameters.FLASH_MODE_ON.equals(flashParams) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            cam.setParameters(parms);
        }

    }

    /**
     * Orders sizes by ascending width; equal widths count as equal.
     */
    public class WidthAscComparator implements Comparator<Camera.Size>
    {

        @Override
        public int compare(Camera.Size arg0, Camera.Size arg1) {

            if (arg0.width == arg1.width) {
                return 0;
            }
            else if (arg0.width > arg1.width) {
                return 1;
            }
            else {
                return -1;
            }
        }

    }

    /**
     * Orders sizes by descending width.
     */
    public class WidthDescComparator implements Comparator<Camera.Size>
    {

        @Override
        public int compare(Camera.Size arg0, Camera.Size arg1) {

            if (arg0.width == arg1.width) {
                return 0;
            }
            else if (arg0.width < arg1.width) {
                return 1;
            }
            else {
                return -1;
            }
        }

    }

    /**
     * Orders sizes by ascending height; used by both height finders.
     */
    public class HeightAscComparator implements Comparator<Camera.Size>
    {

        @Override
        public int compare(Camera.Size arg0, Camera.Size arg1) {

            if (arg0.height == arg1.height) {
                return 0;
            }
            else if (arg0.height > arg1.height) {
                return 1;
            }
            else {
                return -1;
            }
        }

    }



}
