/*
 * Downloads one advertisement file in the background and keeps it as the only file in the school
 * image folder. execute takes a file name and a URL. doInBackground streams the URL into
 * "<name>.tmp" and records the outcome in downloadSuccess. onPostExecute then either deletes the
 * temp file, or clears the other files, drops ".tmp" and saves the path to AppPrefsCache; for
 * example, name "ad1" ends as .../image/school/ad1.
 */
package hk.welrolor;

import android.content.Context;
import android.os.AsyncTask;

import com.prirario.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdvertiseLoader extends AsyncTask {

    private Context context;

    private String tempPath;

    private boolean downloadSuccess = false;

    public AdvertiseLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns the input unchanged when StringUtils.decrypt throws, so callers always get a string
     * back.
     */
    public static String decrypt(String code) {
        try {
            code = StringUtils.decrypt(code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /** Deletes every file in the school directory but keep. */
    public void clearCache(File keep){
        // Files are matched by name only, so keep must be non-null; a missing or unlistable folder
        // deletes nothing.
        File dir = FileHelper.getSchoolDir(context);
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (!file.getName().equals(keep.getName()))
                        file.delete();
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // 30 seconds, applied to both connecting and each read.
        int timeOut = 30 * 1000;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        OutputStream outStream = null;
        try {
            tempPath = FileHelper.getSchoolDir(context).getPath()+"/" +  params[0] + ".tmp";
            File tempFile = new File(tempPath);
            // A partial download left from an earlier run is discarded; the other files in the
            // school directory are deleted only after a successful download, so at most one ad
            // file is kept.
            tempFile.delete();
            // -1 marks a stale temp file that could not be deleted; onPostExecute then leaves
            // everything as it is.
            if (tempFile.exists())
                return -1;
            URL url = new URL((String) params[1]);
            conn = (HttpURLConnection) url
                    .openConnection();
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.setRequestMethod("GET");
            inputStream = conn.getInputStream();

            if (!tempFile.exists())
                tempFile.createNewFile();

            outStream = new FileOutputStream(tempFile);

            byte[] buffer = new byte[1024];
            int hasRead = 0;
            while ((hasRead = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, hasRead);
            }
            outStream.flush();
            outStream.close();
            inputStream.close();
            // Reaching here means the whole body was copied, even an empty one. The finally block
            // closes both streams and disconnects on every path.
            downloadSuccess = true;
        } catch (Exception ex) {
            downloadSuccess = false;
        } finally {
            try {
                if (outStream != null)
                    outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
        }
        // params[0] is returned whether or not the download worked, because downloadSuccess
        // carries the outcome instead.
        return params[0];
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (o instanceof Integer && (int) o == -1)
            return;

        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            if (downloadSuccess) {
                // Clearing before the rename also removes an earlier file with the final name, so
                // renameTo does not meet an existing target.
                clearCache(tempFile);
                String fileName = tempPath.substring(0, tempPath.length() - ".tmp".length());
                tempFile.renameTo(new File(fileName));
                AppPrefsCache.saveAppAdFileName(context, new File(fileName).getPath());
            } else {
                tempFile.delete();
            }
        }
    }
}
