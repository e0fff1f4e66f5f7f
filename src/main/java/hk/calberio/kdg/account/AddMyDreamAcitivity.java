/*
 * Lets the user pick an image and a name for a "dream" and save them. The screen has two modes,
 * chosen in onCreate by the "selectPic" extra. In add mode it shows the form; the picture button
 * opens a second copy of this activity in pick mode under request 0x409. Pick mode shows a grid of
 * preset images from cached base data, or builds a custom image by taking or choosing a photo
 * (PictureDialog), cropping it square, uploading it and using the returned "src". Pick mode hands
 * the chosen URL back through returnPicUrl, and add mode stores it in picUrl for the save request.
 * Album selection is kept in static ImageUtils state, which clearPhotoAlbum resets.
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * Both modes share this one class, so fields for one mode stay unset in the other.
 */
public class AddMyDreamAcitivity extends BaseActivity {
    /*Add View*/
    String picUrl;
    /**
     * Created on first use in showPictureDialog and reused after that, so the listener is attached
     * only once.
     */
    PictureDialog pictureDialog;
    /**
     * Set just before the camera starts and saved in onSaveInstanceState, so the 0x3E9 result can
     * still find the photo file if the activity was recreated while the camera was open.
     */
    String cameraOutputPath;

    /*DreamPic Select View*/
    JSONArray dreamHeads;
    Uri cropSourceUri;
    GridView dreamGrid;
    BaseAdapter dreamAdapter;

    /**
     * Resets the static selection state that PhotoAlbumActivity fills. It runs before every dialog
     * choice and in onDestroy, so a previous pick never leaks into the next one.
     */
    private void clearPhotoAlbum() {
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }
        if (ImageUtils.bitmaps.size() != 0) {
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }
        ((CalberioApp) getApplication()).pendingRestart = false;
        ((CalberioApp) getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        // Restores the default limit of 9; showPictureDialog lowers it to 1 right after calling
        // this method.
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }

    /**
     * Compresses the bitmap to JPEG at quality 100, Base64-encodes it and URL-encodes the text.
     * The file name is the current epoch milliseconds plus ".jpg". The server's answer comes back
     * in onTaskResult as TaskType_Uploadfile.
     */
    private void uploadBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] data = byteArrayOutputStream.toByteArray();
        try {
            showLoadingDialog(DIALOG_LOADING);
            HashMap<String, Object> params = UserSession.buildUploadFileParams(AndroidUtils.urlEncode(Base64.encodeToString(data, Base64.DEFAULT)), new Date().getTime() + ".jpg");
            UserSession.getInstance(this).executeTask(params, this);
        } catch (Exception ignored) {
            removeDialog(DIALOG_LOADING);
        }
    }

    /*AddViews*/
    private void initAddView(){
        // Add mode draws the navbar over the header image, so it is made transparent and uses the
        // light back icon.
        findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
        findViewById(R.id.top_navbar).setBackgroundColor(Color.TRANSPARENT);
        ((TextView) findViewById(R.id.navbar_top_right_text)).setText(getString(R.string.save));
        ((TextView) findViewById(R.id.navbar_top_right_text)).setTextColor(Color.WHITE);
        // Opens this same activity in pick mode; the chosen URL comes back in the 0x409 branch of
        // onActivityResult.
        findViewById(R.id.takePicture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddMyDreamAcitivity.this, AddMyDreamAcitivity.class);
                intent.putExtra("selectPic", true);
                startActivityForResult(intent, 0x409);
            }
        });
        // If "dreamObj" is absent or not valid JSON, the exception is caught and the form stays
        // empty for a new dream.
        JSONObject object = null;
        try {
            object = new JSONObject(getIntent().getStringExtra("dreamObj"));
        } catch (Exception e){
            e.printStackTrace();
        }
        if (object != null){
            ImageView imageView = findViewById(R.id.selectPic);
            // picUrl is set only when dream_img is non-empty. An existing dream without an image
            // therefore still needs a picture before onRightTextClick will save.
            if (!object.optString("dream_img").equalsIgnoreCase("")){
                picUrl = object.optString("dream_img");
                // Clears the placeholder image before the remote image loads.
                imageView.setImageResource(0);
                ImageLoaderHelper.displayByType(object.optString("dream_img"), imageView, 2);
            }
            ((EditText)findViewById(R.id.dream_name_et)).setText(object.optString("dream_name"));
        }
    }

    /**
     * Sends RESULT_OK (-1) with the URL to the add-mode instance, which reads it in its 0x409
     * branch.
     */
    private void returnPicUrl(String picUrl){
        Intent intent = new Intent();
        intent.putExtra("picUrl", picUrl);
        setResult(-1, intent);
        finish();
    }

    private void showPictureDialog(){
        if (pictureDialog == null){
            pictureDialog = new PictureDialog(this);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int res) {
                    clearPhotoAlbum();
                    // A custom dream image is a single photo, so the album allows only one
                    // selection.
                    ImageUtils.maxSelection = 1;
                    switch (res){
                        case R.id.dialog_item1:
                            Intent intent;
                            // The camera writes to this file, and the 0x3E9 branch reads it back
                            // from cameraOutputPath.
                            File output = FileHelper.createCameraImageFile(AddMyDreamAcitivity.this);
                            cameraOutputPath = output.getAbsolutePath();
                            intent = new Intent(AddMyDreamAcitivity.this, Camera.class);
                            intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            intent.putExtra("extra_output_file", cameraOutputPath);
                            startActivityForResult(intent, 0x3E9);
                            break;
                        case R.id.dialog_item2:
                            intent = new Intent(AddMyDreamAcitivity.this, PhotoAlbumActivity.class);
                            startActivityForResult(intent, 0x3EA);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();
    }

    /*DreamGridViews*/
    public void initPickView(){
        // Preset images come from the "dreamheads" array in cached base data. If nothing is
        // cached, dreamHeads stays null and the grid shows no items.
        AppPrefsCache appPrefsCache = new AppPrefsCache();
        JSONObject baseData = appPrefsCache.getBaseData(this);
        if (baseData != null){
            dreamHeads = baseData.optJSONArray("dreamheads");
        }
        findViewById(R.id.picSelectBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureDialog();
            }
        });
        ((TextView)findViewById(R.id.navbar_top_title)).setText(getString(R.string.profile_dream_title));
        dreamGrid = findViewById(R.id.gridView);
        dreamAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return dreamHeads == null ? 0 : dreamHeads.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new ImageView is built on every call, sized 80dp square; convertView is not
                // reused.
                final String url = dreamHeads.optString(position);
                int size;
                ImageView imageView = new ImageView(AddMyDreamAcitivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundColor(0);
                if (url != null){
                    size = DensityUtils.dp2px(AddMyDreamAcitivity.this, 80.0F);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    ImageLoaderHelper.displayDefault(url, imageView);
                    imageView.setVisibility(ImageView.VISIBLE);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A preset image needs no upload, so its URL is returned at once.
                            returnPicUrl(url);
                        }
                    });
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
                return imageView;
            }
        };
        dreamGrid.setAdapter(dreamAdapter);
    }

    public void startCrop(Uri uri) {
        // Locks the crop to a 1:1 square with guidelines. The crop result returns to
        // onActivityResult and is read with CropImage.getActivityResult.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
    }

    /**
     * Handles both the image upload (pick mode) and the dream save (add mode).
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object tag) {
        super.onTaskResult(taskType, tag);
        removeDialog(DIALOG_LOADING);
        // A null tag ends here after the loading dialog is removed; an Error tag shows its
        // message.
        if (tag == null)
            return;
        if (tag instanceof Error) {
            showMsgDialog(((Error) tag).getMessage(), null, null);
            return;
        }

        JSONObject object = null;
        if (tag instanceof JSONObject){
            object = (JSONObject) tag;
        }

        switch (taskType){
            case TaskType_Uploadfile:{
                if (object != null){
                    // The uploaded file's "src" becomes the chosen URL and closes pick mode.
                    picUrl = object.optString("src");
                    returnPicUrl(picUrl);
                }
                break;
            }
            case TaskType_UserSaveStudentDream:{
                Toast.makeText(this, getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                // Waits 500 ms so the success toast appears before the screen closes with
                // RESULT_OK.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AddMyDreamAcitivity.this.setResult(-1);
                        finish();
                    }
                }, 500);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK)
            return;

        Bitmap bitmap;
        Uri pickedUri;
        File uploadFile;

        switch (requestCode){
            case 0x3EA:{
                try {
                    // Takes the first album path; since maxSelection is 1 there is only one. If
                    // the list is empty, the exception is swallowed and nothing happens.
                    uploadFile = new File(ImageUtils.selectedPaths.get(0));
                    if (Build.VERSION.SDK_INT >= 24) {
                        pickedUri = FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", uploadFile);
                    } else {
                        pickedUri = Uri.fromFile(uploadFile);
                    }
                    startCrop(pickedUri);
                } catch (Exception ignored){}
                break;
            }
            case 0x3E9:{
                if (resultCode == 123)
                    break;
                // Relies on cameraOutputPath, which is restored in onCreate after recreation.
                uploadFile = new File(cameraOutputPath);
                if (Build.VERSION.SDK_INT >= 24) {
                    pickedUri = FileProvider.getUriForFile(this, "hk.calberio.kdg.fileprovider", uploadFile);
                } else {
                    pickedUri = Uri.fromFile(uploadFile);
                }
                startCrop(pickedUri);
                break;
            }
            case 203: {
                // Reads the cropped file's URI, decodes it and uploads it; if decoding returns
                // null, nothing is uploaded.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    pickedUri = result.getUri();
                    bitmap = FileHelper.decodeBitmapFromUri(this, pickedUri);
                    if (bitmap != null) {
                        uploadBitmap(bitmap);
                    }
                } else if (resultCode == 204) {
                    showMsgDialog(result.getError().getMessage(), null, null);
                }
                break;
            }
            case 1013:{
                if (data == null)
                    break;
                try {
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(cropSourceUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                uploadBitmap(bitmap);
                break;
            }
            // Add mode receives the URL chosen in pick mode and shows it in place of the old
            // picture.
            case 0x409:{
                if (data != null && data.hasExtra("picUrl")){
                    picUrl = data.getStringExtra("picUrl");
                    ImageView imageView = findViewById(R.id.selectPic);
                    ImageLoaderHelper.displayByType(picUrl, imageView, 2);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the mode is chosen, so a camera result after recreation still has its
        // path.
        if (savedInstanceState != null) {
            cameraOutputPath = savedInstanceState.getString("cameraOutputPath");
        }
        // The extra set by the takePicture listener selects the layout and setup for pick mode.
        if (getIntent().getBooleanExtra("selectPic", false)){
            setContentView(R.layout.activity_dream_pic_select);
            initPickView();
        } else {
            setContentView(R.layout.activity_add_dream);
            initAddView();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraOutputPath", cameraOutputPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static album state so the next screen that uses it starts empty.
        clearPhotoAlbum();
    }

    /**
     * Checks the picture first, then the name. A name of "  " trims to "" and is rejected. Only
     * then is the save request sent.
     */
    public void onRightTextClick(View view){
        /*判断是否选择图片*/
        if (picUrl == null){
            Toast.makeText(this, getString(R.string.dream_pic_select), Toast.LENGTH_SHORT).show();
            return;
        }
        /*判断是否输入梦想文字*/
        String dreamName = ((EditText)findViewById(R.id.dream_name_et)).getText().toString().trim();
        if (dreamName.equalsIgnoreCase("")){
            Toast.makeText(this, getString(R.string.dream_name_input), Toast.LENGTH_SHORT).show();
            return;
        }
        /*调用保存接口*/
        showLoadingDialog(DIALOG_LOADING);
        String stu_id = UserSession.getInstance(this).getUserId();
        // The result arrives in onTaskResult as TaskType_UserSaveStudentDream.
        HashMap<String, Object> params = UserSession.buildStudentDreamSaveParams(stu_id, dreamName, picUrl);
        UserSession.getInstance(this).executeTask(params, this);
    }
}
