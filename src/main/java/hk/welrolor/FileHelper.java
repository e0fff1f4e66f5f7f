/*
 * Builds the app's folders under the external files directory, in a subfolder named by the
 * app_dirsname string resource, and writes bitmaps and empty files into them. Each directory
 * getter creates its folder with mkdirs when missing and returns the File even if creation fails.
 * They build on getAppDir: image holds camera, school and download, and the save methods add icon,
 * fps and vod beside them; crash and NetError sit next to image. The save methods compress a
 * bitmap into a file there and catch file errors, returning null or "" where they return a value.
 */
package hk.welrolor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import hk.calberio.kdg.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FileHelper
{
    public static String getLauncherIconPath(Context context){
        // Only the parent folder is created; the file itself exists only after saveLauncherIcon
        // writes this same path.
        File icon = new File(getAppDir(context), "image/icon/icon_launcher.png");
        if (!icon.exists()){
            icon.getParentFile().mkdirs();
        }
        return icon.getPath();  
    }
    
    public static Bitmap decodeBitmapFromUri(Context ctx, Uri uri)
    {
        try
        {
            ParcelFileDescriptor parcelFD = ctx.getContentResolver().openFileDescriptor(uri, "r");
            // Any failure, including a descriptor that cannot be opened, is caught and yields
            // null.
            Bitmap img = BitmapFactory.decodeFileDescriptor(parcelFD.getFileDescriptor());
            parcelFD.close();
            return img;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static File getAppDir(Context context)
    {
        File out = context.getExternalFilesDir("");
        File dir = new File(out, context.getResources().getString(R.string.app_dirsname));
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getCameraDir(Context context)
    {
        File out = new File(getImageDir(context), "camera");
        if (!out.exists())
            out.mkdirs();
        return out;
    }

    public static File createCameraImageFile(Context context){
        // The name is the current epoch milliseconds, so two calls in the same millisecond return
        // the same file. It is created empty for a camera to fill.
        File out = new File(getCameraDir(context), new Date().getTime() + ".jpg");
        if (!out.exists()) {
            try {
                out.createNewFile();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return out;
    }

    public static File getCrashDir(Context context)
    {
        File dir = new File(getAppDir(context), "crash");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getDownloadDir(Context context)
    {
        // A child with a leading slash is still resolved under the app folder, giving
        // <app>/image/download.
        File dir = new File(getAppDir(context), "/image/download");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getHomeworkFile(Context context)
    {
        // The name is fixed, so each call returns the same file and a new capture overwrites the
        // previous one.
        File file = new File(getCameraDir(context), "homework.jpg");
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return file;
    }

    public static File getImageDir(Context context)
    {
        File out = new File(getAppDir(context), "image");
        if (!out.exists())
            out.mkdirs();
        return out;
    }

    public static File getNetErrorDir(Context context)
    {
        File dir = new File(getAppDir(context), "NetError");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static Uri toMediaStoreUri(Context context, Uri imageUri)
    {
        String path = imageUri.getEncodedPath();
        if (path != null)
        {
            // The path is taken in encoded form and then decoded, so escapes such as %20 become
            // the plain characters compared with the DATA column.
            path = Uri.decode(path);

            ContentResolver cr = context.getContentResolver();
            StringBuffer buff = new StringBuffer();
            buff.append("(").append(MediaStore.Images.ImageColumns.DATA).append("=").append("?").append(")");
            // The selection is "(_data=?)" with the path bound as its argument, and only the _ID
            // column is read.
            Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, buff.toString(), new String[] { path }, null);
            if (cur == null)
                return imageUri;
            int index = 0;
            // The last matching row wins
            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
            {
                index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            }
            cur.close();
            if (index != 0)
            {
                String uriString = "content://media/external/images/media/" + index;
                Uri uri = Uri.parse(uriString);
                if (uri != null)
                {
                    imageUri = uri;
                }
            }
        }
        return imageUri;
    }

    public static Uri getCameraUri(Context context)
    {
        return Uri.fromFile(new File(getCameraDir(context).getPath() + "/camera.jpg"));
    }

    public static File getSchoolDir(Context context){
        File school = new File(getImageDir(context), "school");
        if (!school.exists())
            school.mkdirs();
        return school;
    }

    public static void saveLauncherIcon(Context context, Bitmap bitmap){  
        File dirs = new File(getAppDir(context)+ "/image/icon");
        if (!dirs.exists())
            dirs.mkdirs();
        File icon = new File(dirs, "icon_launcher.png");
        try {
            icon.createNewFile();
            FileOutputStream fos = new FileOutputStream(icon);
            // PNG is lossless, so Bitmap.compress ignores the quality value 50.
            bitmap.compress(Bitmap.CompressFormat.PNG,50, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File saveFpsImage(Context context, Bitmap bitmap) {
        File dirs = new File(getAppDir(context), "/image/fps");
        if (!dirs.exists())
            dirs.mkdirs();
        // Millisecond timestamps keep names distinct across calls. null is returned when the file
        // cannot be created or written.
        File fps = new File(dirs, "fps_" + System.currentTimeMillis() + ".jpg");
        try {
            fps.createNewFile();
            FileOutputStream fos = new FileOutputStream(fps);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();
            return fps;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }

    public static String saveImage(Context context, Bitmap bitmap,String name) {
        if (bitmap == null)
            return "";
        File dirs = new File(getAppDir(context), "image");
        if (!dirs.exists())
            dirs.mkdir();

        File image = new File(dirs, name);
        try {
            // An existing file with the same name is overwritten, since FileOutputStream truncates
            // it. A null bitmap and a write failure both return an empty string.
            image.createNewFile();
            FileOutputStream fos = new FileOutputStream(image);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return  image.getPath();
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return "";
    }
    public static File saveVodImage(Context context, Bitmap bitmap) {
        File dirs = new File(getAppDir(context), "/image/vod");
        if (!dirs.exists())
            dirs.mkdirs();
        File vod = new File(dirs, "vod_" + System.currentTimeMillis() + ".jpg");
        try {
            vod.createNewFile();
            FileOutputStream fos = new FileOutputStream(vod);
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();
            return vod;
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
}
