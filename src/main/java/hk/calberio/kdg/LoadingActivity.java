/*
 * Start-up screen that shows a background drawable, opens StartupActivity after one second and
 * finishes itself two seconds later. When launched only to bring an existing task to the front, it
 * finishes at once without registering with CalberioApp. A separate helper deletes the cached
 * image directory through both an AsyncTask and a plain thread.
 */
package hk.calberio.kdg;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.prirario.FileDeleter;

import hk.welrolor.FileHelper;

import java.io.File;

public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT means the task already existed, so this instance ends
        // instead of running the launch flow a second time.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        ((CalberioApp) getApplication()).addActivity(this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundResource(R.drawable.bg_loading);


        setContentView(frameLayout);

        // Timing: StartupActivity starts about 1000 ms after onCreate, and this activity finishes
        // about 3000 ms after it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadingActivity.this.startActivity(new Intent(LoadingActivity.this,StartupActivity.class));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }, 1000);

    }

    /**
     * Deletes the image directory twice in parallel, once through PreloadTask and once on a new
     * thread; each deletes only if the directory exists.
     */
    private void preloadResources(){
        new PreloadTask().execute(new String[]{ FileHelper.getImageDir(this).getPath()});
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cacheIconPath = FileHelper.getImageDir(getApplicationContext()).getPath();
                if (!"".equalsIgnoreCase(cacheIconPath) && cacheIconPath != null) {
                    File oldDir = new File(cacheIconPath);
                    if (oldDir.exists()) {
                        FileDeleter.delete(cacheIconPath);
                    }
                }
            }
        }).start();
    }

    /**
     * Uses only the first path argument, deleting that directory if it exists; the result is null.
     */
    class PreloadTask extends AsyncTask<String, Object, Object> {

        @Override
        protected Object doInBackground(String ...params) {
            if (params != null && params.length > 0) {
                File oldDir = new File(params[0]);
                if (oldDir.exists()) {
                    FileDeleter.delete(params[0]);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
