/*
 * Copies an existing media file into the shared gallery under Pictures/Calberio and reports the
 * outcome as a boolean, with an optional success or failure toast. saveToGallery forwards to
 * saveToGalleryWithToast with the toast on. On Android 10 and later it inserts a MediaStore row
 * and streams the file into it. Below that it first checks the storage write permission. If the
 * permission is missing, it shows a dialog that asks for it and returns false without saving, so
 * the caller must try again after the grant. With the permission, videos are copied into the
 * folder and images go through insertImage. Any exception in either path becomes false.
 */
package hk.beldelix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class MediaSaver {
    /**
     * Only VIDEO_TYPE is tested below; IMAGE_TYPE and any other value take the image branch.
     */
    public static final int IMAGE_TYPE = 1, VIDEO_TYPE = 2;

    public static boolean saveToGallery(Context context, File file, int type){
        return saveToGalleryWithToast(context, file, type, true);
    }

        public static boolean saveToGalleryWithToast(Context context, File file, int type, boolean showToast) {




        try {
            // Names come from the current time in milliseconds, so two saves in the same
            // millisecond produce the same display name. The extension is always .mp4 or .jpg,
            // whatever the source file's format.
            String description ;String fileName; String mimeType; String title;
            if (type == VIDEO_TYPE) {
                description = "This is an Video";
                fileName    = System.currentTimeMillis() + ".mp4";
                mimeType    = "video/mp4";
                title       = "video";
            }else{
                 description = "This is an image";
                 fileName = System.currentTimeMillis()+ ".jpg";
                 mimeType = "image/jpg";
                 title = "Image.jpg";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The same column keys are written for both images and videos; only the target
                // collection picked below differs.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.TITLE, title);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Calberio");
                Uri external = type == VIDEO_TYPE ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver resolver = context.getContentResolver();
                // If insert returns null, no output stream is opened and the null check throws.
                // The outer catch then returns false and shows the failure toast.
                Uri insertUri = resolver.insert(external, values);
                // The source is opened before the inner try. A missing or unreadable file throws
                // straight to the outer catch, and the finally below never runs for it.
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                OutputStream os = null;
                try {
                    if (insertUri != null) {
                        os = resolver.openOutputStream(insertUri);
                    }
                    if (os == null) {
                        throw new IOException("No output stream for " + insertUri);
                    }
                    // Copies in 4096-byte chunks until read returns -1; a 10000-byte file goes
                    // through as 4096, 4096 and 1808 bytes.
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                } finally {
                    // Both streams are closed whether or not the copy threw. The input is always
                    // non-null here, and os is null only when opening the stream failed.
                    inputStream.close();
                    if (os != null) {
                        os.close();
                    }
                }
                // The scan path is the external storage root plus the same "Pictures/Calberio" folder
                // given in RELATIVE_PATH.
                MediaScannerConnection.scanFile(context, new String[]{ Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/Calberio/" + fileName }, null, null);
            } else {
                // Below Android 10 the storage permission is required; ask for it and abort this save
                if (!XXPermissions.isGranted(context, Permission.WRITE_EXTERNAL_STORAGE)){
                    // The confirm and cancel buttons both issue the same permission request.
                    // onGranted is empty, so a grant does not resume this save.
                    MsgDialogHelper.showConfirmDialog(context, context.getString(R.string.permission_tips13), new MsgDialog.ConfirmCallback() {
                                @Override
                                public void onClick() {
                                    XXPermissions.with(context)
                                            .permission(Permission.WRITE_EXTERNAL_STORAGE)
                                            .request(new OnPermissionCallback() {
                                                @Override
                                                public void onGranted(@NonNull List<String> permissions, boolean all) {
                                                }

                                                @Override
                                                public void onDenied(@NonNull List<String> permissions, boolean never) {
                                                    // The interface's default denial handling runs
                                                    // first, and then the message dialog is shown.
                                                    OnPermissionCallback.super.onDenied(permissions, never);
                                                    MsgDialogHelper.showMsgDialog(context, context.getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                                                        @Override
                                                        public void onClick() {
                                                            // Both buttons act only when the context is an
                                                            // Activity. Confirm opens the permission settings
                                                            // page and then finishes the activity; cancel just
                                                            // finishes it.
                                                            if (context instanceof Activity) {
                                                                XXPermissions.startPermissionActivity((Activity) context);
                                                                ((Activity) context).finish();
                                                            }
                                                        }
                                                    }, new MsgDialog.CancelCallback() {
                                                        @Override
                                                        public void onClick() {
                                                            if (context instanceof Activity) {
                                                                ((Activity) context).finish();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                }
                            },
                            new MsgDialog.CancelCallback() {
                                @Override
                                public void onClick() {
                                    // Dismissing the first dialog with cancel still requests the
                                    // permission, exactly as confirm does.
                                    XXPermissions.with(context)
                                            .permission(Permission.WRITE_EXTERNAL_STORAGE)
                                            .request(new OnPermissionCallback() {
                                                @Override
                                                public void onGranted(@NonNull List<String> permissions, boolean all) {
                                                }

                                                @Override
                                                public void onDenied(@NonNull List<String> permissions, boolean never) {
                                                    OnPermissionCallback.super.onDenied(permissions, never);
                                                    MsgDialogHelper.showMsgDialog(context, context.getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                                                        @Override
                                                        public void onClick() {
                                                            if (context instanceof Activity) {
                                                                XXPermissions.startPermissionActivity((Activity) context);
                                                                ((Activity) context).finish();
                                                            }
                                                        }
                                                    }, new MsgDialog.CancelCallback() {
                                                        @Override
                                                        public void onClick() {
                                                            if (context instanceof Activity) {
                                                                ((Activity) context).finish();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                }
                            }
                    );
                    // Returns right after showing the dialog, which runs on its own afterwards.
                    // The caller gets false and no toast, since the catch block is not reached.
                    return false;
                }
                // Before Android 10 an image goes in through insertImage, with fileName as the
                // title; a video is copied into the same Pictures/Calberio folder and scanned.
                if (type == VIDEO_TYPE) {
                    // The result of mkdirs is not checked. If the folder cannot be created,
                    // opening dest throws and the catch returns false.
                    File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Calberio");
                    dir.mkdirs();
                    File dest = new File(dir, fileName);
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        // Opening the output inside the outer try means the input is still closed
                        // if dest cannot be created.
                        OutputStream out = new FileOutputStream(dest);
                        try {
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    MediaScannerConnection.scanFile(context, new String[]{ dest.getAbsolutePath() }, null, null);
                } else {
                    // Uses fileName as the title and description as the description. The string
                    // insertImage returns is not checked, so this branch reports success whenever
                    // it does not throw.
                    MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, description);
                }
            }
            // 最后通知图库更新
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            if (showToast) {
                Toast.makeText(context,context.getString(R.string.img_save_success), Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Exception e) {
            if (showToast) {
                Toast.makeText(context, context.getString(R.string.img_save_fail), Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return false;
        }
    }
}
