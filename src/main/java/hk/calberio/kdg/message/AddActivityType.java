/*
 * Lets the user add a sub-activity under a category: the category arrives as a JSON string extra,
 * the user takes or picks a photo, crops it and types a name, and the name and cropped image are
 * sent as a category-create request. The photo flow runs from onClick (picture dialog) through
 * onActivityResult to loadAndCropPhoto, which swaps the content layout for the crop layout. The
 * confirm button crops on a worker thread into the bitmap field, which onRightTextClick later
 * encodes and submits. Picker selections live in static ImageUtils state, so it is reset before
 * each pick and when the screen is destroyed.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.CropImageView;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddActivityType extends BaseActivity implements View.OnClickListener{

	/**
	 * Category parsed from the "activityData" extra; its "subcates" array is used to reject
	 * duplicate names and its "code" is kept in activityCode.
	 */
	private JSONObject activityData;
	private PictureDialog pictureDialog;
	/**
	 * Absolute path the camera is told to write to; set before the camera starts and read back
	 * when request 1001 returns.
	 */
	private String photoPath;
	/**
	 * Cropped image chosen by the user; null until a crop is confirmed, and onRightTextClick
	 * refuses to submit while it is null.
	 */
	private Bitmap bitmap;
	private String activityCode;
	
	/**
	 * Resets the static ImageUtils picker state shared with the album screen, including the
	 * default selection limit of 9, so earlier choices do not carry into the next pick.
	 */
	private void clearPickerState() {
		if (ImageUtils.selectedPaths.size() != 0) {
			ImageUtils.selectedPaths.clear();
			ImageUtils.selectedPaths = new ArrayList<String>();
		}
		if (ImageUtils.bitmaps.size() != 0) {
			ImageUtils.bitmaps.clear();
			ImageUtils.bitmaps = new ArrayList<>();
		}
		if (ImageUtils.encodedThumbs.size() != 0) {
			ImageUtils.encodedThumbs.clear();
			ImageUtils.encodedThumbs = new ArrayList<>();
		}
		ImageUtils.lastRotation = 0;
		ImageUtils.maxSelection = 9;
		FileUtils.clearCache();
	}
	
	/**
	 * Decodes the photo in two passes, first only for its dimensions and then downsampled, and
	 * opens the crop layout with the result; on an empty path or any decode error nothing changes
	 * on screen.
	 */
	private void loadAndCropPhoto(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		Bitmap resultBitmap = null;
		try {
			File file = new File(path);

			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			// Example: a 4000x3000 image ends with k=3, since 4000>>2 is 1000 but 4000>>3 is 500
			// and 3000>>3 is 375, so the second decode uses inSampleSize 8.
			int k = 0;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, opts);
			bis.close();

			// halve the size until both sides fit within 900 px
			while ((opts.outWidth >> k) > 900 || (opts.outHeight >> k) > 900) {
				k++;
			}

			// The first stream was consumed by the bounds-only decode, so a fresh stream is opened
			// for the real decode.
			bis = new BufferedInputStream(new FileInputStream(file));

			// 2 to the power k matches the right shifts used to choose k.
			opts.inSampleSize = (int) Math.pow(2, k);
			opts.inJustDecodeBounds = false;

			Bitmap bitmap = BitmapFactory.decodeStream(bis, null, opts);
			bis.close();

			Matrix matrix = new Matrix();
			resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			resultBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resultBitmap != null) {
			findViewById(R.id.content_layout).setVisibility(View.GONE);
			findViewById(R.id.crop_layout).setVisibility(View.VISIBLE);
			CropImageView cropView = (CropImageView) findViewById(R.id.cropView);
			// The crop box is 128 dp, converted to pixels for this device's density.
			int cropSize = DensityUtils.dipToPx(this, 128.0F);
			cropView.setBitmap(resultBitmap, cropSize);
		}
	}
	
	/**
	 * Fills the title bar and category name and wires the photo, cancel-crop and confirm-crop
	 * buttons; with null data no listener is set.
	 */
	protected void bindActivityData(JSONObject data) {
		if (data == null) {
			return;
		}
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.add_activity_title));
		((TextView) findViewById(R.id.navbar_top_right_text)).setText(getString(R.string.add_activity_add));
		((TextView) findViewById(R.id.navbar_top_right_text)).setTextColor(Color.parseColor("#478EE2"));
		
		((TextView) findViewById(R.id.type_text)).setText(data.optString("name"));
		
		findViewById(R.id.pic_select).setOnClickListener(this);
		findViewById(R.id.check_off_btn).setOnClickListener(this);
		findViewById(R.id.check_on_btn).setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see hk.calberio.kdg.BaseActivity#onTaskResult(hk.welrolor.ApiTask.TaskType, java.lang.Object)
	 */
	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);
		// Dismisses the loading dialog shown by onRightTextClick.
		removeDialog(DIALOG_LOADING_FINISH);
		// On a null or Error result the submit text, disabled during the request, is enabled again
		// so the user can retry.
		if (result == null) {
			findViewById(R.id.navbar_top_right_text).setEnabled(true);
			return;
		}
		if (result instanceof Error) {
			findViewById(R.id.navbar_top_right_text).setEnabled(true);
			Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			switch (taskType) {
				case TaskType_DiaryCategoryCreate:
					Toast.makeText(this, getString(R.string.add_activity_create_success), 
							Toast.LENGTH_SHORT).show();
					// Finishing waits 800 ms after the success toast, then returns RESULT_OK, on
					// which AddNewEventActivity requests the category list again.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							setResult(RESULT_OK);
							finish();
						}
					}, 800);
					break;
				default:
					break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results reach the request codes below.
		if (resultCode != RESULT_OK || resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
			// 1001 is the camera request; the photo is read from photoPath, not from the returned
			// intent.
			case 1001:
				if (resultCode == 123) {
					// do nothing
				} else {
					loadAndCropPhoto(photoPath);
				}
				break;
			// 1002 is the album request; the picked path is the first entry of the shared
			// ImageUtils list, and an empty list throws an exception that is caught here, so
			// nothing happens.
			case 1002:
				try {
					loadAndCropPhoto(ImageUtils.selectedPaths.get(0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pic_select:
				if (pictureDialog == null) {
					pictureDialog = new PictureDialog(this);
					pictureDialog.setListener(new PictureDialog.PictureDialogListener() {

						@Override
						public void onItemSelected(int id) {
							// maxSelection is set to 1 after the reset (which sets 9) so the album
							// returns a single photo.
							clearPickerState();
							ImageUtils.maxSelection = 1;
							switch (id) {
							case R.id.dialog_item1:
								// The camera file is created first so its path can be handed to
								// the camera and remembered for onActivityResult.
								File image = FileHelper.createCameraImageFile(AddActivityType.this);
								photoPath = image.getAbsolutePath();
								Intent intent = new Intent(AddActivityType.this, Camera.class);
								intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
								intent.putExtra("extra_output_file", photoPath);
								startActivityForResult(intent, 1001);
								break;
							case R.id.dialog_item2:
								intent = new Intent(AddActivityType.this, PhotoAlbumActivity.class);
								startActivityForResult(intent, 1002);
								break;
							case R.id.dialog_item3:
								pictureDialog.dismiss();
								break;
							}
						}
						
			        });
				}
				pictureDialog.show();
				break;
			// Cancelling the crop returns to the form without touching bitmap, so an earlier
			// confirmed image is kept.
			case R.id.check_off_btn:
				findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.crop_layout).setVisibility(View.GONE);
				break;
			case R.id.check_on_btn:
				findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.crop_layout).setVisibility(View.GONE);
				// The crop runs off the UI thread; only the ImageView update is posted back with
				// runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						CropImageView cropView = (CropImageView) findViewById(R.id.cropView);
						bitmap = cropView.getCropImage();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								ImageView imageView = (ImageView) findViewById(R.id.pic_select);
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}).start();
				break;
		}
	}

	/* (non-Javadoc)
	 * @see hk.calberio.kdg.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_activity_type);
		// Without the extra, activityData and activityCode stay null and bindActivityData is not
		// called.
		if (getIntent().hasExtra("activityData")) {
			try {
				activityData = new JSONObject(getIntent().getStringExtra("activityData"));
				activityCode = activityData.optString("code");
				bindActivityData(activityData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared picker state so stale selections do not reach the next screen that
		// reads ImageUtils.
		clearPickerState();
	}
	
	/**
	 * Checks in order that an image exists, that the name is non-empty and that no existing
	 * sub-category has the same name ignoring case; the first failed check shows a toast and
	 * returns.
	 */
	public void onRightTextClick(View view) {
		if (bitmap == null) {
			Toast.makeText(this, getString(R.string.add_activity_tip_image), Toast.LENGTH_SHORT).show();
			return;
		}
		String content = ((EditText) findViewById(R.id.activity_text)).getText().toString();
		if (content.equalsIgnoreCase("")) {
			Toast.makeText(this, getString(R.string.add_activity_tip_input), Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray subCategories = null;
		if (activityData != null) {
			subCategories = activityData.optJSONArray("subcates");
		}
		// Example: with subcates [{"name":"Art"}], an input of "art" is rejected as already
		// existing.
		if (subCategories != null && subCategories.length() > 0) {
			for (int index = 0; index < subCategories.length(); index++) {
				JSONObject data = subCategories.optJSONObject(index);
				if (data != null) {
					String name = data.optString("name");
					if (name.equalsIgnoreCase(content)) {
						Toast.makeText(this, getString(R.string.add_activity_exist_activity), Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // The crop is sent as lossless PNG, Base64-encoded and then passed through encodeParam
	    // before it goes into the request.
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    String encodeImage = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.DEFAULT);
	    encodeImage = com.prirario.StringUtils.encodeParam(encodeImage);
	    // The request is sent only when encoding yields a non-empty string; the submit text stays
	    // disabled until onTaskResult re-enables it on failure, so repeated taps do not send
	    // duplicate creates.
	    if (encodeImage != null && encodeImage.length() > 0) {
	    	findViewById(R.id.navbar_top_right_text).setEnabled(false);
	    	showLoadingDialog(DIALOG_LOADING_FINISH);
	    	// activityCode identifies the parent category, content is the new name and encodeImage
	    	// the picture.
	    	HashMap<String, Object> params = TaskParams.buildDiaryCategoryCreateParams(activityCode, content, encodeImage);
	    	TaskParams.getInstance(this).executeTask(params, this);
	    }
	}
	
}
