/*
 * Drives a single form screen that composes a new diary entry or edits an existing one, and sends
 * the result to the server. onCreate resets the static picture lists in ImageUtils and reads
 * intent extras to choose a mode: homework, "modifyNew" or edit (a "data" JSON that fills
 * diaryData). It then fills the header, date, time-spent bar, mood, pictures and linked cells.
 * Each picker screen is started with startActivityForResult and its answer is applied in
 * onActivityResult, keyed by request code. Submitting uploads the encoded thumbnails one at a
 * time, and the position image if one is pending, all through onTaskResult, then sends the create
 * call. Its response opens a share dialog that posts an EventBus event and finishes the screen.
 */
package hk.calberio.kdg.message;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.StaticGridView;
import com.prirario.widget.ViewHolder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.AddActivityActivity;
import hk.calberio.kdg.account.EditAchievementActivity;
import hk.calberio.kdg.bean.DiaryRule;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.bean.ShareToolEntity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.diary.DiaryQuestionActivity;
import hk.calberio.kdg.map.GDMapSelectedActivity;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.share.ShareUtils;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.TimeSpentTypeView;
import hk.calberio.kdg.widget.WheelPickerDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.timer.TimeTracker;
import hk.beldelix.ShareHelper;
import hk.beldelix.widget.GridViewPager;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays","InflateParams", "Recycle", "HandlerLeak","SimpleDateFormat" })
public class AddNewActivity extends BaseActivity {
	private static final String RANDOM_QUESTION = "random";
	/** 作业类型的时间进度上限 */
	static final int HOMEWORK_MAX_PROGRESS=7;
	/** 日记类型的时间进度上限 */
	static final int DEFAULT_MAX_PROGRESS=3;
	// View ids given to the cells that are inflated at run time, so that one shared
	// CellClickListener can tell them apart by v.getId().
	private static final int MATCH_CELL_ID = 10001;
	private static final int ADDRESS_CELL_ID = 10002;
	private static final int MOOD_CELL_ID = 10003;
	private static final int ACTIVITY_CELL_ID = 10004;
	private static final int ACHIEVEMENT_CELL_ID = 10005;
	// Each cell stays null until its first use, is then inflated once and reused. Some close
	// handlers set it back to null so that the next use inflates a fresh view.
	private ViewGroup matchCell;
	private ViewGroup addressCell;
	private ViewGroup moodCell;
	private ViewGroup activityCell;
	private ViewGroup achievementCell;
	// Parallel arrays from resources, filled in onCreate and indexed by the mood pager position;
	// moodIcons uses the same index.
	private String[] moodNames, moodIds;
	private TypedArray moodIcons;
	private LinearLayout contentLayout;
	// The id "0" hides the time-spent group in loadCategory and in the category result, and makes
	// submitDiary send 0 as the time value.
	private String categoryId = "0";
	// A code that contains "A" switches the time bar to the homework type (type 1,
	// HOMEWORK_MAX_PROGRESS). Any other code, including an empty one, keeps the default type.
	private String cateCode = "0";
	// Holds the string that submitDiary sends as time_length or homework_time. In type 0 it is the
	// bar value plus one ("1" for value 0); in type 1 it is taken from timeLengthsTen.
	private String timeSpentValue = "1";
	// 0 is the default time bar and 1 the homework bar; the listener in setupTimeSpentView
	// switches on this value.
	private int timeSpentType = 0;
	// Set by showDiaryDate before it validates anything, so it can hold text that is never shown.
	// onAddNewClick rejects a null or all-space value.
	private String diaryDate;
	// The literal "random" means that no fixed question is chosen, and submitDiary then leaves out
	// diary_question.id.
	private String questionId = "random";
	// Parsed from the "data" extra in onCreate; it stays null when the extra is missing or does
	// not parse.
	private JSONObject diaryData;
	private String prizeIconUrl;
	private String rankingName;
	private String matchName;
	private String matchPrizeCode;
	private LinearLayout pictureContainer;
	private int reservedSlots[] = new int[5];
	// One x position per step of the ten-step time bar, computed in onCreate from the screen width
	// and used to place the label in homework mode.
	private int[] timeSpentOffsets = new int[10];
	// The output file of the last camera capture. loadPicturesAsync compares paths against it to
	// tell decodeScaled that a picture came from the camera.
	private String photoPath;
	// These flags stop the bottom form buttons from opening a second picker for an address, mood
	// or match that is already shown.
	private boolean hasAddress = false;
	private boolean hasMood = false;
	private boolean hasMatch = false;
	private String addressName;
	private String addressDetail;
	private String matchPrizeIconCode;
	// Tracks whether moodPager is visible, so that hideMoodPanel only hides it when it is actually
	// open.
	private boolean moodPanelShown = false;
	private GridViewPager moodPager;
	// Toggled by the form_active6 button, which swaps that button's icon between public and
	// private.
	private boolean publicShare = true;
	// Edits set dirty in edit mode and hasChanges otherwise. hasChanges decides whether leaving a
	// new entry asks for confirmation.
	private boolean dirty = false;
	private boolean hasChanges = false;
	private TimeSpentTypeView timeSpentView;
	private Dialog shareDialog;
	// add relation item
	private String activityId;
	// The pickers keep activityId and achievementId mutually exclusive: each refuses to open while
	// the other id is set. If both end up set, submitDiary sends achievementId.
	private String achievementId;
	private String subjectIds;
	// Raw cell JSON of a linked activity or achievement loaded from edit data. onDateClick reads
	// its cell_data date to lock the diary date.
	private JSONObject activityCellData;
	private JSONObject achievementCellData;
	// Taken from diaryData's achieve_json and sent back as a string on submit. Closing the match
	// cell sets it to null.
	private JSONObject achieveJson;
	private JSONObject achievementData;
	private Dialog dialog;
    private TimeTracker timer;
	// add relation over
	private PictureDialog pictureDialog;
	// Position in ImageUtils.encodedThumbs of the upload in flight; onTaskResult advances it after
	// each response.
	private int uploadIndex = 0;
	// Holds two kinds of item: a String URL for a picture already on the server, or a two-item
	// list [Bitmap, local path] for a new picture. refreshPictures, joinImageNames and
	// removePicture branch on that type.
	private ArrayList<Object> pictureList = null;
	// File names returned by the upload calls, in upload order. joinImageNames appends them after
	// the names of the pictures already on the server.
	private ArrayList<String> uploadedNames = null;
	// Holds only the "src" of the first upload response; later responses leave it unchanged.
	private String uploadedSrc;
	// Set while the position image is uploading, so that its response replaces positionImage
	// instead of being added to uploadedNames.
	private boolean uploadingPosition = false;
	private String positionImage;// map snapshot: base64 before upload, file name after
	// Both stay 0.0 until a location comes back, and closing the address resets them to 0.0.
	private double positionLat = 0.0;
	private double positionLon = 0.0;
    // A raw list of ShareToolEntity items that buildShareItems fills; ShareGridAdapter casts each
    // item back.
    private LinkedList shareItems;
    // Indexed in parallel with R.array.share_item, so that array must not have more entries than
    // this one.
    private Integer shareIcons[] = new Integer[]{R.drawable.share_fb,R.drawable.share_wechat,R.drawable.share_wcgroup};
    // The bar value from which the time label takes progressColor: 3 in the default type, 7 in
    // homework type.
    private int maxProgress=DEFAULT_MAX_PROGRESS;
    private int progressColor=Color.parseColor("#fc94ba");
    // The JSON response of the last save. shareTo reads its edit_id and finishAfterShare posts it.
    JSONObject shareData;
    // Read from the "isFromHomeWork" extra; when set, the category and the date cannot be changed.
    boolean fromHomework=false;
	// Looks up a sub-category in the cached JSON, shaped
	// {"cates":[{"subcates":[{id,icon,name,color}]}]}, and paints the header with its icon, name
	// and colour. Ids match case-insensitively; an empty cache, bad JSON or no match leaves the
	// header as it is.
	private void loadCategory(String id) {
		// read category info from the local cache
		String content = AppPrefsCache.getDiaryCategory(this);
		JSONArray cates = null;
		// A parse failure leaves cates null, and the check below then returns quietly.
		try {
			cates = new JSONObject(content).optJSONArray("cates");
		} catch (Exception e) {
		}
		if (cates == null || cates.length() == 0)
			return;
		for (int i = 0; i < cates.length(); i++) {
			JSONObject cate = cates.optJSONObject(i);
			if (null == cate || !cate.has("subcates"))
				continue;
			JSONArray subcates = cate.optJSONArray("subcates");
			if (subcates == null || subcates.length() == 0)
				continue;
			for (int j = 0; j < subcates.length(); j++) {
				JSONObject subcate = subcates.optJSONObject(j);
				if (null == subcate || !subcate.has("id"))
					continue;
				if (subcate.optString("id").equalsIgnoreCase(id)) {
					// find it
					if (id.equalsIgnoreCase("0")) {// other
						findViewById(R.id.group_timespent).setVisibility(
								View.GONE);
					} else {
						findViewById(R.id.group_timespent).setVisibility(
								View.VISIBLE);
					}
					ImageLoaderHelper.displayByType(
							subcate.optString("icon"),
							(ImageView) findViewById(R.id.imageview_activity),
							1);
					((TextView) this.findViewById(R.id.text_activity))
							.setText(subcate.optString("name"));
					// Color.parseColor throws on a missing or malformed colour, for example "#"
					// followed by an empty string.
					findViewById(R.id.group_top).setBackgroundColor(
							Color.parseColor("#" + subcate.optString("color")));
					// Stops at the first match, so a later sub-category with the same id is never
					// used.
					return;
				}
			}
		}
	}

	// A question passed in the intent wins and no request is made. Otherwise it asks the server
	// for this category's questions; onTaskResult hands the answer to applyQuestion and closes the
	// loading dialog.
	private void loadQuestion() {
		if (this.getIntent().hasExtra("questionId")) {
			questionId = this.getIntent().getStringExtra("questionId");
			TextView tv = ((TextView) this.findViewById(R.id.textview_question));
			tv.setText(this.getIntent().getStringExtra("questionName"));
			return;
		}
		String userId = ("" + TaskParams.getInstance(this).getUserId());
		this.showLoadingDialog(DIALOG_LOADING_FINISH);// 显示loading条
		TaskParams.getInstance(this).executeTask(
				TaskParams.buildDiaryQuestionsParams(userId, categoryId), this);
	}

	// Takes one question from the server answer: a random group when there are several, then the
	// first question of that group. With 3 groups, nextInt(3) picks index 0, 1 or 2. Any missing
	// level leaves the current question in place.
	private void applyQuestion(JSONObject result) {
		if (result == null || !result.has("data"))
			return;
		JSONArray datas = result.optJSONArray("data");
		if (null == datas || datas.length() == 0)
			return;
		// The check for length 1 skips the Random call; the result would be the same index 0
		// either way.
		JSONObject content = datas
				.optJSONObject(datas.length() == 1 ? 0 : new Random().nextInt(datas
						.length()));
		if (null == content || !content.has("questions"))
			return;
		JSONArray questions = content.optJSONArray("questions");
		if (null == questions || questions.length() == 0)
			return;
		JSONObject item = questions.optJSONObject(0);
		if (null == item)
			return;
		questionId = item.optString("id");
		TextView tv = ((TextView) this.findViewById(R.id.textview_question));
		tv.setText(item.optString("question"));
	}

	// Rebuilds the match, text and address cells from edit data; a null argument means it reads
	// diaryData's "cell" array. Cell types 12, 13 and 14 are handled and all others are ignored.
	// It is only called with diaryData set.
	private void applyCells(JSONArray dataCell) {
		if (dataCell == null) {
			if (this.diaryData.has("cell"))
				dataCell = this.diaryData.optJSONArray("cell");
		}
		if (dataCell != null && dataCell.length() > 0) {
			for (int i = 0; i < dataCell.length(); i++) {
				JSONObject temp = dataCell.optJSONObject(i);
				switch (temp.optInt("cell_type")) {
				case 12:// matchCell
					matchName = temp.optString("mtitle");
					// The match codes come from the top-level diary object, not from the cell
					// itself.
					if(diaryData!=null){
						matchPrizeCode=diaryData.optString("match_prize_code");
						matchPrizeIconCode=diaryData.optString("match_prize_icon_code");
					}
					rankingName = temp.optString("stitle");
					// A missing cell_data makes the chained call throw; the catch then keeps the
					// previous prizeIconUrl.
					try {
						prizeIconUrl = temp.optJSONObject("cell_data").optString("icon");
					} catch (Exception ee) {
					}
					// Inflated only the first time, so applying cells again updates the same view
					// instead of adding a second match row.
					if (matchCell == null) {
						matchCell = (ViewGroup) View.inflate(this,
								R.layout.addnew_itemcell_match, null);
						matchCell.setId(MATCH_CELL_ID);
						matchCell
								.setOnClickListener(new CellClickListener());
						// The match row is 75dp tall, taller than the 55dp address, mood and
						// linked-item rows.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils
										.dip2px(this, 75));
						contentLayout.addView(matchCell, lp);
						AndroidUtils.hideSoftInput(this);
					}
					ImageLoaderHelper.displayByType(prizeIconUrl,
							(ImageView) matchCell.findViewById(R.id.ico_left),
							1);
					((TextView) matchCell.findViewById(R.id.text_rankingvalue))
							.setText(rankingName);
					((TextView) matchCell.findViewById(R.id.text_matchvalue))
							.setText(matchName);
					this.hasMatch = true;
					findViewById(R.id.form_active3).setBackgroundResource(
							R.drawable.form_icon_3_actived);
					break;
				case 13:// editViewCell
					((EditText) findViewById(R.id.editview)).setText(temp
							.optString("mtitle"));
					Editable editable = ((EditText) findViewById(R.id.editview))
							.getText();
					// Moves the caret to the end of the restored text so that typing continues
					// after it.
					if (editable instanceof Spannable) {
						Selection.setSelection((Spannable) editable,
								editable.length());
					}
					// applyDiaryDetails sets questionId from question_id before calling this
					// method, so the question text here is only replaced when the diary has a
					// fixed question.
					if (!questionId.equalsIgnoreCase("random"))// not random
						((TextView) findViewById(R.id.textview_question))
								.setText(temp.optString("stitle"));
					break;
				case 14:// addressCell
					addressName = temp.optString("mtitle");
					addressDetail = temp.optString("stitle");
					// The address row is created once. It gets its own icon here because its
					// layout is shared in shape with the mood row.
					if (addressCell == null) {
						addressCell = (ViewGroup) View.inflate(this,
								R.layout.addnew_itemcell_address, null);
						addressCell.setId(ADDRESS_CELL_ID);
						addressCell
								.setOnClickListener(new CellClickListener());
						addressCell.findViewById(R.id.ico_left)
								.setBackgroundResource(R.drawable.form_icon_2);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils
										.dip2px(this, 55));
						contentLayout.addView(addressCell, lp);
					}
					((TextView) addressCell.findViewById(R.id.text))
							.setText(addressName);
					// address_detail is stored but only the name is shown. hasAddress stops the
					// form button from opening the map again.
					AndroidUtils.hideSoftInput(this);
					this.hasAddress = true;
					findViewById(R.id.form_active2).setBackgroundResource(
							R.drawable.form_icon_2_actived);
					break;
				}
			}
		}
	}

	// Fills the form from diaryData in a fixed order: date, mood, question id, time type and
	// value, category header, subjects, cells, then remote pictures. The question id must be set
	// before applyCells so that the text cell can restore the question text.
	private void applyDiaryDetails() {
		// A diary_date that is not shaped like Y-M-D is still stored in diaryDate, but the date
		// views are left unchanged.
		if (diaryData.has("diary_date"))
			showDiaryDate(diaryData.optString("diary_date"));
		if (diaryData.has("moodid")) {
			String moodId = diaryData.optString("moodid");
			// The stored mood id is matched case-insensitively against moodIds; an unknown id
			// leaves no mood chosen.
			for (int i = 0; i < this.moodIds.length; i++) {
				if (this.moodIds[i].equalsIgnoreCase(moodId)) {
					selectMood(i);
					break;
				}
			}
		}
		if (diaryData.has("question_id"))
			questionId = diaryData.optString("question_id");
		// optString gives "" for a missing cate_code, which falls into the default type below.
		cateCode=diaryData.optString("cate_code");
		// Homework type: the bar shows half steps, so a stored time t maps to index t*2-1. For
		// example 1.5 gives 2, and 1.2 gives (int)2.4-1 = 1. Zero or missing maps to 0, the same
		// index as 0.5.
		if(cateCode.contains("A")){// homework category
			maxProgress=HOMEWORK_MAX_PROGRESS;
			timeSpentType=1;
			timeSpentView.setType(1, HOMEWORK_MAX_PROGRESS);
			findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
			findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
			if(!diaryData.has("homework_time")||diaryData.optDouble("homework_time", 0.0)==0.0){
				timeSpentView.setValue(this,0);
			}
			else{
				timeSpentView.setValue(this,(int)(diaryData.optDouble("homework_time")*2)-1);
			}

		}else{
			// The default type stores time_length counting from one, so 3 becomes bar index 2.
			// This mirrors the value+1 conversion in the bar listener.
			timeSpentView.setProgressColor(progressColor);
			timeSpentView.setType(timeSpentType, maxProgress);
			findViewById(R.id.view_subline).setVisibility(View.GONE);
			findViewById(R.id.group_sub).setVisibility(View.GONE);
			if(!diaryData.has("time_length")||diaryData.optInt("time_length", 0)==0){
				timeSpentView.setValue(this, 0);
			}
			else{

				// A stored time_length of 1 and a missing one both give index 0.
				timeSpentView.setValue(this, diaryData.optInt("time_length")-1);
			}
		}
		// The header is rebuilt from the cached category list using the diary's own cate_id.
		categoryId=diaryData.optString("cate_id");
		loadCategory(categoryId);// also set diary types values
		//subject
		if (diaryData.has("subject_ids")) {
			subjectIds=diaryData.optString("subject_ids");
			((TextView) findViewById(R.id.subject_name)).setText(diaryData
					.optString("subject_names"));
		}

		// Passing null makes applyCells read diaryData's own "cell" array.
		applyCells(null);// load cell
		// Server pictures are added as plain String URLs; onCreate also copies the same URLs into
		// imageUrls, which the delete handler and shareTo use.
		if (diaryData.has("imgs")) {
			JSONArray pictures = diaryData.optJSONArray("imgs");
			if (pictures != null && pictures.length() > 0) {
				if (pictureList == null) {
					pictureList = new ArrayList<Object>();
				}
				for (int i = 0; i < pictures.length(); i++) {
					pictureList.add(pictures.optString(i));
				}
			}
		}

	}

	// Adds one picture passed in by the caller (extras "hasImg" and "imgPath") as a [Bitmap, path]
	// pair. A decode error is printed and skipped, so the list is left as it was.
	private void loadPickedImage() {
		if (!getIntent().getBooleanExtra("hasImg", false))
			return;
		String path = getIntent().getStringExtra("imgPath");
		Bitmap image = null;
		try {
			image = ImageUtils.decodeScaled(path, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// decodeScaled can return null without throwing; in that case nothing is added.
		if (image == null)
			return;
		if (pictureList == null) {
			pictureList = new ArrayList<Object>();
		}
		ArrayList<Object> item = new ArrayList<Object>();
		item.add(image);
		item.add(path);
		pictureList.add(item);
	}

	// Returns the raw stored value, which showDiaryDate may have kept even when it could not be
	// displayed.
	private String getDiaryDate() {
		return this.diaryDate;
	}

	// Returns the text after the last slash: "dir/sub/a.jpg" gives "a.jpg". A value without a
	// slash gives "".
	private String getFileName(String path) {
		if (path == null || path.length() == 0 || !path.contains("/"))
			return "";
		return path.substring(path.lastIndexOf("/") + 1);
	}

	// Builds the imgNames field. File names of the remote String pictures come first, then the
	// names the server gave to new uploads. Local [Bitmap, path] items are skipped because their
	// uploads already appear in uploadedNames. Example: ["dir/a.jpg", pair] with uploads ["b.jpg"]
	// gives "a.jpg,b.jpg".
	private String joinImageNames() {
		if (pictureList == null || pictureList.size() == 0)
			return "";
		String ret = "";
		for (Object item : pictureList) {
			if (item instanceof String) {
				ret += (getFileName((String) item) + ",");
			}
		}
		if (uploadedNames != null && uploadedNames.size() > 0) {
			for (String item : uploadedNames) {
				ret += (item + ",");
			}
		}
		// Every name was added with a trailing comma, so a non-empty result always ends in one
		// comma, which is cut here.
		if (ret.contains(",")) {
			ret = ret.substring(0, ret.length() - 1);// remove tail comma
		}
		return ret;
	}

	// Shows the chosen mood (pos indexes moodIds, moodNames and moodIcons) in a row that is
	// inflated once, closes the mood panel and stores moodId for submit.
	private void selectMood(int pos) {
		if (moodCell == null) {
			moodCell = (ViewGroup) View.inflate(this,
					R.layout.addnew_itemcell_addressmood, null);
			moodCell.setId(MOOD_CELL_ID);
			moodCell.setOnClickListener(new CellClickListener());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils
							.dip2px(this, 55));
			contentLayout.addView(moodCell, lp);
		}
		// setBackgroundDrawable is the older View API. The icon comes from the same TypedArray
		// index as the name.
		moodCell.findViewById(R.id.ico_left).setBackgroundDrawable(
				moodIcons.getDrawable(pos));
		((TextView) moodCell.findViewById(R.id.text)).setText(moodNames[pos]);
		AndroidUtils.hideSoftInput(this);
		findViewById(R.id.line_mood).setVisibility(View.GONE);
		moodPager.setVisibility(View.GONE);
		// hasMood stops the form_active4 button from toggling the panel; the mood row itself
		// reopens it.
		this.hasMood = true;
		findViewById(R.id.form_active4).setBackgroundResource(
				R.drawable.form_icon_4_actived);
		try {
			this.moodId = moodIds[pos];
		} catch (Exception e) {
		}
	}

	// Null until a mood is chosen and set back to null when the mood row is closed; submitDiary
	// only sends it when it is non-empty.
	private String moodId;

	// Restores linked activity (cell type 16) and achievement (type 17) rows from edit data. It
	// keeps each raw cell for the date lock in onDateClick, and the table id becomes activityId or
	// achievementId.
	private void applyAchievementCells() {
		if (diaryData == null)
			return;
		JSONArray dataCell = this.diaryData.optJSONArray("cell");
		if (dataCell != null && dataCell.length() > 0) {
			for (int i = 0; i < dataCell.length(); i++) {
				JSONObject temp = dataCell.optJSONObject(i);
				if (temp == null)
					continue;
				// Both types are checked in the same loop, so a diary holding both cells sets both
				// ids.
				if (temp.optInt("cell_type") == 16) {
					// activity cell
					activityCellData = temp;
					showActivityCell(false,
							temp.optString("mtitle"),
							temp.optString("stitle"),
							temp.optString("activity_student_id"), null);// no date passed for this cell
				} else if (temp.optInt("cell_type") == 17) {
					// achievement cell
					achievementCellData = temp;
					showActivityCell(true,
							temp.optString("mtitle"),
							temp.optString("stitle"),
							temp.optString("activity_student_id"), null);// no date passed for this cell
				}
			}
		}
	}

	// Opens the activity picker under request 10030, passing the current activityId for
	// preselection. It refuses while an achievement is linked, because only one link is sent.
	private void openActivityPicker() {
		if (achievementId != null) {
			showSimpleMessage(getString(R.string.addnew_select_activity_tip));
			return;
		}
		Intent i = new Intent(AddNewActivity.this, AddActivityActivity.class);
		i.putExtra("fromDiary", true);
		i.putExtra("requestCode", 10030);
		if (activityId != null) {
			i.putExtra("activityId", activityId);
		}
		startActivityForResult(i, 10030);
	}

	// Request 10019; the chosen address and coordinates come back in onActivityResult.
	private void openLocationPicker() {
		AndroidUtils.hideSoftInput(this);
		Intent i = new Intent(AddNewActivity.this, GDMapSelectedActivity.class);
		startActivityForResult(i, 10019);
	}

	// Opens the achievement picker under request 1035. The current achievementId is sent under the
	// "activityId" key, and the picker refuses while an activity is linked.
	private void openAchievementPicker() {
		if(activityId!=null){
			showSimpleMessage(this.getString(R.string.addnew_select_achievement_tip));
			return;
		}
		Intent i = new Intent(AddNewActivity.this, EditAchievementActivity.class);
		i.putExtra("fromDiary", true);
		if (achievementId != null)
			i.putExtra("activityId", achievementId);
		startActivityForResult(i, 1035);
	}

	// Shows or updates one linked row: achievement rows when the flag is true, activity rows
	// otherwise. It stores the table id and marks the matching form icon as active. A non-empty
	// date also replaces the diary date. stitle must not be null.
	private void showActivityCell(boolean achievement, String mtitle,
			String stitle, String table_id, String date) {
		if (date != null && !date.equalsIgnoreCase("")) {
			showDiaryDate(date);
		}
		if (achievement) {
			this.achievementId = table_id;
			findViewById(R.id.form_active3).setBackgroundResource(
					R.drawable.form_icon_3_actived);
			if (achievementCell == null) {
				achievementCell = (ViewGroup) View.inflate(this,
						R.layout.addnew_itemcell_achievement, null);
				achievementCell.setId(ACHIEVEMENT_CELL_ID);
				achievementCell
						.setOnClickListener(new CellClickListener());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils
								.dip2px(this, 55));
				contentLayout.addView(achievementCell, lp);
				AndroidUtils.hideSoftInput(this);
			}
			((TextView) achievementCell.findViewById(R.id.tv_name))
					.setText(mtitle);
			// Subtitles longer than five characters are cut: "Swimming" is shown as "Swimm...".
			if (stitle.length() > 5) {
				stitle = stitle.substring(0, 5) + "...";
			}
			((TextView) achievementCell.findViewById(R.id.tv_value))
					.setText(stitle);
		} else {
			this.activityId = table_id;
			findViewById(R.id.form_active_activity).setBackgroundResource(
					R.drawable.form_icon_8_actived);
			if (activityCell == null) {
				activityCell = (ViewGroup) View.inflate(this,
						R.layout.addnew_itemcell_activity, null);
				activityCell.setId(ACTIVITY_CELL_ID);
				activityCell
						.setOnClickListener(new CellClickListener());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils
								.dip2px(this, 55));
				contentLayout.addView(activityCell, lp);
				AndroidUtils.hideSoftInput(this);
			}
			((TextView) activityCell.findViewById(R.id.tv_name))
					.setText(mtitle);
			if (stitle.length() > 5) {
				stitle = stitle.substring(0, 5) + "...";
			}
			((TextView) activityCell.findViewById(R.id.tv_value))
					.setText(stitle);
		}
	}

	// Routes clicks on the rows added at run time by their fixed ids. The match row and the
	// achievement row both open the achievement picker.
	class CellClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			System.out.println("id===="+v.getId());
			switch (v.getId()) {
			// The ids are compile-time constants, so they can be used as case labels.
			case MATCH_CELL_ID:
				openAchievementPicker();
				break;
			case ADDRESS_CELL_ID:
				openLocationPicker();
				break;
			case MOOD_CELL_ID:
				if (moodPager != null) {
					moodPanelShown = true;
					moodPager.setVisibility(View.VISIBLE);
					findViewById(R.id.line_mood).setVisibility(View.VISIBLE);
					AndroidUtils.hideSoftInput(AddNewActivity.this);
				}
				break;
			case ACTIVITY_CELL_ID:
				openActivityPicker();
				break;
			case ACHIEVEMENT_CELL_ID:
				openAchievementPicker();
				break;
			}
		}

	}

	

	// Stores ymd at once, then shows it only when it splits on "-" into at least three parts. Part
	// 0 goes to the year view; the month and day go through a format resource in a Chinese locale
	// and through "MMM-dd " otherwise.
	private void showDiaryDate(String ymd) {
		diaryDate = ymd;
		if (AndroidUtils.isBlankString(ymd) || !ymd.contains("-"))
			return;
		String[] data = ymd.split("-");
		if (data == null || data.length < 3)
			return;
		((TextView) AddNewActivity.this.findViewById(R.id.textview_year))
				.setText(data[0]);
		TextView tv = ((TextView) AddNewActivity.this
				.findViewById(R.id.textview_date));
		// The non-Chinese branch parses the whole string as yyyy-MM-dd through convertDateFormat.
		if (TaskParams.isChineseLocale(this))// Chinese
			tv.setText(String.format(
					getResources().getString(R.string.addnew_custom_date_md),
					data[1], data[2]));
		else
			tv.setText(AndroidUtils.convertDateFormat(ymd, "yyyy-MM-dd",
					"MMM-dd "));
	}
	// Rebuilds the share list from R.array.share_item, pairing each name with the icon at the same
	// index in shareIcons.
	private void buildShareItems(){
		if(shareItems==null){
			shareItems=new LinkedList();
		}
		shareItems.clear();
		// Clearing first means a repeated call does not double the entries.
		String items[]=getResources().getStringArray(R.array.share_item);
		for(int i=0;i<items.length;i++){
			ShareToolEntity e=new ShareToolEntity();
			e.setName(items[i]);
			e.setResId(shareIcons[i]);
			shareItems.add(e);
		}
	}
	// Label arrays indexed by the time bar value: timeLengthsTen gives the homework value that is
	// sent, and the other two give the text shown for type 0 and type 1.
	private String[] timeLengthsTen;
	private String[] timespentLabels;
	private String[] timespentTenLabels;
	// Resets the bar to the default type and sets its width to the screen width minus 35dp, the
	// same width onCreate uses for timeSpentOffsets. It then installs the listener that updates
	// the label and timeSpentValue.
	private void setupTimeSpentView(){
		maxProgress=DEFAULT_MAX_PROGRESS;
		this.timeSpentType=0;
		timeSpentView=(TimeSpentTypeView) this.findViewById(R.id.timespent);
		timeSpentView.setWidth(getResources().getDisplayMetrics().widthPixels-DensityUtils.dip2px(this, 35));
		timeSpentView.setOnTimeSpentTypeChangeListener(new TimeSpentTypeView.OnTimeSpentTypeChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onValueChanged(int value) {
				// Only a new entry records the change here; in edit mode the back prompt is shown
				// regardless.
				if(diaryData==null)
					hasChanges=true;
				switch(timeSpentType){
				// Homework labels follow the thumb. Value 0 is pinned left and value 9 right; any
				// other value is centred on its offset plus 5dp. For example offset 300, label
				// width 60 and 5dp = 10px give a margin of 300-30+10 = 280.
				case 1://homework
					((TextView)AddNewActivity.this.findViewById(R.id.textview_timespent_head)).setText(timespentTenLabels[value]);
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					if(value==0)
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					else if(value==9)
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					else
						params.leftMargin=timeSpentOffsets[value]-
    						((TextView)AddNewActivity.this.findViewById(R.id.textview_timespent_head)).getWidth()/2+DensityUtils.dip2px(AddNewActivity.this, 5);
					// timeLengthsTen is indexed with the same value as timespentTenLabels, so both
					// arrays need an entry for every bar step.
					timeSpentValue=timeLengthsTen[value];
					AddNewActivity.this.findViewById(R.id.textview_timespent_head).setLayoutParams(params);
					break;
				// Default type: the sent value counts from one, so bar value 0 sends "1" and value
				// 2 sends "3".
				case 0:
					timeSpentValue=""+(value+1);
					((TextView)AddNewActivity.this.findViewById(R.id.textview_timespent_head)).setText(timespentLabels[value]);
    				params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					AddNewActivity.this.findViewById(R.id.textview_timespent_head).setLayoutParams(params);
					break;
				default:
					break;
				}
				// Values at or past maxProgress take progressColor; for example, with the default
				// limit 3, values 3 and above are highlighted.
				if(value>=maxProgress)
					((TextView)AddNewActivity.this.findViewById(R.id.textview_timespent_head)).setTextColor(progressColor);
				else 
					((TextView)AddNewActivity.this.findViewById(R.id.textview_timespent_head)).setTextColor(Color.parseColor("#77b6ff"));
			}
		});
		timeSpentView.setProgressColor(progressColor);
	}
	// URLs of pictures already on the server, filled from edit data in onCreate. The first one
	// becomes the share image, and the delete handler treats a cell index in range as a position
	// in this list.
	private ArrayList<String> imageUrls = new ArrayList<String>();
	// Copies taken by onFormItemClick before the achievement picker opens; onEventMainThread puts
	// them back into ImageUtils.
	private List<String> savedPaths = new ArrayList<String>();//refer to ImageUtils.selectedPaths
	private List<Bitmap> savedBitmaps = new ArrayList<Bitmap>();//refer to ImageUtils.bitmaps
	private List<String> savedPhotoIds = new ArrayList<String>();//refer to ImageUtils.encodedThumbs
	// Creates the picture source dialog once and reuses it. A selection is refused once
	// pictureList already holds maxSelection items.
	private void showPictureDialog() {
		if (pictureDialog == null) {
			pictureDialog = new PictureDialog(this);
			pictureDialog
					.setListener(new PictureDialog.PictureDialogListener() {
						@Override
						public void onItemSelected(int mode) {
	    					// The global limit is raised to 10 on every selection; onDestroy sets
	    					// it back to 9.
	    					ImageUtils.maxSelection=10;//max pictures can be uploaded
	    					if(pictureList==null) pictureList=new ArrayList<Object>();
	    					if(pictureList.size()==ImageUtils.maxSelection){
	    						Toast.makeText(AddNewActivity.this, String.format(getResources().getString(R.string.photoalbum_most_pic),""+ImageUtils.maxSelection), Toast.LENGTH_SHORT).show();
	    						return;
	    					}
							switch (mode) {
							// The camera writes to a new file whose path is kept in photoPath.
							// Result 1001 then adds that path to ImageUtils.selectedPaths and
							// decodes it.
							case R.id.dialog_item1:// camera
								File image=FileHelper.createCameraImageFile(AddNewActivity.this);
								photoPath = image.getAbsolutePath();
								Intent cameraIntent = new Intent(
										AddNewActivity.this, Camera.class);
								cameraIntent.putExtra(
										"EXTRA_AUTO_ADJUST_DIRECTION", true);
								cameraIntent.putExtra("extra_output_file",
										photoPath);
								startActivityForResult(cameraIntent, 1001);
								break;
							// Before the album opens, the application object is told that a pick
							// is pending and how many pictures are already in use (badgeCount).
							case R.id.dialog_item2:// PhotoAlbumActivity
								((CalberioApp) AddNewActivity.this.getApplication()).pendingRestart = true;
								((CalberioApp) AddNewActivity.this.getApplication()).badgeCount = pictureList
										.size();
								Intent photoAlbumIntent = new Intent(
										AddNewActivity.this,
										PhotoAlbumActivity.class);
								startActivityForResult(photoAlbumIntent, 1002);
								break;
							// Cancel only dismisses the dialog; the limit above has already been
							// set to 10.
							case R.id.dialog_item3:// Cancel
								pictureDialog.dismiss();
								break;
							default:
								break;
							}
						}
					});
		}
		pictureDialog.show();
	}

	// Rebuilds the whole picture grid from pictureList, four cells to a row, with an add cell at
	// the end while there is room. It also closes the DIALOG_LOADING_FINISH dialog, which
	// loadPicturesAsync and loadQuestion open.
	private void refreshPictures() {
		if (pictureContainer == null) {
			pictureContainer = (LinearLayout) findViewById(R.id.group_picture);
		}
		if (pictureList == null) {
			pictureList = new ArrayList<Object>();
		}
		pictureContainer.removeAllViews();
		// Cell side is (screen width - 50dp) / 4. For example 1080px wide with 50dp = 150px gives
		// 232px squares.
		final int cellWidth = (this.getWindowManager().getDefaultDisplay()
				.getWidth() - DensityUtils.dip2px(this, 50)) / 4;// four pictures per row
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				cellWidth, cellWidth);
		lp.topMargin = DensityUtils.dip2px(this, 8);
		lp.bottomMargin = DensityUtils.dip2px(this, 8);
		lp.rightMargin = DensityUtils.dip2px(this, 5);
		View cellView;
		boolean needChange = true;// need to show add button?
		int count = pictureList.size();
		// With 3 pictures and a limit of 10, four cells are drawn and the last is the add cell;
		// with 10 pictures no add cell is drawn.
		if (count >= ImageUtils.maxSelection) {
			needChange = false;
		} else
			count++;// count the add button
		for (int a = 0; a < count; a++) {
			if (needChange && a == count - 1) {// add button
				cellView = LayoutInflater.from(this).inflate(
						R.layout.addnew_picadd_view, null);
				cellView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPictureDialog();
					}
				});
			} else {
				cellView = LayoutInflater.from(this).inflate(
						R.layout.photoalbum_cell, null);
				// The item's type decides the source: a [Bitmap, path] pair shows its bitmap, and
				// a String is loaded as a URL.
				if (pictureList.get(a) instanceof ArrayList) {
					((ImageView) cellView.findViewById(R.id.imageView))
							.setImageBitmap(((Bitmap) ((ArrayList<Object>) pictureList
									.get(a)).get(0)));
				} else if (pictureList.get(a) instanceof String) {
					ImageLoaderHelper.displayByType(
							(String) pictureList.get(a),
							((ImageView) cellView.findViewById(R.id.imageView)),
							0);
				}
				// A final copy of the loop index, so that each click handler deletes or opens its
				// own position.
				final int index = a;
				cellView.findViewById(R.id.group_ico).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// An index inside imageUrls is removed from both lists directly.
								// Any other index goes through removePicture, which also updates
								// the ImageUtils lists.
								if (imageUrls == null || imageUrls.size() <= 0
										|| index >= imageUrls.size()) {
									removePicture(index);
									return;
								}
								imageUrls.remove(index);
								if (pictureList == null) {
									pictureList = new ArrayList<Object>();
								}
								// Removing by object drops the first equal item, which for a
								// duplicated URL can be an earlier copy.
								pictureList.remove(pictureList.get(index));
								refreshPictures();
							}
						});
				// 点击图片大图
				cellView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup gets the whole mixed list and starts at the tapped index.
						PhotoViewPopup pop = new PhotoViewPopup(
								AddNewActivity.this, index);
						pop.setImageList(pictureList);
						pop.show(v);
					}
				});
			}
			pictureContainer.addView(cellView, lp);
			pictureContainer.postInvalidate();
		}
		// Closing the loading dialog here ends the spinner that loadPicturesAsync shows while it
		// decodes.
		removeDialog(DIALOG_LOADING_FINISH);//close loading dialog
	}

	// Removes a picture and keeps the ImageUtils lists in step with pictureList. For a local
	// [Bitmap, path] pair, its upload slot in encodedThumbs is the number of earlier pairs: in
	// [url, pair, pair], index 2 maps to slot 1.
	private void removePicture(int index) {
		if (pictureList == null)
			pictureList = new ArrayList<Object>();
		Object temp = pictureList.get(index);
		int thumbIndex = -1;
		if (temp instanceof ArrayList) {
			// Only local pairs have an upload slot; String URLs leave thumbIndex at -1 and touch
			// no shared list.
			thumbIndex = 0;
			for (int i = 0; i < index; i++) {
				if (pictureList.get(i) instanceof ArrayList)
					thumbIndex++;
			}
			// The bitmap and the path are removed by object from the shared lists that
			// loadPicturesAsync filled.
			ImageUtils.bitmaps.remove(((ArrayList) temp).get(0));
			ImageUtils.selectedPaths.remove(((ArrayList) temp).get(1));
		}
		pictureList.remove(temp);
		// Errors while removing the slot are ignored, so the picture still leaves the grid.
		try {
			if(thumbIndex>=0&&ImageUtils.encodedThumbs!=null&&ImageUtils.encodedThumbs.size()>0)
				ImageUtils.encodedThumbs.remove(thumbIndex);//remove from upload package
		} catch (Exception e) {
		}
		// Moving lastRotation to the new list size stops the next loadPicturesAsync from decoding
		// pictures that are already in pictureList.
		ImageUtils.lastRotation=ImageUtils.selectedPaths.size();
		if(diaryData!=null)
			dirty = true;
		else
			hasChanges = true;
		refreshPictures();
	}

	// Does nothing unless the panel is open, so it can be called before any action.
	private void hideMoodPanel() {
		if (moodPager != null && this.moodPanelShown) {
			moodPanelShown = false;
			moodPager.setVisibility(View.GONE);
			findViewById(R.id.line_mood).setVisibility(View.GONE);
		}
	}

	// Offers sharing after a save. For user type 2 with sharing switched off, it shows a notice
	// and then posts the diary event and finishes. On that user's first share it shows a tip once
	// and, after confirmation, calls itself again. Otherwise it builds the share grid dialog.
	private void showShareDialog(final JSONObject j){
		// user type 2 needs sharing to be enabled
		if(TaskParams.getInstance(activityContext).getUserType()==2){
			// After the notice the screen posts Event_Add_Diary with the "notAnimal" data and
			// closes without sharing.
			if(!TaskParams.getInstance(activityContext).isShareOn()){
				showMsgDialog(activityContext.getString(R.string.account_share_close), new MsgDialog.ConfirmCallback() {
					@Override
					public void onClick() {
						EventMessage ev=new EventMessage(EventType.Event_Add_Diary, j);
						ev.setData("notAnimal");
						EventBus.getDefault().post(ev);
						AddNewActivity.this.finish();
					}
				},null);
				return;
			}
			int userId=TaskParams.getInstance(this).getLoginUserId();
			FirstUse firstUser=new AppPrefsCache().getFirstUse(this, userId);
			// firstShare is saved as false before the tip is shown, so the recursive call after
			// confirmation goes straight to the dialog.
			if(firstUser.firstShare){
				firstUser.firstShare=false;
				new AppPrefsCache().saveFirstUse(this,firstUser);
				showMsgDialog(activityContext.getString(R.string.account_share_tips), new MsgDialog.ConfirmCallback() {
					@Override
					public void onClick() {
						showShareDialog(j);
					}
				},null);
				return;
			}
		}
		// Stored before the dialog is shown so that shareTo and finishAfterShare can read the
		// saved diary.
		shareData=j;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
				R.style.ShareDialog);
		View view = View.inflate(this, R.layout.share_from_to_center_layout,
				null);
		StaticGridView gv = (StaticGridView) view.findViewById(R.id.my_gridview);
		// One column per share item, so all items sit in a single row.
		gv.setNumColumns(shareItems==null?0:shareItems.size());
		TextView cancelTv = (TextView) view.findViewById(R.id.cancel);
		gv.setAdapter(new ShareGridAdapter());
		dialogBuilder.setView(view); 
		shareDialog = dialogBuilder.create();
		// show can throw if the activity is no longer able to show windows; the error is only
		// printed.
		try{//the activity may be stopped
		shareDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The dialog cannot be dismissed by touch or back, so it only closes through cancel, a
		// share item or the detail path.
		shareDialog.setCanceledOnTouchOutside(false);
		shareDialog.setCancelable(false);
		cancelTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishAfterShare();
			}
		});
		// The share link is the short-link base followed by the Base64 of edit_id's bytes without
		// line breaks. For example, edit_id "12" becomes "MTI=".
		final String editId=j.optString("edit_id");
		final String shareUrl = AppConfig.shortLinkBaseUrl
				+ Base64.encodeToString(editId.getBytes(), Base64.NO_WRAP);
		// A separate copy-link button that puts the same link on the clipboard; unlike the grid
		// items, it does not close the screen.
		view.findViewById(R.id.item_copy_link).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activityContext
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(shareUrl);
                Toast.makeText(activityContext,
                                R.string.copy_success,
                                Toast.LENGTH_SHORT).show();
			}
		});
		// Loads the diary detail; onTaskResult's TaskType_DiaryDetail branch then shares it
		// through ShareHelper and closes the screen.
		view.findViewById(R.id.item_dream_starter).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoadingDialog(DIALOG_LOADING);
				TaskParams.getInstance(AddNewActivity.this).executeTask(TaskParams.buildDiaryDetailParams(j.optString("edit_id")), AddNewActivity.this);
			}
		});
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 2 call shareTo with three different share types, and position 3
				// copies the link. Every position then posts the diary event.
				switch (position) {
				case 0:
					shareTo("Facebook");
					break;
				case 1:
					shareTo("Wechat");
					break;
				case 2:
					shareTo("WechatMoments");
					break;
				// Only reached when the share list has a fourth entry.
				case 3://copy_link
                    ClipboardManager clipboard = (ClipboardManager) AddNewActivity.this
                             .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(shareUrl);
                    Toast.makeText(AddNewActivity.this,
                                R.string.copy_success,
                                Toast.LENGTH_SHORT).show();
					break;
				}
				// Posted for every grid choice, with "notAnimal" as the event data, before the
				// screen closes.
				EventMessage ev=new EventMessage(EventType.Event_Add_Diary, j);
				ev.setData("notAnimal");
				EventBus.getDefault().post(ev);
				// The 500ms delay gives the share call and the toast time to start before finish.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						AddNewActivity.this.finish();
					}
				}, 500);
			}
		});
	}

	// Shares the diary text, with the first server image as a picture and a title built from the
	// user's name and the category text. An unknown type does nothing.
	private void shareTo(String type){
		if(((EditText)findViewById(R.id.editview)).getText()==null){
			return;
		}
		String content = ((EditText)findViewById(R.id.editview)).getText().toString();
		String imageUrl="";
		// Only server URLs are used, so a diary with only newly uploaded pictures is shared
		// without an image.
		if(imageUrls!=null && imageUrls.size()>0){
			imageUrl=imageUrls.get(0);
		}
		JSONObject currentuser = TaskParams.getInstance(this).getCurrentUser();
		// Built the same way as in showShareDialog, from the edit_id in shareData.
		String shareUrl = AppConfig.shortLinkBaseUrl
				+ Base64.encodeToString(shareData.optString("edit_id").getBytes() ,Base64.NO_WRAP);

		// With no current user, the name slot of the title is filled with "".
		String title = getString(
				R.string.share_to_title,
				currentuser != null ? currentuser.optString("name") : "",
				((TextView) findViewById(R.id.text_activity)).getText()
						.toString());
		switch (type) {
		case "Facebook":
			hk.calberio.kdg.share.ShareHelper.shareToFacebook(activityContext, shareUrl, content, title);
			
			break;
		case "Wechat":
			hk.calberio.kdg.share.ShareHelper.shareToWechat(activityContext, shareUrl, content, title, imageUrl);
			
			break;
		case "WechatMoments":
			hk.calberio.kdg.share.ShareHelper.shareToWechatGroup(activityContext, shareUrl, content, title, imageUrl);
			
			break;
		default:
			break;
		}
	}
	
	// Posts Event_Add_Diary with the saved response but without the "notAnimal" data, dismisses
	// the share dialog if there is one, and finishes after 500ms.
	private void finishAfterShare() {
		EventMessage event=new EventMessage(EventType.Event_Add_Diary,shareData);
        EventBus.getDefault().post(event);
        if(shareDialog != null){
        	shareDialog.dismiss();
        }
		
		// Finishing later lets the dialog dismissal and any share callback complete first.
		new Handler().postDelayed(new Runnable() {
            public void run() {
            	AddNewActivity.this.finish();
            }
        }, 500);
	}
	
	 // Serves the share items to the grid. getView inflates a new view for every position without
	 // reusing convertView, which is acceptable for a single short row.
	 private class ShareGridAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return shareItems==null?0:shareItems.size();
			}
	
			@Override
			public Object getItem(int position) {
				return null;
			}
	
			@Override
			public long getItemId(int position) {
				return 0;
			}
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Each item shows the name and icon resource that buildShareItems paired.
				View view = LayoutInflater.from(AddNewActivity.this).inflate(R.layout.content_share_grid_item_layout_one,
						null);
				ShareToolEntity psi = (ShareToolEntity) shareItems.get(position);
				TextView nameTv = (TextView) view.findViewById(R.id.name);
				ImageView iconIv = (ImageView) view.findViewById(R.id.imageView);
				nameTv.setText(psi.getName());
				iconIv.setBackgroundResource(psi.getResId());
				return view;
			}
		}
	// Builds and sends the create request, which also updates an entry when an id is present. A
	// positionImage that is still Base64 data (no ".jpg" in it) is uploaded first. Its response
	// stores the returned file name there and calls this method again, which then passes the
	// check.
	private void submitDiary() {
		// After the position upload, positionImage holds the server name, so this branch runs at
		// most once per submit.
		if (this.positionImage != null && positionImage.length() > 0 && !positionImage.contains(".jpg") ) {
			// upload the map snapshot first, then submit again
			this.uploadingPosition = true;
			uploadImage(this.positionImage);
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
			// add subjects
			if (findViewById(R.id.group_sub).getVisibility() == View.VISIBLE && this.subjectIds != null
					&& this.subjectIds.length() > 0) {
				// Subjects are only sent with the group visible, which happens for homework
				// categories.
				params.put("base_subject_id", this.subjectIds);
			}
			// The date is sent as stored; onAddNewClick has already rejected a blank one.
			params.put("diary_date", getDiaryDate());
			// The key depends on the bar type. Category "0" sends the number 0 instead of the bar
			// string.
			if (timeSpentType == 1) {
				params.put(
						"homework_time",
						categoryId.equalsIgnoreCase("0") ? Integer.valueOf(0)
								: timeSpentValue);
			} else
				params.put(
						"time_length",
						categoryId.equalsIgnoreCase("0") ? Integer.valueOf(0)
								: timeSpentValue);
		
		// In edit mode the diary's own id and cate_id are sent. A category change writes into
		// diaryData's cate_id in onActivityResult so that it is picked up here.
		if (diaryData != null) {
			params.put("id", diaryData.optString("id"));// modify diary id
			params.put("diary_category.id", diaryData.optString("cate_id"));
		} else
			params.put("diary_category.id", categoryId);
		// A fixed question is sent; "random" leaves the field out.
		if (!questionId.equalsIgnoreCase("random")) {
			params.put("diary_question.id", questionId);
		}
		String content = ((EditText) findViewById(R.id.editview)).getText()
				.toString();
		if (content != null && content.length() > 0) {
			// The text is URI-encoded before it is put in the request.
			params.put("content", Uri.encode(content));
		}
		// An empty string, with no pictures at all, leaves imgNames out.
		String images = joinImageNames();
		if (images != null && images.length() > 0)
			try {
			params.put("imgNames", images);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// Position fields go out only with an address name; closing the address clears the name.
		if (addressName != null && addressName.length() > 0) {// position info
			params.put("position_name", addressName);
			params.put("position_lat", positionLat);
			params.put("position_lon", positionLon);
			params.put("position_img", positionImage);
		}
		// No mood chosen means no moodid field.
		if (moodId != null && moodId.length() > 0)
			params.put("moodid", moodId);
		// When no current user is stored, the user id falls back to the fixed string "3".
		JSONObject user = TaskParams.getInstance(this).getCurrentUser();
		params.put("diary.user.id", user != null ? user.optString("userid")
				: "3");
		params.put("input_role", TaskParams.getInstance(this).getUserType());
		// activity_student_id is put for each link, so achievementId, written second, wins when
		// both are set.
		if(activityId!=null)
			params.put("activity_student_id", activityId);
		if(achievementId!=null)
			params.put("activity_student_id", achievementId);
		if(subjectIds!=null&&subjectIds.length()>0)
			params.put("subject_ids", subjectIds);
		if (achieveJson != null) {
			params.put("achieve_json",
					achieveJson.toString());
		}
		// The response arrives in onTaskResult as TaskType_DiaryCreate.
		TaskParams.getInstance(this).executeTask(
				TaskParams.buildDiaryCreateParams(params), this);
	}

	// Uploads the given data (an encoded thumbnail or the Base64 position image) under a name made
	// of the current time in milliseconds plus ".jpg", such as "1700000000000.jpg".
	private void uploadImage(String path) {
		TaskParams.getInstance(this).executeTask(
				TaskParams.buildUploadFileParams(path, new Date().getTime() + ".jpg"),
				this);
	}

	List<String> pendingUploads = new ArrayList<String>();

	// Starts the chained picture upload at slot 0; each response in onTaskResult sends the next
	// slot, and the last one triggers submitDiary. encodedThumbs must not be empty, which
	// onAddNewClick checks.
	private void uploadPictures() {
		if (uploadedNames == null)
			uploadedNames = new ArrayList<String>();
		// Names from an earlier, failed submit are dropped so that they are not sent twice.
		uploadedNames.clear();
		uploadIndex = 0;
		uploadImage(ImageUtils.encodedThumbs.get(0));
	}

	/**
	 * 在后台线程解码已选照片并加入图片列表，完成后刷新显示。
	 */
	public void loadPicturesAsync() {
		// Runs on the thread that calls this method (the main thread, from onActivityResult) and
		// turns the worker's messages into UI steps: 2 opens the loading dialog, 1 refreshes the
		// grid (which closes it), and 3 closes it after a failure.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					refreshPictures();
					System.out.println("======size restore64="
							+ ImageUtils.encodedThumbs.size());
					break;
				case 2:
					showLoadingDialog(DIALOG_LOADING_FINISH);
					break;
				case 3://error cases
					removeDialog(DIALOG_LOADING_FINISH);
					System.out.println("======size finish="
							+ ImageUtils.encodedThumbs.size());
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Decoding runs off the main thread because each picture is read from storage and scaled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path;
				Message sendMsg = new Message();
				sendMsg.what = 2;// show dialog
				handler.sendMessage(sendMsg);
				// Decodes only the paths from lastRotation up to the end of selectedPaths. Earlier
				// calls have already handled the rest: after 2 decoded pictures, an album pick
				// that brings the list to 5 decodes indices 2, 3 and 4.
				while (true) {
					System.out.println("---=====if=" + ImageUtils.lastRotation
							+ ",,>>,," + ImageUtils.selectedPaths.size());
					if (ImageUtils.lastRotation >= ImageUtils.selectedPaths
							.size())
						break;
					try {
						System.out.println("---=====f=" + ImageUtils.lastRotation
								+ ",,>>,," + ImageUtils.selectedPaths);
						path = ImageUtils.selectedPaths
								.get(ImageUtils.lastRotation);
						// The second argument is true only for the photo just taken with the
						// camera.
						Bitmap bmp = ImageUtils.decodeScaled(path,
								path.equalsIgnoreCase(photoPath));
						System.out.println("--======2size 64="
								+ ImageUtils.encodedThumbs.size());
						if (pictureList == null) {
							pictureList = new ArrayList<Object>();
						}
						// Each decoded picture enters pictureList as a [Bitmap, path] pair, the
						// form that refreshPictures and removePicture expect.
						ArrayList<Object> item = new ArrayList<Object>();
						item.add(bmp);
						item.add(path);
						pictureList.add(item);
						// The bitmap is also recorded in the shared list so that removePicture can
						// drop it by object.
						ImageUtils.bitmaps.add(bmp);
						// Caches the bitmap under the file name without its extension:
						// "dir/img_01.jpg" is saved as "img_01". A path with no "." makes
						// substring throw, which ends the loop through the catch below.
						FileUtils.saveBitmap(
								bmp,
								""
										+ path.substring(
												path.lastIndexOf("/") + 1,
												path.lastIndexOf(".")));
						// Advanced only after a full success, so a failed path is tried again on
						// the next call.
						ImageUtils.lastRotation++;// increase step
					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("size--====e=="+ImageUtils.selectedPaths+"__"+ImageUtils.encodedThumbs);
						System.out.println("size--====e>"+e.getMessage());
						// The first failure stops the remaining pictures. Only the dialog is
						// closed, and the grid is not refreshed, so pictures decoded so far appear
						// at the next refresh.
						sendMsg = new Message();
						sendMsg.what = 3;// decoding failed
						handler.sendMessage(sendMsg);
						return;
					}
				}// end of while

				// Sent once every pending path has been decoded; the handler then redraws the
				// grid.
				sendMsg = new Message();
				sendMsg.what = 1;// all pictures loaded
				handler.sendMessage(sendMsg);
			}
		}).start();
	}

	/**
	 * 监听物理Back键，根据不同状态处理不同提示信息
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Handles the back key on key down only (action 0). Edit mode always asks before leaving,
		// a new entry asks only when hasChanges is set, and every other case falls through to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == 0) {
				// Returning true consumes the key, so the screen stays open until the dialog is
				// confirmed.
				if (diaryData != null) {// is editing existence diary
					new AlertDialog.Builder(AddNewActivity.this)
							.setMessage(
									getResources().getString(
											R.string.addnew_edit_abandon))
							.setNegativeButton(
									getResources().getString(R.string.cancel),
									null)
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AddNewActivity.this.finish();
										}
									}).show();
					return true;
				} else if (hasChanges) {
					// Same dialog as edit mode but with the message for a new entry.
					new AlertDialog.Builder(AddNewActivity.this)
							.setMessage(
									getResources().getString(
											R.string.addnew_abandon))
							.setNegativeButton(
									getResources().getString(R.string.cancel),
									null)
							.setPositiveButton(
									getResources().getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											AddNewActivity.this.finish();
										}
									}).show();
					return true;
				}
			}

		}
		// Any other key, and back with nothing to lose, keeps the default behaviour.
		return super.dispatchKeyEvent(event);
	}

	// Receives the result of every task this screen starts. A null result or an Error closes the
	// loading dialog and enables the submit button again, so the user can retry. Other results are
	// dispatched by task type.
	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);
		// The detail request opened DIALOG_LOADING rather than DIALOG_LOADING_FINISH, so that
		// dialog is closed here for every outcome.
		if(taskType==ApiTask.TaskType.TaskType_DiaryDetail)
			removeDialog(DIALOG_LOADING);
		if (result == null) {
			removeDialog(DIALOG_LOADING_FINISH);
			this.findViewById(R.id.addnew_commit).setEnabled(true);
			return;
		} else if (result instanceof Error) {
			removeDialog(DIALOG_LOADING_FINISH);
			Toast.makeText(this, ((Error) result).getMessage(),Toast.LENGTH_SHORT).show();
			this.findViewById(R.id.addnew_commit).setEnabled(true);
			return;
		}
		switch (taskType) {
		// A successful save closes the loading dialog and offers sharing when the result is a JSON
		// object.
		case TaskType_DiaryCreate:
			removeDialog(DIALOG_LOADING_FINISH);
			JSONObject data = null;
			if(result instanceof JSONObject)
				data=(JSONObject)result;
			// An edit also posts Event_Update_DiaryDetails so that a screen showing this diary can
			// refresh, followed by the usual Event_Add_Diary.
			if (diaryData != null) {// edit mode
				EventMessage ev=new EventMessage(EventType.Event_Update_DiaryDetails,result);
				EventBus.getDefault().post(ev);
				ev=new EventMessage(EventType.Event_Add_Diary,result);
				EventBus.getDefault().post(ev);

				if(data!=null)
					showShareDialog(data);
				Toast.makeText(this,getResources().getString(R.string.addnew_edit_success), Toast.LENGTH_SHORT).show();
			} else {
				if(data!=null)
					showShareDialog(data);
				Toast.makeText(this, getResources().getString(R.string.addnew_success), Toast.LENGTH_SHORT).show();
			} 
			break;
		// A chained upload answer: the position image resumes submitDiary, and any other upload
		// adds its name and starts the next slot. With 3 thumbnails, the answers move uploadIndex
		// to 1, 2 and 3, and at 3 (past the last slot, 2) the diary is submitted.
		case TaskType_Uploadfile:
			if (result instanceof JSONObject) {
				JSONObject json = (JSONObject) result;
				// Only the first returned src is kept.
				if(json.has("src")&&uploadedSrc==null)
					uploadedSrc=json.optString("src");
				// The position upload is finished before any picture upload begins, so this branch
				// returns without touching uploadIndex.
				if (this.uploadingPosition) {
					this.uploadingPosition = false;
					this.positionImage = json.optString("name");
					submitDiary();
					return;
				} else {
					// A result that is not JSON still advances the index below, so that picture
					// has no name in the submit.
					if(uploadedNames==null)uploadedNames=new ArrayList<String>();
					uploadedNames.add(json.optString("name"));
				}
			}
			uploadIndex++;
			// Index past the last thumbnail means all uploads are done.
			if (uploadIndex > ImageUtils.encodedThumbs.size() - 1) {// all uploaded, submit
				submitDiary();
			} else
				uploadImage(ImageUtils.encodedThumbs.get(uploadIndex));
			break;
		// Applies the question list requested by loadQuestion or by a category change.
		case TaskType_DiaryQuestions:
			removeDialog(DIALOG_LOADING_FINISH);
			if (result instanceof JSONObject) {
				applyQuestion((JSONObject) result);
			}
			break;
		// Shares the full diary through ShareHelper. When parsing gives an empty title, it shows a
		// toast and closes the screen. Success and failure both end in finishAfterShare.
		case TaskType_DiaryDetail:
            if (result instanceof DiaryRule) {
				JSONObject json=((DiaryRule)result).getSrcJson();
				ShareHelper shareHelper=new ShareHelper();
		    	    ShareHelper.ShareInfo shareInfo = shareHelper.parseShareDetail(json);
		    	    	if (TextUtils.isEmpty(shareInfo.title)) {
			    	    	showToast(getString(R.string.facebook_share_no_content));
			    	    	finish();
			    	    	return;
			    	    }
		    	    	shareHelper.setCallback(new ShareHelper.ShareCallback() {

								@Override
								public void onSuccess(Object response) {
									finishAfterShare();
								}
								
								@Override
								public void onFailure(Object error) {
									finishAfterShare();
								}
							});
		    	    	shareHelper.share(activityContext, shareInfo);
            }
			break;
		default:
			break;
		}
	}
   // For a "modifyNew" start, decodes the paths in the "imgs" extra after 500ms and adds each one
   // as a [Bitmap, path] pair. Paths that fail to decode are skipped. It then redraws the grid and
   // closes its own loading dialog.
   public void loadModifiedImages(){
	   if(!getIntent().getBooleanExtra("modifyNew", false))
		   return;
	   showLoadingDialog(DIALOG_LOADING);
	   // The delay lets onCreate finish and the layout appear before decoding starts on the main
	   // thread.
	   new Handler().postDelayed(new Runnable() {
           public void run() {
        		String[] paths =  getIntent().getStringArrayExtra("imgs");
        		if(paths!=null&&paths.length>0){
        			Bitmap b=null;
        			if(pictureList==null) pictureList=new ArrayList<Object>();
        			for(String path:paths){
        				b=null;
        				try {
        					b = ImageUtils.decodeScaled(path, false);
        				} catch (IOException e) {
        					e.printStackTrace();
        				}
        				if(b!=null){
        					ArrayList<Object> item = new ArrayList<Object>();
        					item.add(b);
        					item.add(path);
        					pictureList.add(item);
        				}
        			}
        		}
        		refreshPictures();
        		removeDialog(DIALOG_LOADING);
           }
       }, 500);
   }
	// Applies the answer of each picker by request code. Only RESULT_OK is handled, and any such
	// result marks the form as changed before the switch.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && resultCode != RESULT_CANCELED) {
			Bundle bundle = null;
			// Set even when the chosen branch later ignores an empty answer.
			if(diaryData!=null)
				dirty = true;
			else
				hasChanges = true;
			JSONObject j = null;
			switch (requestCode) {
			// The question picker returns either the word "random" or a JSON object with id and
			// question inside the "bundle" extra.
			case 1031:// question
				if (data==null||!data.hasExtra("bundle"))
					break;
				bundle = data.getBundleExtra("bundle");
				if(bundle==null||!bundle.containsKey("question"))
					break;
				String question=bundle.getString("question");
				if(AndroidUtils.isBlankString(question))
					break;
				if(question.equalsIgnoreCase("random")){
					questionId="random";
					((TextView)this.findViewById(R.id.textview_question)).setText(getResources().getString(R.string.addquestion_random));
					break;
				}
				// An answer that does not parse as JSON leaves j null and the current question
				// unchanged.
				try{
				j=new JSONObject(question);
				}catch(Exception e){}
				if(j==null)
					break;
				questionId=j.optString("id");
				((TextView)this.findViewById(R.id.textview_question)).setText(j.optString("question"));
				break;
			// The achievement picker returns the title, subtitle, id and an optional start date,
			// which may replace the diary date.
			case 1035:// achievement
				if (data != null) {
					String title = data.getStringExtra("mtitle");
					String subtitle = data.getStringExtra("stitle");
					String id = data.getStringExtra("activityId");
					String date = data.getStringExtra("beginDate");
					showActivityCell(true, title, subtitle, id, date);
				}
				break;
			// Same extras as the achievement case, shown as an activity row.
			case 10030:// activity result from the add page
				if (data != null) {
					String title = data.getStringExtra("mtitle");
					String subtitle = data.getStringExtra("stitle");
					String id = data.getStringExtra("activityId");
					String date = data.getStringExtra("beginDate");
					showActivityCell(false, title, subtitle, id, date);
				}
				break;
			// Adds the camera file to the shared paths, and loadPicturesAsync decodes it along
			// with anything else past lastRotation.
			case 1001: {// camera
				if (resultCode == 123) {
					return;
				}
				ImageUtils.selectedPaths.add(photoPath);
				loadPicturesAsync();
				break;
			}
			// Decodes whatever paths now sit in ImageUtils.selectedPaths past lastRotation.
			case 1002://the add picture page
				loadPicturesAsync();
				break;
			// The category picker returns JSON with code, id, name, icon and colour. The bar type
			// only changes when the code crosses between "A" and non-"A" codes: from "A1" to "B2"
			// it switches to the default type, while from "B2" to "B3" it keeps the type.
			case 1003:// add new event page
				if(data==null||!data.hasExtra("bundle"))
					break;
				bundle = data.getBundleExtra("bundle");
				if(bundle==null||!bundle.containsKey("activity"))
					break;
				String activity=bundle.getString("activity");
				if(AndroidUtils.isBlankString(activity))
					break;
				try{
					j=new JSONObject(activity);
				}catch(Exception e){}
				if(j==null)
					break;
				String agreeCode=j.optString("code");
				// With no code yet, the new code is adopted and the type chosen directly.
				if(cateCode==null||cateCode.length()==0){
					cateCode=agreeCode;
					if(cateCode.contains("A")){
						maxProgress=HOMEWORK_MAX_PROGRESS;
						timeSpentType=1;
					}else{
						maxProgress=DEFAULT_MAX_PROGRESS;
						timeSpentType=0;
					}
					timeSpentView.setType(timeSpentType, maxProgress);
				}
				else{
					if(cateCode.contains("A")&&!agreeCode.contains("A")){
						cateCode=agreeCode;
						maxProgress=DEFAULT_MAX_PROGRESS;
						timeSpentType=0;
						timeSpentView.setType(0, DEFAULT_MAX_PROGRESS);
					}else if(!cateCode.contains("A")&&agreeCode.contains("A")){
						cateCode=agreeCode;
						maxProgress=HOMEWORK_MAX_PROGRESS;
						timeSpentType=1;
						timeSpentView.setType(1, HOMEWORK_MAX_PROGRESS);
					}
				}
				// Subjects are shown only for "A" codes, matching the homework type.
				if(cateCode!=null&&cateCode.contains("A")){
					findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
					findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
				}
				else{
					findViewById(R.id.view_subline).setVisibility(View.GONE);
					findViewById(R.id.group_sub).setVisibility(View.GONE);
				}
				// Category "0" hides the time-spent input, as in loadCategory.
				categoryId=j.optString("id");
				if(categoryId.equalsIgnoreCase("0")){
					findViewById(R.id.group_timespent).setVisibility(View.GONE);
				}else{
					findViewById(R.id.group_timespent).setVisibility(View.VISIBLE);
				}
				((TextView)this.findViewById(R.id.text_activity)).setText(j.optString("name"));
					ImageLoaderHelper.displayByType(j.optString("icon"),(ImageView)findViewById(R.id.imageview_activity),
						1);
				findViewById(R.id.group_top).setBackgroundColor(Color.parseColor("#"+j.optString("color")));
				// In edit mode submitDiary reads cate_id from diaryData, so the new id is written
				// there.
				if(diaryData!=null){
				try{
					diaryData.put("cate_id",categoryId);
				}catch(Exception e){}
				}
				// The questions belong to a category, so a new list is requested for it.
				this.showLoadingDialog(DIALOG_LOADING_FINISH);//显示loading条
				TaskParams.getInstance(this).executeTask(TaskParams.buildDiaryQuestionsParams(""+TaskParams.getInstance(this).getUserId(), categoryId),AddNewActivity.this);
				break;
			// The subject search returns one display name and the id string that submit sends as
			// subject_ids.
			case 1007://从搜索到的科目列表返回
				if (data != null) {
					String nameStr = data.getStringExtra("subjectName");
					subjectIds = data.getStringExtra("subjectId");
					((TextView) findViewById(R.id.subject_name)).setText(nameStr);
				}
				break;
			// Fills the match row from the prize extras, the same way as cell type 12 in
			// applyCells.
			case 1008://从搜索到的匹配列表返回
				if (data != null) {
					matchName = data.getStringExtra("prizeName");
					matchPrizeCode = data.getStringExtra("prizeRankingCode");
					matchPrizeIconCode = data.getStringExtra("prizeIconCode");
					prizeIconUrl = data.getStringExtra("prizeIconUrl");
					rankingName = data.getStringExtra("prizeRankingName");
					if (matchCell == null) {
						matchCell = (ViewGroup) View.inflate(this,R.layout.addnew_itemcell_match, null);
						matchCell.setId(MATCH_CELL_ID);
						matchCell.setOnClickListener(new CellClickListener());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils
										.dip2px(this, 75));
						contentLayout.addView(matchCell, lp);
						AndroidUtils.hideSoftInput(this);
					}
					ImageLoaderHelper.displayByType(prizeIconUrl,(ImageView) matchCell.findViewById(R.id.ico_left),
							1);
					((TextView) matchCell.findViewById(R.id.text_rankingvalue))
							.setText(rankingName);
					((TextView) matchCell.findViewById(R.id.text_matchvalue))
							.setText(matchName);
					this.hasMatch = true;
					findViewById(R.id.form_active3).setBackgroundResource(
							R.drawable.form_icon_3_actived);
				}
				break;
			// The map picker returns the address and coordinates; missing coordinates default to
			// 0.0.
			case 10019://从地图选择的位置返回
				if (data != null) {
					addressName = data.getStringExtra("address");
					positionLat = data.getDoubleExtra("lat", 0.0);
					positionLon = data.getDoubleExtra("lng", 0.0);
					if (addressCell == null) {
						addressCell = (ViewGroup) View.inflate(this,R.layout.addnew_itemcell_address, null);
						addressCell.setId(ADDRESS_CELL_ID);
						addressCell.setOnClickListener(new CellClickListener());
						addressCell.findViewById(R.id.ico_left).setBackgroundResource(R.drawable.form_icon_2);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 55));
						contentLayout.addView(addressCell, lp);
					}
					((TextView) addressCell.findViewById(R.id.text)).setText(addressName);
					// positionImage is set to the Base64 of the bitmap TaskParams.getAvatar()
					// returns. submitDiary uploads it before the diary itself.
					positionImage=AndroidUtils.bitmapToBase64(TaskParams.getInstance(this).getAvatar());
					// That bitmap is recycled right after encoding, so only the Base64 copy is
					// kept.
					AndroidUtils.recycleBitmap(TaskParams.getInstance(this).getAvatar());
					AndroidUtils.hideSoftInput(this);
					this.hasAddress = true;
					findViewById(R.id.form_active2).setBackgroundResource(
							R.drawable.form_icon_2_actived);
				}
				break;
			}
		}
	}

	/**
	 * 提交日记
	 * 
	 * @param view
	 */
	public void onAddNewClick(View view) {
		// Checks the input in order (category set, text at most 1000 characters, non-blank date),
		// then starts the upload chain or submits directly. A failed check shows a toast and
		// leaves the form as it is.
		hideMoodPanel();
		if (this.categoryId == null || categoryId.length() == 0) {
			Toast.makeText(this,
					getResources().getString(R.string.addnew_activity_hine), Toast.LENGTH_SHORT)
					.show();
			return; 
		}
		String content = ((EditText) findViewById(R.id.editview)).getText()
				.toString();
		if (content != null && content.length() > 0) {
			// Empty text is allowed; only text over 1000 characters stops the submit.
			if (content.length() > 1000) {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.addnew_content_max), Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}
		String date = getDiaryDate();//date
		// A date made only of spaces is rejected the same way as a missing one.
		if (date != null && date.length() != 0) {// ignore space
			if ((date.replaceAll(" ", "")).length() != 0) {
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.addnew_null_content),
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.addnew_null_content), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// date over
		System.out.println("---======64size="+ImageUtils.encodedThumbs.size()+",,,"+this.pendingUploads.size());
		// Disabled until onTaskResult enables it again after an error, which stops a second submit
		// while uploads are running.
		findViewById(R.id.addnew_commit).setEnabled(false);
		// Clears any leftover flag from an earlier failed position upload.
		uploadingPosition = false;
		showLoadingDialog(DIALOG_LOADING_FINISH);//显示loading条
		// Pictures are uploaded first, and the last upload answer calls submitDiary.
		if (ImageUtils.encodedThumbs != null
				&& ImageUtils.encodedThumbs.size() > 0) {
			uploadPictures();
		} else
			submitDiary();
	}

	/**
	 * 选择日记类别
	 * 
	 * @param view
	 */
	public void onClickEvent(View view) {
		// In homework mode the category is fixed, so the category picker is not opened.
		if(fromHomework)
			return;
		hideMoodPanel();
		// Request 1003; the chosen category is applied in onActivityResult.
		Intent intent = new Intent(this, AddNewEventActivity.class);
		startActivityForResult(intent, 1003);
	}

	/**
	 * 关闭已添加的项目
	 * 
	 * @param view
	 */
	public void onCloseClick(View view) {
		hideMoodPanel();
		// Linked activity and achievement rows close at once. Address, match and mood rows ask for
		// confirmation first.
		switch (view.getId()) {
		// Clearing the id and the raw cell also lifts the date lock in onDateClick.
		case R.id.ico_close_groupactivity:
			activityId=null;
			activityCellData=null;
			contentLayout.removeView(activityCell);
			findViewById(R.id.form_active_activity).setBackgroundResource(
					R.drawable.form_icon_8);
			break;

		case R.id.ico_close_groupachievement:
			achievementId=null;
			achievementCellData=null;
			contentLayout.removeView(achievementCell);
			findViewById(R.id.form_active3).setBackgroundResource(
					R.drawable.form_icon_3);
			break;
		case R.id.ico_close_groupaddress:
			new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(
									R.string.addnew_delete_address))
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if(diaryData!=null)
										dirty = true;
									else
										hasChanges = true;
									// hasAddress false lets the form button open the map again,
									// and a null addressName stops submitDiary from sending the
									// position fields.
									hasAddress = false;
									findViewById(R.id.form_active2)
											.setBackgroundResource(
													R.drawable.form_icon_2);
									contentLayout.removeView(addressCell);
									contentLayout.postInvalidate();//refresh the layout
									addressCell = null;
									addressName = null;
									addressDetail = null;
									positionLat=0.0;
									positionLon=0.0;
								}
							}).show();
			break;
		// Closing the match row also drops the achievement JSON that submit would send.
		case R.id.ico_close_groupmatch:
			new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(R.string.addnew_delete_match))
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									achieveJson=null;
									achievementData=null;
									if(diaryData!=null)
										dirty = true;
									else
										hasChanges = true;
									hasMatch = false;
									matchName=null;
									matchPrizeCode=null;
									matchPrizeIconCode=null;
									findViewById(R.id.form_active3)
											.setBackgroundResource(
													R.drawable.form_icon_3);
									contentLayout.removeView(matchCell);
									contentLayout.postInvalidate();//refresh the layout
									matchCell = null;
								}
							}).show();
			break;
		// Clearing moodId removes moodid from the next submit; the row is inflated again by the
		// next selectMood.
		case R.id.ico_close_groupmood:
			new AlertDialog.Builder(this)
					.setMessage(
							getResources().getString(R.string.addnew_delete_mood))
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if(diaryData!=null)
										dirty = true;
									else
										hasChanges = true;
									hasMood = false;
									moodPanelShown=false;
									moodId = null;
									findViewById(R.id.form_active4)
											.setBackgroundResource(
													R.drawable.form_icon_4);
									contentLayout.removeView(moodCell);
									contentLayout.postInvalidate();//refresh the layout
									moodCell = null;
								}
							}).show();
			break;
		}
	}

	// Sets up the screen in a fixed order. First the shared picture state is reset and the
	// resources loaded. Then come the mood pager, the time bar, the homework and modify extras,
	// and edit or new mode. Last come the listeners, the picture grid and the share items.
	// Homework settings are applied after edit or new mode so that they override it.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnew);
		// Leftover pictures from a previous screen are cleared, and each list is replaced with a
		// new one.
		if(ImageUtils.selectedPaths.size()!=0){
			ImageUtils.selectedPaths.clear();
			ImageUtils.selectedPaths=new ArrayList<String>();
		}
    	if(ImageUtils.bitmaps.size()!=0){
    		ImageUtils.bitmaps.clear();
    		ImageUtils.bitmaps=new ArrayList<Bitmap>();
    	}
    	if(ImageUtils.encodedThumbs.size()!=0){
    		ImageUtils.encodedThumbs.clear();
    		ImageUtils.encodedThumbs=new ArrayList<String>();
    	}
    	FileUtils.clearCache();
		// Runs after the reset, so a picture passed in by the caller becomes the first item of
		// pictureList.
		loadPickedImage();

		this.moodNames = getResources().getStringArray(R.array.mood_names);
		this.moodIds = getResources().getStringArray(R.array.mood_ids);
		moodIcons = getResources().obtainTypedArray(R.array.mood_res);
		//time ten
		timeLengthsTen=getResources().getStringArray(R.array.time_lengths_ten);
		timespentLabels=getResources().getStringArray(R.array.timespent);
		timespentTenLabels=getResources().getStringArray(R.array.timespent_ten);
		contentLayout = ((LinearLayout) findViewById(R.id.content_layout));
		moodPager = (GridViewPager) findViewById(R.id.moodview);
		// Mood icons are laid out two rows by five columns per page.
		moodPager.setGridSize(2, 5);
		moodPager.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return moodNames.length;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				MoodCellView cellView;
				View itemView;
				// convertView's tag is expected to hold its MoodCellView, so a reused view is only
				// rebound to the new position.
				if (convertView == null) {
					cellView = new MoodCellView(AddNewActivity.this,
							R.layout.cell_dialog_mood);
					itemView = cellView.getItemView();
				} else {
					cellView = (MoodCellView) convertView.getTag();
					itemView = convertView;
				}
				cellView.bind(position);
				return itemView;
			}
		});
		// Choosing a mood counts as a change in either mode.
		moodPager.setOnItemClick(new GridViewPager.OnPageItemClickListener() {
			@Override
			public void onItemClicked(int index) {
				if(diaryData!=null)
					dirty = true;
				else
					hasChanges = true;
				selectMood(index);
			}
		});
		// label offsets of the time spent view
		int maxWidth=getResources().getDisplayMetrics().widthPixels-DensityUtils.dip2px(this, 35);
		for(int i=0;i<10;i++){
			switch(i){
			case 0://front margin
				timeSpentOffsets[i]=DensityUtils.dip2px(this, 8);
				break;
			case 9:
				timeSpentOffsets[i]=maxWidth-DensityUtils.dip2px(this, 20);//back margin
				break;
			default:
				timeSpentOffsets[i]=(maxWidth/9)*i;
				break;
			}
		}
		this.setupTimeSpentView();
		// Homework mode fixes the category to "1" through the categoryId extra handled below. It
		// takes the date and picture from the "homeworkData" JSON's item. Any parse error leaves
		// the defaults in place.
		fromHomework=getIntent().getBooleanExtra("isFromHomeWork", false);
		if(fromHomework){//opened from the homework page
			// Writing this extra makes the categoryId block below select category "1" and code
			// "A1".
			getIntent().putExtra("categoryId", "1");
			try{
				JSONObject hwParams=new JSONObject(getIntent().getStringExtra("homeworkData")).optJSONObject("item");
				this.showDiaryDate(hwParams.optString("homework_date"));
				String moodId=getIntent().getStringExtra("moodId");
				if (!AndroidUtils.isBlankString(moodId)) {
					for (int i = 0; i < this.moodIds.length; i++) {
						if (this.moodIds[i].equalsIgnoreCase(moodId)) {
							selectMood(i);
							break;
						}
					}
				}
				// The homework picture is added as a single String item, so it is loaded as a URL.
				String imgs=hwParams.optString("imgs");
				if(!AndroidUtils.isBlankString(imgs)){
					if(pictureList==null)pictureList=new ArrayList<Object>();
					pictureList.add(imgs);
				}
			}catch(Exception e){}
		}else
			this.showDiaryDate(AndroidUtils.getCurrentDate());
		// A "modifyNew" start uses the first ten characters of createTime as the date and the
		// title as the text; a missing or short createTime is ignored.
		if(this.getIntent().hasExtra("modifyNew")){
			try{
				String createTime = this.getIntent().getStringExtra("createTime").substring(0, 10);
				this.showDiaryDate(createTime);
			}catch(Exception e){}
			((EditText) findViewById(R.id.editview)).setText(getIntent().getStringExtra("modifyTitle"));
		}
		// Any categoryId extra, whatever its value, forces category "1" with code "A1" and shows
		// the subject group.
		if (this.getIntent().getStringExtra("categoryId") != null) {
			this.categoryId ="1";
			cateCode="A1";
			findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
			findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
		}
		try{
			// A missing "data" extra makes the constructor throw, so diaryData stays null and the
			// screen runs in new mode.
			diaryData = new JSONObject(getIntent().getStringExtra("data"));
			// When achieve_json is missing, the lines below throw inside the same try, but
			// diaryData has already been assigned, so edit mode is kept.
			achieveJson=diaryData.optJSONObject("achieve_json");
			achievementData=new JSONObject();
			achievementData.put("cate_type",achieveJson.optString("cate_type"));
			achievementData.put("name",achieveJson.optString("name"));
			achievementData.put("ext_json",achieveJson);
		}catch(Exception e){}
		// The server URLs are copied into imageUrls here; applyDiaryDetails adds the same URLs to
		// pictureList.
		if(diaryData !=null && diaryData.has("imgs")){
			JSONArray pictures=diaryData.optJSONArray("imgs");
			if(pictures!=null && pictures.length()>0){
				for(int i=0;i<pictures.length();i++){
					this.imageUrls.add(pictures.optString(i));
				}
			}
		}
		// Edit mode restores the saved fields. New mode applies the default bar, the header for
		// the current category and a question.
		if (diaryData!=null) {
			((TextView) findViewById(R.id.textview_titletext))
					.setText(getResources().getString(R.string.addnew_edit));
			applyDiaryDetails();
			applyAchievementCells();
		} else {
			timeSpentView.setType(timeSpentType, maxProgress);
			loadCategory(categoryId);
			loadQuestion();
		}
		// Homework settings come last so that they replace what the edit or new branch set. The
		// "spendTime" extra must be a number string, and it maps to t*2-1 like homework_time: 2.0
		// gives index 3.
		if(fromHomework){
			maxProgress=HOMEWORK_MAX_PROGRESS;
			timeSpentType=1;
			timeSpentView.setType(1, HOMEWORK_MAX_PROGRESS);
			findViewById(R.id.view_subline).setVisibility(View.VISIBLE);
			findViewById(R.id.group_sub).setVisibility(View.VISIBLE);
			double t=Double.parseDouble(getIntent().getStringExtra("spendTime"));
			if(t==0.0)
				timeSpentView.setValue(this,0);
			else
				timeSpentView.setValue(this,(int)(t*2)-1);
		}
		((EditText) findViewById(R.id.editview))
		.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					// Touching the text hides the mood panel; returning false lets the field still
					// take focus and place the caret.
					hideMoodPanel();
				return false;
			}
		});
		refreshPictures();

		((EditText) findViewById(R.id.editview)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				// Any text change marks the form; only hasChanges affects leaving the screen.
				if(diaryData!=null)
					dirty = true;
				else 
					hasChanges=true;
			}
			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s){}
		});	
		// Runs after the grid is first drawn, because it redraws the grid itself after its delay.
		loadModifiedImages();
    	buildShareItems();
	}

	/**
	 * 日期选择器
	 * 
	 * @param view
	 */
	public void onDateClick(View view) {
		// The date is fixed in homework mode.
		if(fromHomework)//can not change diary_date
			return;
		// A linked activity or achievement whose cell date is longer than 11 characters locks the
		// diary date, and a toast explains why.
		if(activityCellData!=null&&activityCellData.optJSONObject("cell_data")!=null&&activityCellData.optJSONObject("cell_data").optString("date").length()>11)
		{
			showToast(getString(R.string.addnew_select_date_tip));
			return;
		}
		if(achievementCellData!=null&&achievementCellData.optJSONObject("cell_data")!=null&&achievementCellData.optJSONObject("cell_data").optString("date").length()>11){
			showToast(getString(R.string.addnew_select_date_tip));
			return;
		}
		// Shows a year-month-day wheel. A chosen day in the future is refused and the picker stays
		// open; any other day is shown and closes it.
		final WheelPickerDialog picker = new WheelPickerDialog(this,
				WheelPickerDialog.MODE_DATE);
		picker.setDateListener(new WheelPickerDialog.DateSelectedListener() {

			@Override
			public void onDateSelected(int year, int month, int dayOfMonth) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				// Parts are zero-padded to two digits and compared as yyyyMMdd numbers. Month 3,
				// day 7 gives "-03-07", and a day after today always makes the larger number.
				String selectTime = (year > 9 ? (year + "") : ("0" + year))
						+ "-"
						+ (((month > 9) ? (month + "") : ("0" + month)))
						+ "-"
						+ ((dayOfMonth > 9) ? (dayOfMonth + "")
								: ("0" + dayOfMonth));
				String currentTime = dateFormat.format(new Date());

				long currentTimeLong = Long.parseLong(currentTime);
				long selectTimeLong = Long.parseLong(selectTime.replaceAll("-", ""));
				if (selectTimeLong > currentTimeLong) {
					showToast(getResources().getString(R.string.addnew_date_above));
				} else {
					showDiaryDate(selectTime);
					picker.dismiss();
				}
			}
		});
		picker.showYearMonthDay();
		// The wheel starts at today when no date is set, or at the stored date otherwise. Calendar
		// months count from zero, hence the +1. A stored date that does not parse leaves the wheel
		// at its default.
		Calendar cal = Calendar.getInstance();
		if (this.diaryDate == null || diaryDate.equalsIgnoreCase("")) {
			picker.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH));
		} else {
			String[] ymd = diaryDate.split("-");
			try {
				picker.setDate(Integer.parseInt(ymd[0]),
						Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Clears the shared picture state so that the next screen starts empty. It also resets the
	// application flags set for the album, the decode position and the picture limit, and empties
	// the file cache.
	@Override
	protected void onDestroy() {
    	if(ImageUtils.selectedPaths.size()!=0){
    		ImageUtils.selectedPaths.clear();
    		ImageUtils.selectedPaths=new ArrayList<String>();
    	}
    	if(ImageUtils.bitmaps.size()!=0){
    		ImageUtils.bitmaps.clear();
    		ImageUtils.bitmaps=new ArrayList<Bitmap>();
    	}
    	if(ImageUtils.encodedThumbs.size()!=0){
    		ImageUtils.encodedThumbs.clear();
    		ImageUtils.encodedThumbs=new ArrayList<String>();
    	}
    	((CalberioApp) this.getApplication()).pendingRestart = false;
		((CalberioApp) this.getApplication()).badgeCount = 0;
		// Set back to zero so that the next loadPicturesAsync starts from the first path.
		ImageUtils.lastRotation=0;//was used by loadPicturesAsync
		ImageUtils.maxSelection=9;
		FileUtils.clearCache();
		super.onDestroy();
	}

	// Falls back to the random question when the chosen one is deleted elsewhere. On
	// Event_ImageSelectResSave it puts the snapshot lists back into ImageUtils as the lists
	// themselves, not copies.
	@Override
	public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);
		if (event.type == EventType.Event_Del_Diary_Question) {
			ArrayList<String> ids = (ArrayList<String>) event.extra;
			if (ids == null || ids.size() <= 0)
				return;
			for (String id : ids) {
				// Ids match case-insensitively; with no match the question is kept.
				if (id
						.equalsIgnoreCase(questionId)) {// deleted question falls back to random
					questionId = "random";
					((TextView) this.findViewById(R.id.textview_question))
							.setText(getResources().getString(R.string.addquestion_random));
				}
			}
		}else if (event.type == EventType.Event_ImageSelectResSave){// restore the saved photo selection
			// These are the lists copied by onFormItemClick before the achievement picker opened.
			ImageUtils.selectedPaths=this.savedPaths;
			ImageUtils.bitmaps=this.savedBitmaps;
			ImageUtils.encodedThumbs=this.savedPhotoIds;
		}
	}

	/**
	 * 表单底部的功能按钮
	 * 
	 * @param view
	 */
	public void onFormItemClick(View view) {
		// Handles the bottom form buttons. Each picker opens only when its item is not already
		// set; the share button toggles, and the mood button shows or hides the panel.
		hideMoodPanel();
		switch (view.getId()) {
		case R.id.form_active_activity:// 关联项目
			openActivityPicker();
			break;
		case R.id.form_active1:// 添加图片
			showPictureDialog();
			break;
		case R.id.form_active2:// 添加地址
			if (!hasAddress) {
				this.openLocationPicker();
			}
			break;
		case R.id.form_active3:// 添加成就
			// Before the achievement picker opens, the shared picture lists are copied into the
			// saved lists so that the event handler can restore them later.
			if (!hasMatch) {
				savedPaths = new ArrayList<String>();
				savedBitmaps = new ArrayList<Bitmap>();
				savedPhotoIds = new ArrayList<String>();
				if(ImageUtils.selectedPaths.size()>0){
					savedPaths=new ArrayList<String>();
					for(String s:ImageUtils.selectedPaths){
						savedPaths.add(s);
					}
				}
				if(ImageUtils.bitmaps.size()>0){
					for(Bitmap b:ImageUtils.bitmaps){
						savedBitmaps.add(b);
					}
				}
				if(ImageUtils.encodedThumbs.size()>0){
					for(String s:ImageUtils.encodedThumbs){
						savedPhotoIds.add(s.toString());
					}
				}
				this.openAchievementPicker();
			}
			break;
		// Only the icon changes here; the state is kept in publicShare.
		case R.id.form_active6:// 公共|私有
			publicShare = !publicShare;
			findViewById(R.id.form_active6)
					.setBackgroundResource(
							publicShare ? R.drawable.form_share_public
									: R.drawable.form_share_private);
			break;
		case R.id.form_active4:// 心情
			// With a mood chosen, the button does nothing and the mood row reopens the panel
			// instead.
			if (!hasMood) {
				moodPanelShown = !moodPanelShown;
				if (moodPanelShown) {
					moodPager.setVisibility(View.VISIBLE);
					findViewById(R.id.line_mood).setVisibility(View.VISIBLE);
					AndroidUtils.hideSoftInput(this);
				} else {
					moodPager.setVisibility(View.GONE);
					findViewById(R.id.line_mood).setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 顶部左侧按钮
	 * 
	 * @param view
	 */
	public void onLeftClick(View view) {
		// The same rules as the back key: edit mode always asks, a new entry asks only when it has
		// changes, and otherwise the screen closes at once.
		if (diaryData != null) {
			new AlertDialog.Builder(AddNewActivity.this)
					.setMessage(
							getResources().getString(
									R.string.addnew_edit_abandon))
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AddNewActivity.this.finish();
								}
							}).show();
			return;
		} else if (hasChanges) {
			new AlertDialog.Builder(AddNewActivity.this)
					.setMessage(
							getResources().getString(R.string.addnew_abandon))
					.setNegativeButton(
							getResources().getString(R.string.cancel), null)
					.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AddNewActivity.this.finish();
								}
							}).show();
			return;
		}
		// Reached only for a new entry with no changes.
		finish();
	}

	/**
	 * 选择问题
	 * 
	 * @param view
	 */
	public void onQuestionClick(View view) {
		// Opens the question list for the current category under request 1031, passing the header
		// text as the category name.
		hideMoodPanel();
		Intent intent = new Intent(this, DiaryQuestionActivity.class);
		intent.putExtra("cateId", categoryId);
		intent.putExtra("questionCateName",
				((TextView) findViewById(R.id.text_activity)).getText()
						.toString());
		startActivityForResult(intent, 1031);
	}
	// Opens the subject search under request 1007; the answer sets subjectIds and the subject
	// label.
	public void onSubjectClick(View view) {
		hideMoodPanel();
		Intent intent = new Intent(this, SelectSubjectActivity.class);
		intent.putExtra("title", getString(R.string.addnew_subject));
		startActivityForResult(intent, 1007);
	}
	// holder for mood item display
	class MoodCellView extends ViewHolder {
		/**
		 * Builds the mood cell from the given layout resource.
		 */
		public MoodCellView(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * Shows the icon and name for the mood at this position, from the arrays loaded in
		 * onCreate.
		 */
		public void bind(int position) {
			((ImageView) itemView.findViewById(R.id.image))
					.setImageDrawable(moodIcons.getDrawable(position));
			((TextView) itemView.findViewById(R.id.text))
					.setText(moodNames[position]);
		}
	}
}
