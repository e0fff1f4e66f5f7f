/*
 * Adds or edits an achievement record on a form. onCreate parses an optional "data" JSON into
 * editingActivity, asks the server for the record's details and for option lists, and builds the
 * views from cached config. Replies come back through onTaskResult, which fills the form, the
 * talent points and the approval banner. New pictures come from the camera or the album: a
 * background thread decodes the paths in the static ImageUtils lists into pictureList. On submit,
 * each pending encoded thumbnail in ImageUtils.encodedThumbs is uploaded one at a time, and then
 * the add request is sent with the joined file names. The save button runs validateInput and then
 * fetches fields or calls showFieldPopup; onFieldConfirmed then calls submitAchievement.
 */
package hk.calberio.kdg.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.HorizontalListView;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.BaseSwitchView;
import hk.calberio.kdg.widget.CateSelectDialog;
import hk.calberio.kdg.widget.PictureDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Much of the form state (editingActivity, activityInfo, itemNames, date parts, regionId, term and
 * field ids, termsLoaded) is inherited from EditActivityActivity. This subclass adds the prize,
 * prize icon, picture, activity type and talent point handling.
 */
public class EditAchievementActivity extends EditActivityActivity {

	private LinearLayout pictureContainer;
	/**
	 * Holds two kinds of entry. A String is an image name already stored on the record, taken from
	 * activityInfo "imgs". An ArrayList of [Bitmap, path] is a newly picked picture.
	 * refreshPictureGrid and removePicture branch on this type.
	 */
	private ArrayList<Object> pictureList = null;
	/**
	 * prizes comes from the ActivityOption reply and feeds the prize dialog. prizeIcons is copied
	 * from config "prizeinfo"/"icons", and selectedIconIndex indexes into it.
	 */
	private JSONArray prizes, prizeIcons;
	/**
	 * Server names collected from the upload replies, in upload order, and joined into
	 * params_imgs.
	 */
	private ArrayList<String> uploadedNames = null;
	
	/**
	 * Index into ImageUtils.encodedThumbs of the upload currently in flight.
	 */
	private int uploadIndex;
	private PictureDialog pictureDialog = null;
	/**
	 * Null until the first uploadBitmap call encodes a bitmap; a later call uploads this stored
	 * string instead of encoding again.
	 */
	private String uploadedImagePath;
	/**
	 * File the Camera activity writes to. It is also compared with each path in
	 * copyPicturesInBackground to choose the decodeScaled flag.
	 */
	private String cameraFilePath;
	/**
	 * Set by cropImage and read when result 1013 arrives.
	 */
	Uri cropOutputUri;
	/**
	 * From the ActivityOption reply. Each item may hold a "cates" array and an "abilitys" array.
	 */
	private JSONArray intelligences = null;
	private CateSelectDialog activityTypeDialog;
	private ArrayList<AddActivityActivity.CateOption> cateOptions;
	/**
	 * activityTypeId stays null until a cate is matched or picked, and collectTalentPoints only
	 * runs while it is null. abilityIds is a string of ids, each followed by a comma, such as
	 * "4,9,".
	 */
	private String activityTypeId, abilityIds;
	/**
	 * Keyed by ability id and passed back into SelectTalentPointActivity so the current choice is
	 * shown there.
	 */
	private HashMap<String, SelectTalentPointActivity.TalentPoint> talentResults;
	/**
	 * Defaults to 0, so the first icon is highlighted until a record or a tap changes it.
	 */
	private int selectedIconIndex;
	private BaseAdapter trophyAdapter;

	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_user_achievement);
		try {
			// A missing or malformed extra throws here and is caught, so editingActivity is not
			// assigned. A null editingActivity is treated as add mode by initView and
			// submitAchievement.
			editingActivity = new JSONObject(getIntent().getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		getIntent().getStringExtra("activityId");
		// Edit mode: request the full record by id. The reply is handled in onTaskResult's
		// TaskType_ActivityInfo branch.
		if (editingActivity != null) {
			showLoadingDialog(DIALOG_LOADING);
			UserSession.getInstance(this).executeTask(
				UserSession.buildActivityInfoParams(
					editingActivity.optString("id")), this);
		}
		// The option lists are requested in both modes. Their reply fills prizes and
		// intelligences, and collectTalentPoints runs after either reply, so the order in which
		// the two replies arrive does not matter.
		showLoadingDialog(DIALOG_LOADING);
		UserSession.getInstance(this).executeTask(
			UserSession.activityOptionParams(), this);
		
		// Runs before any reply arrives, so it can use only the cached config. populateForm fills
		// the remaining fields later.
		initView();
	}

	 /**
	  * Works in two steps. When no string is stored yet, the bitmap is compressed to JPEG at
	  * quality 100, Base64-encoded and URL-encoded into uploadedImagePath, and nothing is
	  * uploaded. When a string is already stored, it is uploaded under a millisecond-timestamp
	  * ".jpg" name and the bitmap argument is ignored.
	  */
	 private void uploadBitmap(Bitmap bitmap){
			if(uploadedImagePath!=null){
				showLoadingDialog(DIALOG_LOADING_FINISH);
				UserSession.getInstance(this).executeTask(UserSession.buildUploadFileParams(uploadedImagePath, new Date().getTime()+".jpg"), this);
			}else{
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				byte[] ba = bao.toByteArray();
				try {
					showLoadingDialog(DIALOG_LOADING);
					// If encoding throws, the exception is swallowed and uploadedImagePath stays
					// null, so the next call encodes again.
					uploadedImagePath = AndroidUtils.urlEncode(Base64.encodeToString(ba, Base64.DEFAULT));
				} catch (Exception e) {
				}
				// The loading dialog covers only the encoding step and is removed straight after
				// it.
				removeDialog(DIALOG_LOADING);
			}
		}

	/**
	 * Copies record fields into the views and resolves the year and region by id against the
	 * cached config. The images and dates are read from the activityInfo field rather than from
	 * result; both callers pass activityInfo.
	 */
	private void populateForm(JSONObject result) {
		EditText editText = (EditText) findViewById(R.id.edit_achieve_name);
		editText.setText(result.optString("name"));
		editText = (EditText) findViewById(R.id.edit_type_name);
		editText.setText(result.optString("event_name"));
		editText = (EditText) findViewById(R.id.etext_awards);
		editText.setText(result.optString("prize_name"));

		JSONObject dataJson = UserSession.getInstance(this).getConfig();
		// With no config, only the name, event and prize texts are filled. Organisation, location,
		// images, dates and icon stay blank.
		if(dataJson==null)return;
		JSONArray yearArray = dataJson.optJSONArray("years");
		if (yearArray != null && yearArray.length() > 0) {
			for (int i = 0; i < yearArray.length(); i++) {
				JSONObject optJSONObject = yearArray.optJSONObject(i);
				if (optJSONObject != null) {
					// Ids are compared as strings. On a match, errorMessage receives the year id,
					// and loadTermInfo sends that id in the term request.
					if (optJSONObject.optString("id").equals(
							result.optString("base_school_year_id"))) {
						errorMessage = optJSONObject.optString("id");
						String yearText = optJSONObject.optString("start_year")
								+ " " + getString(R.string.edit_arc_to)
								+ " " + optJSONObject.optString("end_year");
						((TextView) findViewById(R.id.text_year)).setText(yearText);
						// termsLoaded is set before the term request goes out. The `!termsLoaded
						// && checkEditable()` guards elsewhere read this flag.
						termsLoaded=true;
						loadTermInfo();
						break;
					}
				}
			}
		}
		editText = (EditText) findViewById(R.id.edit_org);
		editText.setText(result.optString("organization"));
		editText = (EditText) findViewById(R.id.etext_address);
		editText.setText(result.optString("location"));
		JSONArray regions = dataJson.optJSONArray("regions");
		if (regions != null && regions.length() > 0) {
			// This loop has no break, so if the same id appears twice, the last matching region
			// wins.
			for (int i = 0; i < regions.length(); i++) {
				JSONObject optJSONObject = regions.optJSONObject(i);
				if (optJSONObject != null) {
					if (optJSONObject.optString("id").equals(
							result.optString("activity_region_id"))) {
						regionId = optJSONObject.optString("id");
						((TextView) findViewById(R.id.text_region)).setText(optJSONObject.optString("name"));
					}
				}
			}
		}
		//載入圖片
		if(!activityInfo.optString("imgs").equalsIgnoreCase("")){
			// "imgs" is comma-separated, so "a.jpg,b.jpg" gives ["a.jpg","b.jpg"]. The names are
			// copied into a new ArrayList because Arrays.asList has a fixed size and removePicture
			// removes from itemNames.
			itemNames = new ArrayList<String>(Arrays.asList(activityInfo.optString("imgs").split(",")));
		}
		
		if(itemNames!=null && itemNames.size()>0){
			// pictureList is replaced, not appended to. The stored names fill the first
			// itemNames.size() slots, which removePicture relies on when it maps grid positions to
			// thumbnails.
			pictureList = new ArrayList<Object>();
			for (int i = 0; i < itemNames.size(); i++) {
				pictureList.add(itemNames.get(i));
			}
			refreshPictureGrid();
		}
		
		try {
			String beginDate = activityInfo.optString("start_date");
			String endDate = activityInfo.optString("end_date");
			// Expects the pattern yyyy-MM-dd: characters 0–3 are the year, 5–6 the month and 8–9
			// the day. A shorter or empty string throws and is caught. If the end date fails after
			// the start date parsed, the begin fields are already set but neither label is
			// updated.
			beginYear = Integer.parseInt(beginDate.substring(0, 4));
			beginMonth = Integer.parseInt(beginDate.substring(5, 7));
			beginDay = Integer.parseInt(beginDate.substring(8, 10));
			endYear = Integer.parseInt(endDate.substring(0, 4));
			endMonth = Integer.parseInt(endDate.substring(5, 7));
			endDay = Integer.parseInt(endDate.substring(8, 10));
			TextView beginTime = (TextView) findViewById(R.id.begin_time);
			TextView endTime = (TextView) findViewById(R.id.end_time);
			beginTime.setText(formatDate(beginYear, beginMonth,beginDay));
			endTime.setText(formatDate(endYear,endMonth, endDay));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		JSONObject prizeinfo = UserSession.getInstance(this).getConfig().optJSONObject("prizeinfo");
		JSONArray data = null;
		if(prizeinfo!=null){
			data = prizeinfo.optJSONArray("icons");
		}
		if (data != null && data.length() > 0) {
			for (int i = 0; i < data.length(); i++) {

				JSONObject optJSONObject = data.optJSONObject(i);
				if (optJSONObject != null) {
					// This is a substring test. A stored prize_icon that contains the config icon
					// string, such as a longer path ending in it, still matches. The first
					// matching icon wins.
					if (result.optString("prize_icon").contains(optJSONObject.optString("icon"))) {
						selectedIconIndex = i;
						break;
					}
				}
			}
			// setupTrophyList runs in initView before any reply, so the adapter normally exists
			// and redraws the highlight.
			if(trophyAdapter!=null){
				trophyAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void collectTalentPoints() {
		// Needs both the record and the option lists, and runs only while no type is chosen.
		// Whichever of the two replies arrives second does the work. If no cate matches,
		// activityTypeId stays null and a later call tries again.
		if (activityInfo != null && intelligences!=null && activityTypeId==null) {
			abilityIds = "";
			// With "4,9", abilities whose id is 4 or 9 are selected.
			String value = activityInfo.optString("abilitys_ids");
			HashMap<String, SelectTalentPointActivity.TalentPoint> results = new HashMap<String, SelectTalentPointActivity.TalentPoint>();
			for (int i = 0; i < intelligences.length(); i++) {
				JSONObject optJSONObject = intelligences.optJSONObject(i);
				JSONArray cates = null, abilitys = null;
				if(optJSONObject!=null){
					cates = optJSONObject.optJSONArray("cates");
					abilitys = optJSONObject.optJSONArray("abilitys");
				}
				if (cates != null && cates.length() > 0) {
					for (int c = 0; c < cates.length(); c++) {
						optJSONObject = cates.optJSONObject(c);
						if (optJSONObject != null
								&& optJSONObject.optString("id")
										.equalsIgnoreCase(
												activityInfo.optString("cate_id"))) {
							activityTypeId = optJSONObject.optString("id");
							((TextView) findViewById(R.id.text_activity_type)).setText(optJSONObject.optString("name"));
							// The break leaves only the inner cate loop. The outer loop goes on,
							// so a matching cate in a later intelligence overwrites the type.
							break;
						}
					}
				}
				if (abilitys != null && abilitys.length() > 0) {
					for (int c = 0; c < abilitys.length(); c++) {
						optJSONObject = abilitys.optJSONObject(c);
						if (optJSONObject != null) {
							// Ability ids are matched against the comma-separated entries of
							// the abilitys_ids string.
							if (Arrays.asList(value.split(",")).contains(optJSONObject.optString("id"))) {
								SelectTalentPointActivity.TalentPoint point = new SelectTalentPointActivity.TalentPoint();
								point.id = optJSONObject.optString("id");
								point.name = optJSONObject.optString("name");
								// Keyed by id, so the same ability listed under two intelligences
								// counts once.
								results.put(optJSONObject.optString("id"), point);
							}
						}
					}
				}
			}
			// Wrapped in an Intent so the same applyTalentResults path as result 10029 from
			// SelectTalentPointActivity sets abilityIds and the label.
			Intent data = new Intent();
			data.putExtra("results", results);
			applyTalentResults(data);
		}
	}

	private void showPrizeDialog() {
		// Slot 0 is the custom entry, and prize i goes to slot i+1. With 3 prizes there are 4
		// choices, and picking 2 selects prizes[1]. A prize entry that is not an object leaves its
		// slot null.
		final String[] choices = new String[prizes.length()+1]; 
		choices[0] = getString(R.string.edit_arc_custom);
		if(prizes!=null && prizes.length()>0){
			for (int i = 0; i < prizes.length(); i++) {
				JSONObject optJSONObject = prizes.optJSONObject(i);
				if(optJSONObject!=null){
					choices[i+1] = optJSONObject.optString("name");
				}
			}
		}
		new AlertDialog.Builder(this).setCancelable(true)
				.setItems(choices, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						 EditText editText = (EditText) findViewById(R.id.etext_awards);
						 // The custom choice turns the field into free text. It removes the click
						 // listener so taps no longer reopen this dialog, focuses the field,
						 // toggles the soft keyboard and clears the text.
						 if(which==0){
								editText.setInputType(InputType.TYPE_CLASS_TEXT);
								editText.setClickable(false);
								editText.setOnClickListener(null);
								editText.requestFocus();
								editText.requestFocusFromTouch();
								InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
								editText.setText("");
						 }else{
							 editText.setText(choices[which]);
						 }
					}
				}).create().show();
	}
	
	private void showActivityTypeDialog(){
		// Returns without any feedback until the option lists have arrived.
		if(intelligences==null)return;
		// The flat list of every cate from every intelligence is built once, and the dialog is
		// reused after that.
		if(cateOptions==null){
			cateOptions = new ArrayList<AddActivityActivity.CateOption>();
			for (int i = 0; i < intelligences.length(); i++) {
				JSONObject optJSONObject = intelligences.optJSONObject(i);
				JSONArray cates = null;
				if(optJSONObject!=null){
					cates = optJSONObject.optJSONArray("cates");
				}
				if (cates != null && cates.length() > 0) {
					for (int c = 0; c < cates.length(); c++) {
						optJSONObject = cates.optJSONObject(c);
						if(optJSONObject!=null){
							AddActivityActivity.CateOption cateOption = new AddActivityActivity.CateOption();
							cateOption.id = optJSONObject.optString("id");
							cateOption.name = optJSONObject.optString("name");
							cateOptions.add(cateOption);
						}
					}
				}
			}
		}
		if(activityTypeDialog!=null){
			activityTypeDialog.show();
		}else{
			// Half the screen height in pixels (1920 gives 960) is passed to CateSelectDialog
			// together with 0.
			int height = (getResources().getDisplayMetrics().heightPixels)/2;
			activityTypeDialog = new CateSelectDialog(this, new CateSelectDialog.ItemProvider() {
				@Override
				public int getCount() {
					return cateOptions==null?0:cateOptions.size();
				}
				
				@Override
				public View getView(final int position, View convertView) {
					if (convertView == null) {
						convertView = CateSelectDialog.createItemView(EditAchievementActivity.this);
						convertView.setBackgroundResource(R.drawable.click_bg);
					}
					((TextView)convertView).setText(cateOptions.get(position).name);
					// The listener is set again on each bind, so a recycled view captures its
					// current position.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							activityTypeDialog.dismiss();
							// Choosing a type does not clear talent points chosen before.
							activityTypeId = cateOptions.get(position).id;
							((TextView)findViewById(R.id.text_activity_type)).setText(cateOptions.get(position).name);
						}
					});
					return convertView;
				}
			}, 0, height);
			activityTypeDialog.show();
		}
	}

	private PictureDialog.PictureDialogListener dialogListener =  new PictureDialog.PictureDialogListener() {
			@Override
			public void onItemSelected(int id) {
				// Sets the shared cap to 6 each time. refreshPictureGrid reads the same static to
				// decide whether to show the add cell.
				ImageUtils.maxSelection = 6;
				if (pictureList == null)
					pictureList = new ArrayList<Object>();
				// At exactly 6 pictures a toast shows the cap and nothing is launched.
				if (pictureList.size() == ImageUtils.maxSelection) {
					Toast.makeText(EditAchievementActivity.this,
							String.format(getResources().getString(
									R.string.photoalbum_most_pic), ""
									+ ImageUtils.maxSelection),
							Toast.LENGTH_SHORT).show();
					return;
				}
				switch (id) {
				case R.id.dialog_item1:// 拍照
					File file = FileHelper.createCameraImageFile(EditAchievementActivity.this);
					// The path is remembered so that result 10027 can append it to
					// ImageUtils.selectedPaths.
					cameraFilePath = file.getAbsolutePath();
					Intent intent1 = new Intent(EditAchievementActivity.this, Camera.class);
					intent1.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
					intent1.putExtra("extra_output_file", cameraFilePath);
					startActivityForResult(intent1, 10027);
					break;
				case R.id.dialog_item2:// 相簿選取
					((CalberioApp) EditAchievementActivity.this.getApplication()).pendingRestart = true;
					((CalberioApp) EditAchievementActivity.this.getApplication()).badgeCount = pictureList.size();
					Intent intent = new Intent(EditAchievementActivity.this, PhotoAlbumActivity.class);
					startActivityForResult(intent, 10028);
					break;
				case R.id.dialog_item3:
					pictureDialog.dismiss();
					break;
				}
			}
	};
	private void showPictureChooser() {
		if (pictureDialog == null) {
			pictureDialog = new PictureDialog(this);
			pictureDialog.setListener(dialogListener);
		}
		pictureDialog.show();
	}
	
	/**
	 * Sends a POST upload of one encoded image under a millisecond-timestamp ".jpg" name. Its
	 * reply advances the chain in onTaskResult's TaskType_Uploadfile branch.
	 */
	private void uploadImageFile(String encodedIcon) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("taskType", TaskType.TaskType_Uploadfile);
		params.put("isPost", true);
		params.put("params_file", encodedIcon);
		params.put("params_fileName", new Date().getTime() + ".jpg");
		UserSession.getInstance(this).executeTask(params, this);
	}

	/**
	 * Called twice when photos are pending. The first pass starts the uploads and returns. The
	 * upload chain clears encodedThumbs and calls this again, and the second pass builds and sends
	 * the add request.
	 */
	private void submitAchievement() {
		JSONObject userData = UserSession.getInstance(this).getCurrentUser();
		String userId = userData.optString("userid");
		EditText nameText = (EditText) findViewById(R.id.edit_achieve_name);
		String name = nameText.getText().toString().trim();
		// Only the name is trimmed before its empty check; the event and prize texts are checked
		// as they are.
		if(name.equalsIgnoreCase("")){
			String message = getString(R.string.edit_arc_pname_tip);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return ;
		}
		TextView typeText = (TextView) findViewById(R.id.edit_type_name);
		String typeName = typeText.getText().toString();
		if(typeName.equalsIgnoreCase("")){
			String message = getString(R.string.edit_arc_apname_tip);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return ;
		}
		TextView etext_awards = (TextView) findViewById(R.id.etext_awards);
		String awardName = etext_awards.getText().toString();
		if(awardName.equalsIgnoreCase("")){
			String message = getString(R.string.edit_arc_aname_tip);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return ;
		}
		if (ImageUtils.encodedThumbs.size() > 0) {
			showLoadingDialog(DIALOG_LOADING_FINISH);
			startUploadingPhotos();
			return;
		}
		
		EditText editText = (EditText) findViewById(R.id.edit_org);
		String org = editText.getText().toString().trim();
		editText = (EditText) findViewById(R.id.etext_address);
		String address = editText.getText().toString().trim();
		String iconUrl = null;
		// optJSONObject returns null for an index out of range, and then an empty icon string is
		// sent.
		if(prizeIcons!=null && prizeIcons.length()>0 && prizeIcons.optJSONObject(selectedIconIndex)!=null){
			iconUrl = prizeIcons.optJSONObject(selectedIconIndex).optString("icon");
		}else{
			iconUrl = "";
		}
		String imagePath = null,path="";
		// Names are joined with a trailing comma. Uploads ["x.jpg","y.jpg"] give "x.jpg,y.jpg,",
		// and the stored items follow. If both lists are empty, imagePath stays null.
		if (uploadedNames != null && uploadedNames.size() > 0) {
			imagePath = "";
			for (Iterator iterator = uploadedNames.iterator(); iterator.hasNext();) {
				String uploadedName = (String) iterator.next();
				imagePath += uploadedName + ",";
			}
		}
		if (itemNames != null && itemNames.size() > 0) {
			if (imagePath == null)imagePath = "";
			for (String eachPath : itemNames) {
				try {
					// Keeps only the part after the last slash: "dir/sub/a.jpg" gives "a.jpg".
					// With no slash, lastIndexOf is -1, so the start is 0 and the whole string is
					// kept.
					int beginIndex = eachPath.lastIndexOf("/")+1;
					path = eachPath.substring(beginIndex, eachPath.length());
					imagePath += path + ",";
				} catch (Exception localException) {
					localException.printStackTrace();
				}
			}
		}
		startDate = null;
		String end_date = null;
		// A zero year means no date is sent. A zero month or day defaults to 1, and values below
		// 10 are zero-padded, so month 3 with day 0 ends in "-03-01".
		if (beginYear != 0) {
			if(beginMonth==0)
				beginMonth = 1;
			if(beginDay==0)
				beginDay = 1;
			startDate = beginYear + "-" + (beginMonth<10?"0"+beginMonth:beginMonth) + "-" + (beginDay<10?"0"+beginDay:beginDay);
		}
		if (endYear != 0) {
			if(endMonth==0)
				endMonth = 1;
			if(endDay==0)
				endDay = 1;
			end_date = endYear + "-" + (endMonth<10?"0"+endMonth:endMonth) + "-" + (endDay<10?"0"+endDay:endDay);
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The same TaskType_ActivityAdd is used for edits; the presence of
		// params_activity_student_id marks an edit.
		params.put("taskType", TaskType.TaskType_ActivityAdd);
		params.put("params_create_user.id", userId);
		params.put("params_prize_name", awardName);
		params.put("params_activity_region.id", regionId);
		BaseSwitchView switchView = (BaseSwitchView) findViewById(R.id.switchview);
		String status = "0";
		// Status "1" is sent when the switch is on. validateInput requires at least one picture in
		// that case.
		if (switchView.isSwitchOn()) {
			status = "1";
		}
		params.put("params_prize_icon", iconUrl);
		params.put("params_imgs", imagePath);
		params.put("params_name", name);
		params.put("params_event_name", typeName);
		params.put("params_school_term.id", selectedTermId);
		params.put("params_field.id", selectedFieldId);
			// The cate and abilities are sent only once abilityIds has been set by
			// collectTalentPoints or applyTalentResults. A type picked without visiting talent
			// points is not sent.
			if(abilityIds!=null){
				params.put("params_cate.id", activityTypeId);
				params.put("params_abilitys_ids", abilityIds);
			}
		params.put("params_organization", org);
		params.put("params_start_date", startDate);
		params.put("params_end_date", end_date);
		params.put("params_location", address);
		params.put("params_status", status);
		// An edit sends the record id and add_diary "2". An add sends "2" when the fromDiary extra
		// is true and "1" otherwise.
		if(editingActivity!=null){
			params.put("params_activity_student_id", editingActivity.optString("id"));
			params.put("params_add_diary", "2");
		}else{
			if(getIntent().getBooleanExtra("fromDiary",false))
			params.put("params_add_diary", "2");
			else
			params.put("params_add_diary", "1");
		}
		showLoadingDialog(DIALOG_LOADING);
		// The TaskType_ActivityAdd branch in onTaskResult only dismisses the dialogs.
		UserSession.getInstance(this).executeTask(params, this);
	}
	

	/**
	 * Precondition: encodedThumbs is non-empty, which the caller checks. Names from any earlier
	 * attempt are cleared so a retry starts from index 0.
	 */
	private void startUploadingPhotos() {
		if(uploadedNames==null){
			uploadedNames = new ArrayList<String>();
		}
		uploadedNames.clear();
		uploadIndex = 0;
		uploadImageFile( ImageUtils.encodedThumbs.get(uploadIndex));
	}

	private void initView() { 
		TextView rightText = (TextView) findViewById(R.id.navbar_top_right_text);
		// The save text is hidden and shown again only in add mode further down.
		rightText.setVisibility(View.GONE);
		// Only object entries are copied, so prizeIcons can be shorter than the config icon array.
		JSONObject infoObject = UserSession.getInstance(this).getConfig().optJSONObject("prizeinfo");
		if(infoObject!=null){
			JSONArray iconArray = infoObject.optJSONArray("icons");
			if (iconArray != null && iconArray.length() > 0) {
				prizeIcons = new JSONArray();
				for (int i = 0; i < iconArray.length(); i++) {
					JSONObject optJSONObject = iconArray.optJSONObject(i);
					if (optJSONObject != null) {
						prizeIcons.put(optJSONObject);
					}
				}
			}
		}
		// Add mode preselects the first year (index 0) and requests its terms, unless isEditMode
		// is set.
		if(editingActivity==null){//add mode
			JSONArray yearArray = UserSession.getInstance(this).getConfig().optJSONArray("years");
			if (yearArray != null && yearArray.length() > 0) {
				JSONObject optJSONObject = yearArray.optJSONObject(0);
				if (optJSONObject != null) {
					errorMessage = optJSONObject.optString("id");
					String yearText = optJSONObject.optString("start_year") + " " + getString(R.string.edit_arc_to) + " " + optJSONObject.optString("end_year");
					((TextView) findViewById(R.id.text_year)).setText(yearText);
					if(!isEditMode) {
						termsLoaded = true;
						loadTermInfo();
					}
				}
			}
			rightText.setVisibility(View.VISIBLE);
		}
		
		final View infoLayout = findViewById(R.id.ll_write_detail);
		findViewById(R.id.rl_click_show).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (infoLayout.getVisibility() == View.VISIBLE) {
					infoLayout.setVisibility(View.GONE);
					findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiala);
					
				} else {
					findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiangshang);
					infoLayout.setVisibility(View.VISIBLE);
					// The 200 ms delay lets the newly visible section lay out before the scroll
					// view jumps to the bottom.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ScrollView scrollView = (ScrollView) findViewById(R.id.cententScrollView);
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 200);
				}

			}
		});
		
		// The adapter is created now so that populateForm, which runs after the info reply, can
		// refresh it.
		setupTrophyList();
		
		// With no pictures yet, the grid holds only the add cell.
		refreshPictureGrid();
		findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
		findViewById(R.id.navbar_top_title).requestFocus();
		findViewById(R.id.navbar_top).setBackgroundColor(Color.parseColor("#4A90E2"));
		((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.edit_arc_add_achieve_title));
		((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));
		rightText.setText(getString(R.string.edit_arc_save));
		rightText.setTextColor(Color.parseColor("#FFFFFF"));
		// activityInfo is usually still null here, which sets only the tip text. The
		// TaskType_ActivityInfo branch calls this again once the record is loaded.
		updateApprovalStatus();
	}
	
	private void loadTermInfo(){
		showLoadingDialog(DIALOG_LOADING);
		// Sends errorMessage as the year id. The reply is passed to loadSchoolTerms.
		UserSession.getInstance(this).executeTask(UserSession.buildSchoolTermParams(errorMessage), this);
	}
	
	/**
	 * Builds abilityIds as each id followed by a comma, in HashMap order, which is unordered.
	 * Display names go through a map keyed by name, so two points with the same name appear once.
	 * A null or empty result sets abilityIds to "" rather than null, so the cate is still sent on
	 * submit.
	 */
	private void applyTalentResults(Intent data){
		talentResults = (HashMap<String, SelectTalentPointActivity.TalentPoint>) data.getSerializableExtra("results");
		String result="", value="";
		if(talentResults!=null && talentResults.size()>0){
			Iterator<Map.Entry<String, SelectTalentPointActivity.TalentPoint>> iterator = talentResults.entrySet().iterator();
			HashMap<String, String> map = new HashMap<String, String>();
			while (iterator.hasNext()) {
				Map.Entry<String, SelectTalentPointActivity.TalentPoint> next = iterator.next();
				SelectTalentPointActivity.TalentPoint talentPoint = next.getValue();
				result += talentPoint.id + ",";
				map.put(talentPoint.name, talentPoint.name);
			}
			
			Iterator<Map.Entry<String,String>> iterator2 = map.entrySet().iterator();
			while (iterator2.hasNext()) {
				Map.Entry<String,String> next = iterator2.next();
				value += next.getValue()+",";
			}
			abilityIds = result;
			((TextView)findViewById(R.id.text_talent_point)).setText(value);
		}else{
			result = "";
			abilityIds = result;
			((TextView)findViewById(R.id.text_talent_point)).setText(value);
		}
		
	}
	
	/**
	 * Styles the status banner by the record's numeric status. 0 changes nothing. 3 and 1 turn the
	 * switch on with pink or blue styling. 2 hides the switch and picks texts by ownership. Any
	 * other value hides both layouts.
	 */
	private void updateApprovalStatus() {
		View titleLayout = findViewById(R.id.approval_layout);
		View statusLayout = findViewById(R.id.approval_layout2);
		findViewById(R.id.del_pro);
		TextView tvApprovalTip = (TextView) statusLayout.findViewById(R.id.tv_approval_tip);
		TextView tvActivityStatus = (TextView) titleLayout.findViewById(R.id.tv_activity_status);
		BaseSwitchView switchView = (BaseSwitchView) titleLayout.findViewById(R.id.switchview);
		// Default switch colour; status 3 overrides it.
		switchView.setStytleColor(Color.parseColor("#5392F1"));
		
		if(activityInfo!=null){
			int status = activityInfo.optInt("status");
			switch (status) {
			case 0:
				break;
			case 3:
				switchView.setSwitchStatus(true);
				switchView.setStytleColor(Color.parseColor("#E84F88"));
				tvActivityStatus.setText(getString(R.string.record_sign3));
				tvActivityStatus.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#E84F88"), 3));
				tvApprovalTip.setTextColor(Color.parseColor("#E84F88"));
				try {
					String checkTime = activityInfo.optString("check_time");
					// check_time follows the yyyy-MM-dd pattern; a shorter value throws, is
					// caught, and leaves the tip text unchanged.
					tvApprovalTip.setText(String.format(getString(R.string.edit_activity_submit_jected), checkTime.substring(0, 4), checkTime.substring(5, 7), checkTime.substring(8, 10)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				statusLayout.setBackgroundColor(Color.parseColor("#FEE0EC"));
				break;
			case 1:
				switchView.setSwitchStatus(true);
				tvActivityStatus.setText(getString(R.string.diary_sign1));
				tvActivityStatus.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#5391F1"), 3));
				tvApprovalTip.setTextColor(Color.parseColor("#5391F1"));
				String createTime = activityInfo.optString("create_time");
				try {
					tvApprovalTip.setText(String.format(getString(R.string.edit_activity_submit_wait), createTime.substring(0, 4), createTime.substring(5, 7), createTime.substring(8, 10)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				statusLayout.setBackgroundColor(Color.parseColor("#DEEEFF"));
				break;
			case 2:
				switchView.setVisibility(View.GONE);
				// Ownership is a case-insensitive comparison of create_user_id with the session's
				// user id.
				boolean isOwner = activityInfo.optString("create_user_id").equalsIgnoreCase(UserSession.getInstance(this).getUserId());
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvActivityStatus.getLayoutParams();
				// 15 dp is converted to pixels for the right margin, because the switch next to
				// the label is hidden in this case.
				lp.rightMargin = DensityUtils.dipToPx(this, 15);
				tvActivityStatus.setLayoutParams(lp);
				tvActivityStatus.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#17ABB1"), 3));
				if(isOwner){
					((TextView)titleLayout.findViewById(R.id.tv_school_tip)).setText(getString(R.string.edit_arc_is_to_school));
					tvActivityStatus.setText(getString(R.string.record_sign1));
				} else{
					tvActivityStatus.setText(getString(R.string.diary_sign2));
					((TextView)titleLayout.findViewById(R.id.tv_school_tip)).setText(getString(R.string.edit_activity_school_build));
				}
				try {
					String checkTime = activityInfo.optString("check_time");
					if(isOwner) {
						tvApprovalTip.setText(String.format(getString(R.string.edit_activity_submit_pass), checkTime.substring(0, 4), checkTime.substring(5, 7), checkTime.substring(8, 10)));
					} else {
						tvApprovalTip.setText(String.format(getString(R.string.edit_activity_submit_build), checkTime.substring(0, 4), checkTime.substring(5, 7), checkTime.substring(8, 10)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				tvApprovalTip.setTextColor(Color.parseColor("#17ABB1"));
				statusLayout.setBackgroundColor(Color.parseColor("#C9EEF3"));
				break;
				
			default:
				titleLayout.setVisibility(View.GONE);
				statusLayout.setVisibility(View.GONE);
				break;
			}
			// updateOwnerViews is called only once record info exists.
			updateOwnerViews();
		}else{
			tvApprovalTip.setText(getString(R.string.edit_arc_is_to_school_tip));
		}
	}
	
	private void setupTrophyList() {
		HorizontalListView listView = (HorizontalListView) findViewById(R.id.horizontalListView);
		trophyAdapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				// With no icons configured the strip is empty, and selectedIconIndex then picks
				// nothing.
				return prizeIcons==null?0:prizeIcons.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(EditAchievementActivity.this, R.layout.listcell_trophy_new, null);
				}
				JSONObject optJSONObject = prizeIcons.optJSONObject(position);
				if(optJSONObject!=null){
					ImageView imageView = (ImageView) convertView.findViewById(R.id.item_img);
					ImageLoaderHelper.displayByType(optJSONObject.optString("icon"), imageView, 1);
				}else{
					((ImageView) convertView.findViewById(R.id.item_img)).setImageResource(0);
				}
				
				// The selected state on the image is what shows the chosen trophy. Tapping sets
				// the index and redraws every cell.
				if (selectedIconIndex==position) {
					convertView.findViewById(R.id.item_img).setSelected(true);
				}else{
					convertView.findViewById(R.id.item_img).setSelected(false);
				}
					
				return convertView;
			}
		};
		listView.setAdapter(trophyAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				selectedIconIndex = position;
				trophyAdapter.notifyDataSetChanged();
			}
		});
	}


	/**
	 * Applies the same three text checks as submitAchievement before the field step, and also
	 * requires at least one picture when the switch is on.
	 */
	private boolean validateInput() {
		EditText editText = (EditText) findViewById(R.id.edit_achieve_name);
		String str = editText.getText().toString().trim();

		if (str.equalsIgnoreCase("")) {
			showToast(getString(R.string.edit_arc_pname_tip));
			return false;
		}
		TextView typeText = (TextView) findViewById(R.id.edit_type_name);
		String typeName = typeText.getText().toString();
		if (typeName.equalsIgnoreCase("")) {
			showToast(getString(R.string.edit_arc_apname_tip));
			return false;
		}
		TextView etext_awards = (TextView) findViewById(R.id.etext_awards);
		String awardName = etext_awards.getText().toString();
		if (awardName.equalsIgnoreCase("")) {
			showToast(getString(R.string.edit_arc_aname_tip));
			return false;
		}
		BaseSwitchView switchView = (BaseSwitchView) findViewById(R.id.switchview);
		if (switchView.isSwitchOn() && (pictureList==null || pictureList.size()==0)) {
			showToast(getString(R.string.edit_arc_provided_tip));
			return false;
		}
		return true;
	}

	private void removePicture(int position) {
		if (pictureList == null)
			pictureList = new ArrayList<Object>();
		Object objectPosition = pictureList.get(position);
		// A new picture also removes its bitmap and path from the shared ImageUtils lists, matched
		// by value.
		if (objectPosition instanceof ArrayList) {
			ImageUtils.bitmaps.remove(((ArrayList<Object>)objectPosition).get(0));
			ImageUtils.selectedPaths.remove(((ArrayList<Object>)objectPosition).get(1));
		}
		pictureList.remove(objectPosition);
		// Converts the grid position to a thumbnail index by subtracting the stored images. With 2
		// stored images, grid position 3 maps to thumbnail 1. For a stored image the result is
		// negative, so the remove throws and the exception is swallowed.
		position = position - (itemNames!=null?itemNames.size():0);
		try {
			if (ImageUtils.encodedThumbs != null && ImageUtils.encodedThumbs.size() > 0) {
				ImageUtils.encodedThumbs.remove(position);
			}
		} catch (Exception e) {
		}
		// Removing a stored name from itemNames keeps it out of params_imgs on submit.
		if(itemNames!=null && itemNames.size()>0 && objectPosition instanceof String){
			itemNames.remove(objectPosition);
		}
		// Resetting to the remaining path count keeps the copy thread from decoding the same paths
		// again.
		ImageUtils.lastRotation = ImageUtils.selectedPaths.size();
		refreshPictureGrid();
	}

	private void refreshPictureGrid() {
		if(pictureContainer==null){
			pictureContainer = (LinearLayout) findViewById(R.id.group_picture);
		}
		if(pictureList==null) {
			pictureList = new ArrayList<Object>();
		}
		pictureContainer.removeAllViews();
		// Fits four cells per row after a 50 dp allowance. At 1080 px wide, with 50 dp equal to
		// 150 px, each cell is (1080-150)/4 = 232 px square.
		final int gridWidth = (getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dipToPx(
				EditAchievementActivity.this, 50))/4;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(gridWidth, gridWidth);
		lp.topMargin = DensityUtils.dipToPx(EditAchievementActivity.this, 8);
		lp.bottomMargin = DensityUtils.dipToPx(EditAchievementActivity.this, 8);
		lp.rightMargin = DensityUtils.dipToPx(EditAchievementActivity.this, 5);
		boolean show = true;
		int count = pictureList.size();
		// The add cell appears only below the cap. Six pictures give 6 cells and no add cell; 2
		// pictures give 3 cells, with the add cell last.
		if (pictureList.size() >= ImageUtils.maxSelection) {
			count = pictureList.size();
			show = false;
		} else {
			count = pictureList.size() + 1;
		}
		for (int i = 0; i < count; i++) {
			View view;
			if (show && i == count-1) {
				view = LayoutInflater.from(EditAchievementActivity.this).inflate(R.layout.addnew_picadd_view, null);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Returns when terms have not been loaded and checkEditable returns true.
						if (!termsLoaded && checkEditable())
							return;
						showPictureChooser();
					}
				});
				
			} else {
				view = LayoutInflater.from(EditAchievementActivity.this).inflate(R.layout.photoalbum_cell, null);
				if(pictureList.get(i) instanceof ArrayList){
					((ImageView) view.findViewById(R.id.imageView))
					.setImageBitmap((Bitmap)((ArrayList<Object>)pictureList.get(i)).get(0));
				}else if(pictureList.get(i) instanceof String){
					ImageLoaderHelper.displayByType((String)pictureList.get(i), (ImageView) view.findViewById(R.id.imageView), 0);
				}
				 
				final int position = i;
				view.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!termsLoaded && checkEditable())
							return;
						removePicture(position);
					}
				});
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup gets the whole mixed list and the tapped index.
						PhotoViewPopup pp = new PhotoViewPopup(EditAchievementActivity.this, position);
						pp.setImageList(pictureList);
						pp.show(v);
					}
				});
			}
			pictureContainer.addView(view, lp);
			pictureContainer.postInvalidate();
		}
		// Dismisses the dialog opened by the copy thread or by an upload.
		removeDialog(DIALOG_LOADING_FINISH);
	}

	@Override
	protected void onReadOnly() {
		super.onReadOnly();
		// Each text field stops taking focus and sends taps to tipClickListener instead.
		findViewById(R.id.edit_achieve_name).setFocusable(false);
		findViewById(R.id.edit_achieve_name).setOnClickListener(tipClickListener);
		findViewById(R.id.edit_type_name).setFocusable(false);
		findViewById(R.id.edit_type_name).setOnClickListener(tipClickListener);
		findViewById(R.id.etext_awards).setFocusable(false);
		findViewById(R.id.etext_awards).setOnClickListener(tipClickListener);
		findViewById(R.id.edit_org).setFocusable(false);
		findViewById(R.id.edit_org).setOnClickListener(tipClickListener);
		findViewById(R.id.etext_address).setFocusable(false);
		findViewById(R.id.etext_address).setOnClickListener(tipClickListener);
	}


	@Override
	public void onFieldConfirmed() {
		super.onFieldConfirmed();
		submitAchievement();
	}

	@Override
	public void onTaskResult(TaskType taskType, Object response) {
		super.onTaskResult(taskType, response);
		// Upload replies keep the upload dialog open across the whole chain; every other reply
		// type closes both dialogs at once.
		if (taskType != TaskType.TaskType_Uploadfile) {
			removeDialog(DIALOG_LOADING);
			removeDialog(DIALOG_LOADING_FINISH);
		}
		// A null reply ends handling silently; an Error reply shows its message first.
		if (response == null) {
			removeDialog(DIALOG_LOADING);
			removeDialog(DIALOG_LOADING_FINISH);
			return;
		} else if (response instanceof Error) {
			showMsgDialog(((Error)response).getMessage(), null, null);
			removeDialog(DIALOG_LOADING);
			removeDialog(DIALOG_LOADING_FINISH);
			return;
		}
		JSONObject reobject = null;
		// Non-JSON replies leave reobject null, and each branch checks for that.
		if(response instanceof JSONObject) {
			reobject = (JSONObject) response;
		}
		switch (taskType) {
		case TaskType_ActivityAdd:
			break;
		case TaskType_ActivityInfo:
			if(reobject!=null){
				activityInfo = reobject;
				populateForm(activityInfo);
				collectTalentPoints();
				updateApprovalStatus();
			}
			break;
		case TaskType_Uploadfile:
			if (reobject != null) {
				if (uploadedNames == null) {
					uploadedNames = new ArrayList<String>();
				}
				uploadedNames.add(reobject.optString("name"));
			}
			// With 3 thumbnails, the third reply raises the index to 3, which is greater than 2,
			// so the list is cleared and submitAchievement runs the send pass. A reply with no
			// JSON still advances the index but adds no name.
			if (++uploadIndex > ImageUtils.encodedThumbs.size() - 1) {
				ImageUtils.encodedThumbs.clear();
				removeDialog(DIALOG_LOADING_FINISH);
				submitAchievement();
			} else {
				uploadImageFile(ImageUtils.encodedThumbs.get(uploadIndex));
			}
			break;
		case TaskType_ActivityOption:
			if(reobject!=null){
				prizes = reobject.optJSONArray("prizes");
				intelligences = reobject.optJSONArray("intelligences"); 
				// If the record info arrived first, this call fills the type and talent points
				// now.
				collectTalentPoints();
			}
			break;
		case TaskType_SchoolTerm:
			if (reobject != null) {
				loadSchoolTerms(reobject);
			}
			break;
		case TaskType_ExperienceDel:
			Toast.makeText(this,getString(R.string.edit_arc_del_success), Toast.LENGTH_SHORT).show();
			// After the toast, a 500 ms delay passes before the deleted id and the record JSON are
			// returned to the caller and the screen closes.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Intent i = new Intent();
					i.putExtra("delId", editingActivity.optString("id"));
					if(activityInfo!=null)
					i.putExtra("achieveJson", activityInfo.toString());
					setResult(RESULT_OK, i);
					finish();
				}
			}, 500);
			
			break;
		}
	}

	@Override
	public void onAchieveClick(View v) {
		// Returns when terms have not been loaded and checkEditable returns true; otherwise the
		// superclass handles the click first.
		if (!termsLoaded && checkEditable())return;
		super.onAchieveClick(v);
		switch (v.getId()) {
		case R.id.etext_awards:
			if(prizes!=null)
			showPrizeDialog();
			break;
		case R.id.rl_activity_type:
			showActivityTypeDialog();
			break;
		case R.id.rl_talent_point:
			// Choosing talent points requires an activity type label first.
			boolean contains = ((TextView)findViewById(R.id.text_activity_type)).getText().toString().equalsIgnoreCase("");
			if(contains){
				showToast(getString(R.string.edit_achievement_select_activity));
				return;
			}
			if(intelligences!=null && intelligences.length()>0){
				// Passes the option JSON, the current selection and the chosen cate id. The result
				// returns as 10029.
				Intent intent = new Intent(this,SelectTalentPointActivity.class);
				intent.putExtra("intelligences", intelligences.toString());
				if(talentResults!=null)
					intent.putExtra("results", talentResults);
				if(activityTypeId!=null)
					intent.putExtra("cateId", activityTypeId);
				startActivityForResult(intent, 10029);
			}
			break;
		case R.id.term_layout:
			// When no year id is set yet, repopulating from activityInfo may set one before terms
			// are requested.
			if (errorMessage == null) {
				populateForm(activityInfo);
			}
			loadTermInfo();
			break;
		case R.id.year_layout:
			JSONArray yearArray = UserSession.getInstance(this).getConfig().optJSONArray("years");
			if (yearArray != null && yearArray.length() > 0) {
				final String[] choices = new String[yearArray.length()];
				for (int i = 0; i < yearArray.length(); i++) {
					JSONObject optJSONObject = yearArray.optJSONObject(i);
					if (optJSONObject != null) {
						choices[i] = optJSONObject.optString("start_year") + " "
								+ getString(R.string.edit_arc_to) + " "
								+ optJSONObject.optString("end_year");
					}
				}
				final JSONArray years = yearArray;
				new AlertDialog.Builder(this).setItems(choices,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Picking a year stores its id and label but does not request
									// terms; the term row does that.
									errorMessage = years.optJSONObject(which).optString("id");
									((TextView) findViewById(R.id.text_year)).setText(choices[which]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every non-OK result is ignored before any request code is examined.
		if(resultCode!=Activity.RESULT_OK){
			return;
		}
		switch (requestCode) {
		case 1001: // 從相機
			// Results 1001 and 1002 both go through cropImage, whose result 1013 decodes the
			// cropped file and passes it to uploadBitmap.
			cropImage(Uri.fromFile(new File(cameraFilePath)));
			break;
		case 1002: // 從安卓圖庫
			try {
				cropImage(Uri.fromFile(new File(ImageUtils.selectedPaths.get(0))));
			} catch (Exception e) {
			}
			
			break;
			
		case 1013:
            if(data==null)return;
            Bitmap bitmap = FileHelper.decodeBitmapFromUri(this, cropOutputUri);
            uploadBitmap(bitmap);
            break;
		case 10027:// Camera
			if(resultCode==123){
				return ;
			}
			// The camera path is appended, and the copy thread decodes it from lastRotation
			// onward.
			ImageUtils.selectedPaths.add(cameraFilePath);
			System.out.println("--======size1="+ImageUtils.encodedThumbs.size()+"--"+ImageUtils.selectedPaths);
			copyPicturesInBackground();
			break;
			
		case 10028://Photo picker
			// The copy thread decodes whatever paths ImageUtils.selectedPaths holds past
			// lastRotation.
			copyPicturesInBackground();
			break;
		case 10029://Select talent points
			if(data!=null)
			applyTalentResults(data);
			break;
		}
	}

	/**
	 * Asks for a square 1:1 crop, 180 by 180 pixels, written as JPEG to a new camera URI kept in
	 * cropOutputUri. The result returns as 1013.
	 */
	public void cropImage(Uri uri) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);// 输出图片大小
        intent.putExtra("outputY", 180);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,cropOutputUri= FileHelper.getCameraUri(this));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 1013);
	}
	
	public void onRightTextClick(View v){
		if(!validateInput())return;
		// The field list is fetched with "2" only if none is cached; otherwise the popup opens
		// directly.
		if(fieldList==null){
			showLoadingDialog(DIALOG_LOADING);
			UserSession.getInstance(this).executeTask(UserSession.buildActivityFieldsParams("2"), this);
		} else{
			showFieldPopup();
		}
	}
	
	public void copyPicturesInBackground() {
		// The Handler is created on the calling thread, so pictureList changes and dialog calls
		// run there. Message 2 shows the dialog, 4 adds an item, 1 refreshes the grid (which also
		// removes the dialog), and 3 removes the dialog after a failure.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2:
					showLoadingDialog(DIALOG_LOADING_FINISH);
					break;
				case 1:
					refreshPictureGrid();
					System.out.println("======size restore64="+ImageUtils.encodedThumbs.size());
					break;
				case 3:
					removeDialog(DIALOG_LOADING_FINISH);
					System.out.println("======size finish="+ImageUtils.encodedThumbs.size());
					break;
				case 4:
					if (pictureList == null) {
						pictureList = new ArrayList<Object>();
					}
					pictureList.add(msg.obj);
					break;
				}
				super.handleMessage(msg);
			}
		};
		new Thread(new Runnable() {
			public void run() {
				String s = null;
				Message localMessage = new Message();
				localMessage.what = 2;
				handler.sendMessage(localMessage);
				while (true) {
					
					System.out.println("---=====if="+ImageUtils.lastRotation+",,>>,,"+ImageUtils.selectedPaths.size());
					// The loop ends when lastRotation catches up with the path count. With 2 done
					// and 3 paths, it decodes index 2 and then exits.
					if (ImageUtils.lastRotation >= ImageUtils.selectedPaths.size()) {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						return;
					}
					try {
						System.out.println("---=====f="+ImageUtils.lastRotation+",,>>,,"+ImageUtils.selectedPaths);
						s = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);

						// The second argument is true only for the camera file.
						Bitmap bitmap = ImageUtils.decodeScaled(s,s.equalsIgnoreCase(cameraFilePath));
						System.out.println("--======2size 64="+ImageUtils.encodedThumbs.size());
						ArrayList<Object> listitem = new ArrayList<Object>();
						listitem.add(bitmap);
						listitem.add(s);
						// The item is added on the handler's thread, so it may reach pictureList
						// after this thread has moved on.
						handler.sendMessage(handler.obtainMessage(4, listitem));
						ImageUtils.bitmaps.add(bitmap);
						// Saved under the file name without its extension, so "dir/IMG_1.jpg"
						// becomes "IMG_1". A name with no dot makes substring throw, which sends
						// message 3 and stops.
						FileUtils.saveBitmap(bitmap, ""+ s.substring(s.lastIndexOf("/") + 1,s.lastIndexOf(".")));
						// The index is advanced only after success, so a failed path is decoded
						// again on the next run.
						ImageUtils.lastRotation++;
					} catch (Exception localException) {
						localException.printStackTrace();
						localMessage = new Message();
						localMessage.what = 3;
						handler.sendMessage(localMessage);
						return;
					}
				}
			}
		}).start();
	}

	@Override
	protected ApiTask.ResponseListener getTaskCallback() {
		// Returning this sends task replies to onTaskResult.
		return this;
	}

	/**
	 * Plain holder for two strings in package-visible fields.
	 */
	static class StringPair {
		String first;
		String second;
	}
	
}
