/*
 * Helpers for a file cache rooted at cacheDir, which stays empty until setup fills it with the
 * camera directory from FileHelper. Most helpers build paths by appending a relative path directly
 * onto cacheDir. clearCache and deleteDirectory remove directory trees depth-first.
 */
package hk.calberio.kdg.photoalbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import hk.welrolor.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static String cacheDir = "";
    private static Context appContext;

    public static File getCacheFile(String path) throws IOException {
        // No separator is added: with cacheDir "/data/cam", path "/a.jpg" gives "/data/cam/a.jpg",
        // but "a.jpg" gives "/data/cama.jpg". The file is only described here, not created.
        File file = new File(cacheDir + path);

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
        }
        return file;
    }


    public static void deleteCacheFile(String path) {
        File file = new File(cacheDir + path);
        // Only a regular file is removed; a directory at this path is left in place.
        if (file.isFile()) {
            file.delete();
        }
        file.exists();
    }

    public static void clearCache() {
        File f = new File(cacheDir);
        if (f.exists() && f.isDirectory()) {
            for (File file : f.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                }
                // 如果还有子目录
                else if (file.isDirectory()) {
                    deleteDirectory(file);
                }
            }
            // The cache directory itself is removed last, after its contents, because a non-empty
            // directory cannot be deleted.
            f.delete();
        }
    }

    private static void deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Recurses before deleting so each directory is already empty when its own
                    // delete runs.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    public static boolean fileExists(String path) {
        try {
            // Unlike the cache helpers, path is used as given, not joined to cacheDir; a null path
            // throws inside the try and yields false.
            File f = new File(path);
            return !f.exists() ? false : true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * 判断文件是否存在
     */
    public static boolean isCached(String path) {
        File file = new File(cacheDir + path);
        if (file.isFile()) {

        }

        // True for either a file or a directory.
        return file.exists();
    }

    /**
     * android将bitmap保存为jepg文件
     */
    public static void saveBitmap(Bitmap bitmap, String bitName) {

        FileOutputStream fileOutputStream = null;

        try {
            if (!FileUtils.isCached(""))
                FileUtils.getCacheFile("");

            // Written directly in cacheDir as bitName plus ".JPEG", replacing any file of that
            // name. Errors are printed, not thrown.
            File file = new File(FileUtils.cacheDir, bitName + ".JPEG");

            if (file.exists()) {
                file.delete();
            }

            fileOutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    /**
     * 初始化
     */
    public static void setup(Context context) {
        appContext = context;
        File cDir = FileHelper.getCameraDir(context);
        FileUtils.cacheDir = cDir.getAbsolutePath();
    }
}
