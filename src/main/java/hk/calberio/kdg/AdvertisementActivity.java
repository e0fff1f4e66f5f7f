/*
 * Shows a full-screen startup image for the signed-in user, counts down on the skip button, then
 * opens MainActivity and finishes. onCreate sets the layout and calls loadAdvertisement. That
 * method shows the decrypted school_img file if it is on disk, or else the app's stored ad file.
 * When the user has no school_img, or no file is stored, it goes straight to MainActivity. The
 * timer and timerTask fields are shared by startCountdown, skipToMain and onDestroy, and each exit
 * path cancels them so no tick runs after MainActivity is started. attachBaseContext picks the
 * display locale before any view is built.
 */
package hk.calberio.kdg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import hk.welrolor.AdvertiseLoader;
import hk.welrolor.AppState;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.CalberioContextWrapper;
import hk.beldelix.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisementActivity extends Activity {
    /**
     * Seconds left on the skip button; each tick shows the current value and then decrements it.
     */
    int countdown = 3;
    Timer timer;
    TimerTask timerTask;
    private void loadAdvertisement() {
        // A user with a non-empty school_img is required; with no user or an empty value the
        // screen is skipped at once.
        JSONObject userDict = UserSession.getInstance(this).getCurrentUser();
        if (userDict != null && !userDict.optString("school_img").equalsIgnoreCase("")) {
            String bgName = AdvertiseLoader.decrypt(userDict.optString("school_img"));
            // The decrypted name is looked up in the school directory; if that file exists it is
            // shown and the countdown starts.
            File logoFile = new File(FileHelper.getSchoolDir(this).getPath() + '/' + bgName);
            Logger.warnMessage("bgname:====" + bgName);
            if (logoFile.exists()) {
                showBackgroundImage(logoFile.getPath());
                startCountdown();
            }else{
                // When the school image is not on disk yet, the stored ad file path is shown
                // instead, or the screen is skipped if there is none.
                String tempName = AppState.getAppAdFileName(this);
                if (tempName != null){
                    showBackgroundImage(tempName);
                    startCountdown();
                }else{
                    skipToMain();
                }
                // The loader is started with the decrypted name and the raw school_img value
                // whichever fallback ran, even right after skipToMain.
                AdvertiseLoader loader = new AdvertiseLoader(getApplicationContext());
                loader.execute(bgName, userDict.optString("school_img"));
            }

        } else {
            skipToMain();
        }
    }
    private void startCountdown(){
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button button = findViewById(R.id.btn_jump);
                        // The label reads 3, 2, 1, 0 on successive ticks, and skipToMain runs on
                        // the tick that shows 0, so the screen lasts about three seconds.
                        button.setText(getString(R.string.jump_tip, String.valueOf(countdown)));
                        if (countdown == 0)
                            skipToMain();
                        countdown--;
                    }
                });
            }
        };
        // Delay 0 and a 1000 ms period: the first tick fires at once, then one per second; Timer
        // runs off the UI thread, hence runOnUiThread above.
        timer.schedule(timerTask, 0, 1000);
    }
    private void skipToMain() {
        // Both are cancelled and cleared so no later tick calls skipToMain again after this
        // activity has finished.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Starts from the device default; each langs entry with opt 1 and a known code overrides
        // it, so the last such entry wins, e.g. zh then en gives English, while unknown codes
        // change nothing.
        Locale desiredLocale = Locale.getDefault();
        if (UserSession.getInstance(newBase).getInfo() != null){
            JSONArray languageDictArray = UserSession.getInstance(newBase).getInfo().optJSONArray("langs");
            if (languageDictArray != null && languageDictArray.length() > 0){
                for(int i=0; i<languageDictArray.length(); i++) {
                    JSONObject languageDictObj = languageDictArray.optJSONObject(i);
                    if (languageDictObj.optInt("opt") == 1){
                        if (languageDictObj.optString("lang_code").equalsIgnoreCase("cht")){
                            desiredLocale = Locale.TRADITIONAL_CHINESE;
                        }
                        if (languageDictObj.optString("lang_code").equalsIgnoreCase("zh")){
                            desiredLocale = Locale.SIMPLIFIED_CHINESE;
                        }
                        if (languageDictObj.optString("lang_code").equalsIgnoreCase("en")){
                            desiredLocale = Locale.ENGLISH;
                        }
                    }
                }
            }
        }
        // Wrapping has to happen here, before super, so every resource this activity loads
        // resolves in the chosen locale.
        super.attachBaseContext(CalberioContextWrapper.wrapWithLocale(newBase, desiredLocale));
    }

    public void showBackgroundImage(String path) {
        Bitmap bm;
        try {
            FileInputStream stream = new FileInputStream(path);
            bm = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // An unreadable file or a failed decode leaves the view as laid out.
        if (bm == null) return;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // Images no wider than the screen are shown unscaled.
        if (bm.getWidth() <= screenWidth) {
            ImageView iv = (ImageView) findViewById(R.id.startup_bg_view);
            iv.setImageBitmap(bm);
            return;
        }
        // Width is fitted to the screen and height keeps the aspect ratio; multiplying before
        // dividing keeps integer precision, e.g. 2160x1440 on a 1080-pixel screen gives
        // 1440*1080/2160 = 720.
        int destHeight = bm.getHeight() * screenWidth / bm.getWidth();
        bm = Bitmap.createScaledBitmap(bm, screenWidth, destHeight, true);
        ImageView iv = (ImageView) findViewById(R.id.startup_bg_view);
        iv.setImageBitmap(bm);
    }

    public void onClick(View btn) {
        int btnId = btn.getId();
        if (btnId == R.id.btn_jump){
            skipToMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        CalberioApp.getInstance().addActivity(this);
        setContentView(R.layout.acivity_advertisement);
        loadAdvertisement();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer also discards its scheduled task, so the countdown stops when the
        // activity is destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
