/*
 * Shows a camera QR scanner beside a list of school grades and returns one string to the caller in
 * the result extra: either the decoded text or the id of a class tapped in a grade's grid. The
 * camera opens in onResume when the preview surface already exists, or in surfaceCreated
 * otherwise. onPause closes it together with the decode handler. The grade list is empty until the
 * school-classes task result arrives in onTaskResult; each grade row holds a grid of its classes.
 * A decode passed to handleDecode beeps, vibrates and finishes the activity.
 */
package hk.calberio.kdg.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.CameraManager;
import hk.galtevik.decoding.CaptureHandler;
import hk.galtevik.decoding.InactivityTimer;
import hk.galtevik.view.ViewfinderView;
import hk.beldelix.widget.BaseListAdapter;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class QrAccountActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Vibration length in milliseconds, as Vibrator.vibrate(long) takes it.
     */
    private static final long VIBRATE_DURATION = 200L;

    /**
     * Beep volume on both channels, where MediaPlayer volumes run from 0.0 to 1.0.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private ListView listView;
    private BaseListAdapter adapter;
    /**
     * Grades from the TaskType_SchoolClzs result. Both adapters treat null as zero rows until the
     * result arrives.
     */
    private JSONArray grades;

    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, so onResume knows whether to open the
     * camera now or wait for the surface callback.
     */
    private boolean hasSurface;
    /**
     * This class only ever sets decodeFormats and characterSet to null; both are passed to each
     * new CaptureHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * playBeep is false whenever the ringer is not in normal mode; onResume works it out again
     * each time.
     */
    private boolean playBeep;
    private boolean vibrateEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        // Places scan_text at the display width minus 65 dp from the top; if dp2px turns 65 dp
        // into 195 px on a 1080 px wide screen, the top margin is 885 px.
        flp.topMargin = getWindowManager().getDefaultDisplay().getWidth() - hk.calberio.kdg.widget.gridpassword.DensityUtils.dp2px(this, 65);
        findViewById(R.id.scan_text).setLayoutParams(flp);

        loadGrades();
    }

    /**
     * Handles a decoded scan result.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        // The inactivity timer is reset and the beep and vibration happen before the text is
        // checked, so an empty decode beeps too.
        inactivityTimer.onActivity();
        playBeepAndVibrate();

        String resultString = result.getText();
        // The activity finishes in both branches; an empty decode shows a toast and sets no
        // result, so the caller receives the default RESULT_CANCELED.
        if (resultString.equals("")) {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", resultString);
            resultIntent.putExtras(bundle);
            this.setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    /**
     * Sets the grade adapter, shows the loading dialog and starts the school-classes request with
     * this activity as listener; onTaskResult later closes the dialog and fills grades.
     */
    private void loadGrades() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter = new BaseListAdapter() {


            @Override
            public int getCount() {
                if (grades == null || grades.length() <= 0) {
                    return 0;
                } else {
                    return grades.length();
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // A new row gets its own class grid and adapter, stored in the view tag so
                // recycled rows reuse them.
                if (null == convertView) {
                    convertView = View.inflate(QrAccountActivity.this, R.layout.listcell_class_cell, null);
                    holder = new ViewHolder();
                    holder.gridView = (StaticGridView)convertView.findViewById(R.id.gridView);
                    holder.classAdapter = new ClassAdapter2();
                    holder.gridView.setAdapter(holder.classAdapter);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                JSONObject grade = grades.optJSONObject(position);
                if (grade != null) {
                    ((TextView) convertView.findViewById(R.id.textview_name)).setText(grade.optString("short_name"));
                    JSONArray clzs = grade.optJSONArray("claz");
                    holder.classAdapter.setClasses(clzs);
                    // The click listener is replaced on every bind, so taps on a recycled row use
                    // the classes of the grade it now shows.
                    holder.gridView.setOnItemClickListener(new GradeClickListener(clzs));
                }
                holder.classAdapter.notifyDataSetChanged();

                return convertView;
            }
        });
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.buildSchoolClassesParams(), this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // activity在paused时但不会stopped,因此surface仍旧存在；
            // surfaceCreated()不会调用，因此在这里初始化camera
            initCamera(surfaceHolder);
        } else {
            // 重置callback，等待surfaceCreated()来初始化camera
            surfaceHolder.addCallback(this);
            // On recent platform versions this surface type is set automatically and the call has
            // no effect.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off for this resume; vibration stays on
        // either way.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrateEnabled = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is quit and cleared before the driver closes, so the next initCamera builds
        // a new one.
        if (captureHandler != null) {
            captureHandler.quit();
            captureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    public void onDestroy() {
        // Stops the inactivity timer and frees the beep player when the activity is destroyed.
        inactivityTimer.shutdown();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * A failed open (IOException or RuntimeException) returns quietly and leaves captureHandler
     * null, so no decoding takes place. After a successful open, a handler is created only if none
     * exists.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder,0);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a repeated surfaceCreated from opening the camera a second time.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera at once.
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Builds the player at most once, and only while beeping is allowed. It plays the raw beep
     * resource on the music stream, which the volume keys also control on this screen. If setup
     * throws IOException, the player is dropped and later decodes make no sound.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor assetManager = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(assetManager.getFileDescriptor(), assetManager.getStartOffset(), assetManager.getLength());
                assetManager.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * Rewinds after each beep so the next start() plays from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Finishes without setting a result.
     */
    public void onLeftClick(View v) {
        finish();
    }

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * The loading dialog is removed first in every case. A null result is ignored and an Error is
     * shown as a toast, leaving grades unchanged. For TaskType_SchoolClzs, a JSONObject with a
     * grades key replaces the array, and the adapter is notified either way.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType action, Object result){
        super.onTaskResult(action, result);

        removeDialog(DIALOG_LOADING);

        if(result == null){
            return;
        }

        if(result instanceof Error){
            Toast.makeText(this, ((Error)result).getMessage(),Toast.LENGTH_SHORT).show();
            return;
        }

        switch(action){

            case TaskType_SchoolClzs:
                if(result instanceof JSONObject){
                    JSONObject info = (JSONObject)result;
                    if(info.has("grades")){
                        grades = info.optJSONArray("grades");
                    }
                }
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }


    /**
     * Holds one grade's classes. The grid position selects a class, and that class's id is
     * returned under the same result key a scan uses.
     */
    class GradeClickListener implements AdapterView.OnItemClickListener {
        JSONArray classes;

        public GradeClickListener(JSONArray clzs) {
            this.classes = clzs;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JSONObject info = classes.optJSONObject(position);
            if (info != null) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("result", info.optString("id"));
                resultIntent.putExtras(bundle);
                QrAccountActivity.this.setResult(RESULT_OK, resultIntent);
                QrAccountActivity.this.finish();
            }
        }
    }
    class ViewHolder {
        StaticGridView gridView;
        ClassAdapter2 classAdapter;
    }


    /**
     * Grid adapter for one grade's classes; null or empty classes give no cells, and each cell
     * shows the class short_name.
     */
    class ClassAdapter2 extends BaseListAdapter {
        JSONArray classes;

        public void setClasses(JSONArray clzs) {
            this.classes = clzs;
        }

        @Override
        public int getCount() {
            if (classes == null || classes.length() <= 0) {
                return 0;
            } else {
                return classes.length();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            if (convertView == null) {
                convertView = LayoutInflater.from(QrAccountActivity.this).inflate(R.layout.class_bgcell, null);
            }

            JSONObject clz = classes.optJSONObject(position);
            if (clz != null) {
                final TextView txtName = ((TextView) convertView.findViewById(R.id.textview_name));
                txtName.setText(clz.optString("short_name"));

            }

            return convertView;
        }
    }
}
