/*
 * Hosts one edit form chosen by the "editType" intent extra: an organisation entry, a school entry
 * or an achievement entry. initView picks the layout and, when a "data" JSON extra parses, fills
 * the form from it; otherwise the form starts empty in add mode. The click handlers onOrgClick,
 * onSchoolClick and onAchieveClick write picked values into the year and month fields.
 * onRightTextClick validates those fields and sends the record through UserSession.executeTask,
 * and onTaskResult handles each reply and finishes the activity with a result. Photo picking
 * shares static lists in ImageUtils, which clearPhotoAlbum resets in onCreate and onDestroy. An
 * achievement save goes through a confirm popup and submitAchieve; any cropped image is uploaded
 * first, and the upload reply re-enters onRightTextClick.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirario.AndroidUtils;
import com.prirario.widget.HorizontalListView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.photoview.PhotoViewPopup;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.WheelPickerDialog;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity {

	/**
	 * initView's switch has no case for EDIT_TYPE_1 or EDIT_TYPE_2, so those values build no form;
	 * onCreate still uses EDIT_TYPE_1 as the default when the extra is missing.
	 */
	public static final int EDIT_TYPE_1 = 1;
	public static final int EDIT_TYPE_2 = 2;
	public static final int EDIT_TYPE_ORG = 3;
	public static final int EDIT_TYPE_SCHOOL = 4;
	public static final int EDIT_TYPE_ACHIEVE = 5;

	/**
	 * Set once in onCreate from the intent. It selects the layout in initView, the validation
	 * branch in onRightTextClick and whether showDeleteConfirm issues a request.
	 */
	private int editType;

	/**
	 * Main date range. The school form keeps year and month here; the organisation and achievement
	 * forms keep the school-year pair here and leave the months unused. A year of 0 means unset,
	 * and several checks test for it.
	 */
	private int startYear;
	private int startMonth;
	private int endYear;
	private int endMonth;

	/**
	 * Secondary month range: holdtime/pubtime for achievements and sdate_ext/edate_ext for
	 * organisations. Submit code adds them to the request only when the year is non-zero.
	 */
	private int extStartYear;
	private int extStartMonth;
	private int extEndYear;
	private int extEndMonth;

	private CustomBottomDialog prizeDialog;
	/**
	 * Absolute path of the file the camera activity writes to. onActivityResult reads it back for
	 * request codes 1001 and 10027, and loadSelectedPhotos compares paths against it.
	 */
	private String cameraPath;

	/**
	 * Where the crop intent writes its output. It is stored in a field because the crop result
	 * (request 1013) is read back from this URI, not from the returned intent.
	 */
	Uri cropOutputUri;

	private int gridColumns = 4;
	/**
	 * Prize icon objects copied from the config's prizeinfo.icons with null entries skipped. Both
	 * the trophy strip and the prize grid adapters read it, so it must be set before they are
	 * shown.
	 */
	private JSONArray prizeIcons;

	private BaseAdapter trophyAdapter;
	/**
	 * Index highlighted in the horizontal trophy strip. It starts at 0, so the first icon is
	 * selected before any tap.
	 */
	int selectedIndex = 0;
	/**
	 * Record being edited, parsed from the "data" extra. Null means a new record, which hides the
	 * delete control and sends a null id.
	 */
	private JSONObject editData;

	private String orgType;
	private String orgTerm;

	private String achieveTerm;
	private String yearId;

	private String awardImage;

	/**
	 * Entries are either a String, shown through ImageLoaderHelper, or a two-element ArrayList
	 * holding a decoded Bitmap at index 0 and its file path at index 1; renderPictureGrid and
	 * removePicture depend on this shape.
	 */
	private LinearLayout pictureContainer;
	private ArrayList<Object> pictureItems = null;
	private PictureDialog pictureDialog;

	/**
	 * Code of the icon chosen in the prize grid. The grid highlights the cell whose "code" equals
	 * it, ignoring case.
	 */
	private String prizeCode;
	private BaseListAdapter gridAdapter;

	private String subjectId;

	/**
	 * Deletion from the grid checks this list first: a tapped position below its size removes the
	 * entry here and in pictureItems without touching the ImageUtils lists.
	 */
	private ArrayList<String> deletedPictures = new ArrayList<String>();

	/**
	 * True means the school status is "2". The time fields then ignore taps and are drawn grey,
	 * and the save sends null start and end dates.
	 */
	private boolean statusChecked;

	/**
	 * uploadedImage holds the "src" returned by the upload task; pendingImage holds the
	 * URL-encoded Base64 JPEG of a crop that has not been uploaded yet. A non-null pendingImage
	 * makes submitAchieve upload before saving.
	 */
	private String uploadedImage;
	private String pendingImage;

	/**
	 * Term names shown by the term pickers. It stays null until cached terms load or the
	 * SchoolTerms reply arrives, and the pickers do nothing while it is empty.
	 */
	private String[] termOptions;

	/**
	 * Prize names from the ActivityOption reply, cached so later taps on the awards field open the
	 * list without another request.
	 */
	private JSONArray prizeOptions;

	/**
	 * Set only in removePicture: achieveModified when originalAchieve is non-null, detailModified
	 * otherwise.
	 */
	private boolean achieveModified = false;
	private boolean detailModified = false;
	private JSONObject draftData;
	private boolean detailExpanded = false;
	private JSONObject originalAchieve;
	private JSONObject savedAchieve;

	/**
	 * Resets the photo state that ImageUtils keeps in static fields and on the application object,
	 * so a new picking session starts empty. Each non-empty list is cleared and then replaced,
	 * which leaves any earlier holder of the old reference with an empty list. lastRotation
	 * returns to 0, meaning loadSelectedPhotos will decode from the first path again, and
	 * maxSelection returns to 9.
	 */
	private void clearPhotoAlbum() {
		if (ImageUtils.selectedPaths.size() != 0) {
			ImageUtils.selectedPaths.clear();
			ImageUtils.selectedPaths = new ArrayList<String>();
		}

		if (ImageUtils.bitmaps.size() != 0) {
			ImageUtils.bitmaps.clear();
			ImageUtils.bitmaps = new ArrayList<Bitmap>();
		}

		if (ImageUtils.encodedThumbs.size() != 0) {
			ImageUtils.encodedThumbs.clear();
			ImageUtils.encodedThumbs = new ArrayList<String>();
		}

		((CalberioApp) getApplication()).pendingRestart = false;
		((CalberioApp) getApplication()).badgeCount = 0;
		ImageUtils.lastRotation = 0;
		ImageUtils.maxSelection = 9;

		FileUtils.clearCache();
	}

	/**
	 * Builds the label for a picked year and month. In a Chinese locale it appends the localized
	 * year and month suffixes, e.g. 2024 + suffix + 9 + suffix. Otherwise it joins "2024-9" and
	 * converts it from the pattern yyyy-MM to MMM yyyy.
	 */
	private String formatYearMonth(int year, int month) {
		if (UserSession.isChineseLocale(this)) {
			return year + getString(R.string.edit_arc_y) + month + getString(R.string.edit_arc_m);
		} else {
			return AndroidUtils.convertDateFormat(year + "-" + month, "yyyy-MM", "MMM yyyy");
		}
	}

	/**
	 * Binds the horizontal trophy strip to prizeIcons. The count is 0 while prizeIcons is null,
	 * and a tap stores the index and redraws so only that cell is marked selected.
	 */
	private void setupTrophyList() {
		HorizontalListView horizontalListView = (HorizontalListView) findViewById(R.id.horizontalListView);
		trophyAdapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				return prizeIcons == null ? 0 : prizeIcons.length();
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = View.inflate(EditUserInfoActivity.this, R.layout.listcell_trophy_new, null);

				// optJSONObject returns null for a non-object entry, so the image is cleared; this
				// stops a recycled cell from showing a previous icon.
				JSONObject itemObj = prizeIcons.optJSONObject(position);

				if (itemObj != null) {
					ImageLoaderHelper.displayByType(itemObj.optString("icon"),
							((ImageView) convertView.findViewById(R.id.item_img)), 1);
				} else {
					((ImageView) convertView.findViewById(R.id.item_img)).setImageResource(0);
				}

				// The selected state drives the image's state-based drawable. Both branches set it
				// because convertView may be recycled from a cell that was selected.
				if (selectedIndex == position) {
					((ImageView) convertView.findViewById(R.id.item_img)).setSelected(true);
				} else {
					((ImageView) convertView.findViewById(R.id.item_img)).setSelected(false);
				}

				return convertView;
			}

		};

		horizontalListView.setAdapter(trophyAdapter);

		horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				selectedIndex = i;
				trophyAdapter.notifyDataSetChanged();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private void removePicture(int position) {
		if (pictureItems == null)
			pictureItems = new ArrayList<Object>();

		Object obj = pictureItems.get(position);
		if (obj instanceof ArrayList) {
			ImageUtils.bitmaps.remove(((ArrayList<Object>) obj).get(0));
			ImageUtils.selectedPaths.remove(((ArrayList<Object>) obj).get(1));
		}

		pictureItems.remove(obj);

		try {

			// encodedThumbs is removed by index on the assumption that it is aligned with
			// pictureItems. An index error is swallowed so the grid still redraws.
			if (ImageUtils.encodedThumbs != null && ImageUtils.encodedThumbs.size() > 0)
				ImageUtils.encodedThumbs.remove(position);

		} catch (Exception e) {
		}

		// Moves the decode cursor to the current path count, so the next loadSelectedPhotos call
		// starts after the remaining paths and does not decode them again.
		ImageUtils.lastRotation = ImageUtils.selectedPaths.size();

		if (originalAchieve != null) {
			achieveModified = true;
		} else {
			detailModified = true;
		}

		renderPictureGrid();
	}

	/**
	 * Rebuilds the photo row from pictureItems. It adds a trailing "add" cell while the count is
	 * below ImageUtils.maxSelection; for example, 3 photos with a limit of 10 gives 4 cells, the
	 * last opening showMultiPhotoPicker. It ends by removing the loading dialog that
	 * loadSelectedPhotos shows while decoding.
	 */
	private void renderPictureGrid() {

		if (pictureContainer == null)
			pictureContainer = (LinearLayout) findViewById(R.id.group_picture);
		if (pictureItems == null)
			pictureItems = new ArrayList<Object>();

		pictureContainer.removeAllViews();
		// Four cells share the screen width minus 50dp of padding. If 50dp is 150px on a
		// 1080px-wide display, each cell is (1080 - 150) / 4 = 232px square.
		int cellSize = (getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dipToPx(this, 50)) / 4;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellSize, cellSize);
		lp.topMargin = DensityUtils.dipToPx(this, 8);
		lp.bottomMargin = DensityUtils.dipToPx(this, 8);
		lp.rightMargin = DensityUtils.dipToPx(this, 5);

		int count = 0;
		boolean needAddButton = true;
		// At or above the limit every cell is a photo and no add cell is drawn.
		if (pictureItems.size() >= ImageUtils.maxSelection) {
			count = pictureItems.size();
			needAddButton = false;
		} else {
			count = pictureItems.size() + 1;
		}

		for (int x = 0; x < count; x++) {

			View itemView;

			if (needAddButton && x == count - 1) {
				itemView = LayoutInflater.from(this).inflate(R.layout.addnew_picadd_view, null);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showMultiPhotoPicker();
					}
				});

			} else {
				itemView = LayoutInflater.from(this).inflate(R.layout.photoalbum_cell, null);

				if (pictureItems.get(x) instanceof ArrayList<?>) {
					((ImageView) itemView.findViewById(R.id.imageView))
							.setImageBitmap((Bitmap) ((ArrayList<Object>) pictureItems.get(x)).get(0));
				} else if (pictureItems.get(x) instanceof String) {
					ImageLoaderHelper.displayByType((String) pictureItems.get(x),
							((ImageView) itemView.findViewById(R.id.imageView)), 0);
				}

				// Copied into a final local so the click listeners below keep this cell's index.
				// They use it only after the next full rebuild reassigns indexes.
				final int position = x;
				itemView.findViewById(R.id.group_ico).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Positions covered by deletedPictures are removed from that list and from
						// pictureItems only. Other positions go through removePicture, which also
						// updates the static ImageUtils lists and the modified flags.
						if (deletedPictures != null && deletedPictures.size() > 0 && position < deletedPictures.size()) {
							deletedPictures.remove(position);

							if (pictureItems == null)
								pictureItems = new ArrayList<Object>();

							Object pathObj = pictureItems.get(position);
							pictureItems.remove(pathObj);

							renderPictureGrid();
						} else {
							removePicture(position);
						}
					}
				});

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup receives the whole list and the tapped index, so it can page
						// through both remote URLs and local bitmaps.
						PhotoViewPopup popupView = new PhotoViewPopup(EditUserInfoActivity.this, position);
						popupView.setImageList(pictureItems);
						popupView.show(v);
					}
				});
			}

			pictureContainer.addView(itemView, lp);

			pictureContainer.postInvalidate();
		}

		removeDialog(DIALOG_LOADING_FINISH);

	}

	/**
	 * Two-phase upload helper. Called with a bitmap while pendingImage is null, it only encodes
	 * the bitmap (JPEG at quality 100, then Base64, then URL-encoding) into pendingImage and sends
	 * nothing. Called again while pendingImage is set, as submitAchieve does with null, it uploads
	 * that payload and ignores the argument.
	 */
	private void uploadBitmap(Bitmap bitMap) {

		if (pendingImage != null) {
			showLoadingDialog(DIALOG_LOADING_FINISH);
			// Upload name is the current epoch milliseconds plus ".jpg", e.g. 1700000000000.jpg.
			// The Uploadfile reply is handled in onTaskResult.
			String fileName = new Date().getTime() + ".jpg";

			UserSession.getInstance(this).executeTask(UserSession.buildUploadFileParams(pendingImage, fileName), this);

		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			try {
				showLoadingDialog(DIALOG_LOADING);
				// An encoding failure is swallowed and leaves pendingImage null, so the next save
				// uses awardImage instead of the crop.
				pendingImage = AndroidUtils.urlEncode(Base64.encodeToString(imageBytes, Base64.DEFAULT));

			} catch (Exception e) {

			}
			removeDialog(DIALOG_LOADING);

		}

	}

	/**
	 * Fills the achievement form from a saved record. The top-level "name" goes to the name field,
	 * and the other values come from the nested "ext_json" string. When that string does not
	 * parse, only the name is filled and the ext fields keep their previous values.
	 */
	private void fillAchieveForm(JSONObject data) {

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(data.optString("ext_json"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		((EditText) findViewById(R.id.edit_achieve_name)).setText(data.optString("name"));

		if (jsonObj != null) {

			// The stored image becomes the current award image, so saving without a new pick
			// resends it.
			awardImage = jsonObj.optString("image");
			((EditText) findViewById(R.id.edit_type_name)).setText(jsonObj.optString("item"));
			((EditText) findViewById(R.id.etext_awards)).setText(jsonObj.optString("awards"));

			try {
				// If "sdate" does not parse, the exception skips the "edate" parse in the same
				// block; the separate block below parses "edate" on its own.
				startYear = Integer.parseInt(jsonObj.optString("sdate"));
				endYear = Integer.parseInt(jsonObj.optString("edate"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				endYear = Integer.parseInt(jsonObj.optString("edate"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			((TextView) findViewById(R.id.text_year)).setText(startYear + "-" + endYear);
			achieveTerm = jsonObj.optString("term");
			((TextView) findViewById(R.id.text_term)).setText(achieveTerm);
			((TextView) findViewById(R.id.text_school)).setText(jsonObj.optString("type"));
			((EditText) findViewById(R.id.edit_org)).setText(jsonObj.optString("org"));
			((EditText) findViewById(R.id.etext_address)).setText(jsonObj.optString("loc"));

			// holdtime is stored as year, localized year marker, month, localized month marker.
			// The month is read from one character after the year marker up to the month marker,
			// which assumes a one-character year marker. For example, with the year marker at
			// index 4 and the month marker at index 6, the year is substring(0, 4) and the month
			// is substring(5, 6).
			String holdtime = jsonObj.optString("holdtime");

			if (!holdtime.equalsIgnoreCase("")) {
				int index_y = holdtime.indexOf(getString(R.string.year_CN));
				int index_m = holdtime.indexOf(getString(R.string.month_CN));
				try {
					extStartYear = Integer.parseInt(holdtime.substring(0, index_y));
					extStartMonth = Integer.parseInt(holdtime.substring(index_y + 1, index_m));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String pubtime = jsonObj.optString("pubtime");
			if (!pubtime.equalsIgnoreCase("")) {
				int index_y = pubtime.indexOf(getString(R.string.year_CN));
				int index_m = pubtime.indexOf(getString(R.string.month_CN));

				try {
					extEndYear = Integer.parseInt(pubtime.substring(0, index_y));
					extEndMonth = Integer.parseInt(pubtime.substring(index_y + 1, index_m));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// A Chinese locale shows the stored strings as they are. Other locales rebuild
			// "year-month" from the parsed ints and convert it, skipping any field whose year
			// stayed 0.
			if (UserSession.isChineseLocale(EditUserInfoActivity.this)) {
				((TextView) findViewById(R.id.begin_time)).setText(holdtime);
				((TextView) findViewById(R.id.end_time)).setText(pubtime);
			} else {
				if (extStartYear != 0) {
					((TextView) findViewById(R.id.begin_time)).setText(AndroidUtils.convertDateFormat(
							extStartYear + "-" + extStartMonth, "yyyy-M", "MMM yyyy"));
				}

				if (extEndYear != 0) {
					((TextView) findViewById(R.id.end_time)).setText(AndroidUtils.convertDateFormat(
							extEndYear + "-" + extEndMonth, "yyyy-M", "MMM yyyy"));
				}

			}

		}

	}

	/**
	 * Fills the organisation form from a saved record: name at top level, and role, type index,
	 * years, term, org and the two ext dates inside "ext_json". The ext dates use the same
	 * year/month marker format that onRightTextClick writes.
	 */
	private void fillOrgForm(JSONObject data) {

		if (data != null) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(data.optString("ext_json"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			((EditText) findViewById(R.id.edit_school_name)).setText(data.optString("name"));

			if (jsonObj != null) {
				((EditText) findViewById(R.id.edit_type_name)).setText(jsonObj.optString("role"));
				String[] arr = getResources().getStringArray(R.array.edit_org_type);
				try {
					startYear = Integer.parseInt(jsonObj.optString("sdate"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					endYear = Integer.parseInt(jsonObj.optString("edate"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					// "type" is stored as an index into edit_org_type. The label is shown, then
					// orgType is reset to the raw index string, so a later save sends the same
					// index form that the in_out_layout picker writes. A bad index leaves orgType
					// null, and the save stops at the type check.
					orgType = arr[Integer.parseInt(jsonObj.optString("type"))];
				} catch (Exception e1) {
				}

				((TextView) findViewById(R.id.type)).setText(orgType);
				if (orgType != null)
					orgType = jsonObj.optString("type");
				((TextView) findViewById(R.id.year)).setText(startYear + "-" + endYear);
				orgTerm = jsonObj.optString("term");
				((TextView) findViewById(R.id.term)).setText(orgTerm);
				((EditText) findViewById(R.id.edit_org)).setText(jsonObj.optString("org"));
				String sdate_ext = jsonObj.optString("sdate_ext");

				if (!sdate_ext.equalsIgnoreCase("")) {
					int index_y = sdate_ext.indexOf(getString(R.string.year_CN));
					int index_m = sdate_ext.indexOf(getString(R.string.month_CN));
					try {
						extStartYear = Integer.parseInt(sdate_ext.substring(0, index_y));
						extStartMonth = Integer.parseInt(sdate_ext.substring(index_y + 1, index_m));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				String edate_ext = jsonObj.optString("edate_ext");
				if (!edate_ext.equalsIgnoreCase("")) {
					int index_y = edate_ext.indexOf(getString(R.string.year_CN));
					int index_m = edate_ext.indexOf(getString(R.string.month_CN));

					try {
						extEndYear = Integer.parseInt(edate_ext.substring(0, index_y));
						extEndMonth = Integer.parseInt(edate_ext.substring(index_y + 1, index_m));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Unlike fillAchieveForm, the non-Chinese branch converts even when an ext year is
				// 0.
				if (UserSession.isChineseLocale(EditUserInfoActivity.this)) {
					((TextView) findViewById(R.id.begin_time)).setText(sdate_ext);
					((TextView) findViewById(R.id.end_time)).setText(edate_ext);
				} else {
					((TextView) findViewById(R.id.begin_time)).setText(AndroidUtils.convertDateFormat(extStartYear + "-"
							+ extStartMonth, "yyyy-M", "MMM yyyy"));

					((TextView) findViewById(R.id.end_time)).setText(AndroidUtils.convertDateFormat(extEndYear + "-"
							+ extEndMonth, "yyyy-M", "MMM yyyy"));
				}

			}

		}

	}

	/**
	 * Fills the school form. The stored "type" is a label from the Chinese type array; its index
	 * picks the label to show, Chinese or English. The top-level "value" holds the date range as
	 * text, and start and end year and month are parsed from it.
	 */
	private void fillSchoolForm(JSONObject data) {

		if (data != null) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(data.optString("ext_json"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			((EditText) findViewById(R.id.edit_school_name)).setText(data.optString("name"));

			if (jsonObj != null) {

				((EditText) findViewById(R.id.edit_remark)).setText(jsonObj.optString("remark"));

				String[] arr = getResources().getStringArray(R.array.edit_arc_type_arr_cn);

				String stype = "";

				for (int x = 0; x < arr.length; x++) {
					if (arr[x].equalsIgnoreCase(jsonObj.optString("type"))) {

						String[] arr2;
						if (UserSession.isChineseLocale(this)) {
							arr2 = arr;
						} else {
							arr2 = getResources().getStringArray(R.array.edit_arc_type_arr_en);
						}

						stype = arr2[x];
						break;
					}
				}

				((TextView) findViewById(R.id.edit_type_name)).setText(stype);

				// The range separator is "~" when present, otherwise "-". Spaces are removed
				// first, so "2015<Y>9<M> ~ 2018<Y>7<M>" splits into two parts. Here <Y> and <M>
				// are the localized year and month markers.
				String split = "-";
				if (data.optString("value").contains("~")) {
					split = "~";
				}

				String[] value = data.optString("value").replaceAll(" ", "").split(split);

				try {
					if (UserSession.isChineseLocale(this)) {
						((TextView) findViewById(R.id.time_begin)).setText(value[0]);
					} else {
						((TextView) findViewById(R.id.time_begin)).setText(AndroidUtils.convertDateFormat(value[0], "yyyy"
								+ getString(R.string.year_CN) + "M", "MMM yyyy"));
					}

					// The year is the first four characters and the month lies between the two
					// markers. Failures are swallowed, so a record without an end part, such as
					// one saved with status "2", leaves the end fields at their previous values.
					startYear = Integer.parseInt(value[0].substring(0, 4).trim());
					startMonth = Integer.parseInt(value[0].substring(value[0].indexOf(getString(R.string.year_CN)) + 1,
							value[0].indexOf(getString(R.string.month_CN))).trim());
				} catch (Exception e) {
				}

				try {

					((TextView) findViewById(R.id.time_end)).setText(value[1]);

					if (UserSession.isChineseLocale(this)) {
						((TextView) findViewById(R.id.time_end)).setText(value[1]);
					} else {
						((TextView) findViewById(R.id.time_end)).setText(AndroidUtils.convertDateFormat(value[1], "yyyy"
								+ getString(R.string.year_CN) + "M", "MMM yyyy"));
					}

					endYear = Integer.parseInt(value[1].substring(0, 4).trim());
					endMonth = Integer.parseInt(value[1].substring(value[1].indexOf(getString(R.string.year_CN)) + 1,
							value[1].indexOf(getString(R.string.month_CN))).trim());
				} catch (Exception e) {
				}

			}

		}

	}

	/**
	 * Shows the status checkbox for statusChecked and colours the join-time texts. Callers pass
	 * !statusChecked, so an unchecked status gives dark, active date texts and a checked status
	 * greys all four out.
	 */
	private void applyStatusStyle(boolean hasInput) {
		int resid;

		if (statusChecked) {
			resid = R.drawable.form_check_on_blue;
		} else {
			resid = R.drawable.form_check_off;
		}

		findViewById(R.id.school_status_check).setBackgroundResource(resid);

		if (hasInput) {
			((TextView) findViewById(R.id.hint_join_time)).setTextColor(Color.parseColor("#646464"));
			((TextView) findViewById(R.id.time_begin)).setTextColor(Color.parseColor("#282828"));
			((TextView) findViewById(R.id.time_to)).setTextColor(Color.parseColor("#646464"));
			((TextView) findViewById(R.id.time_end)).setTextColor(Color.parseColor("#282828"));
		} else {
			((TextView) findViewById(R.id.hint_join_time)).setTextColor(Color.parseColor("#CCCCCC"));
			((TextView) findViewById(R.id.time_begin)).setTextColor(Color.parseColor("#CCCCCC"));
			((TextView) findViewById(R.id.time_to)).setTextColor(Color.parseColor("#CCCCCC"));
			((TextView) findViewById(R.id.time_end)).setTextColor(Color.parseColor("#CCCCCC"));
		}

	}

	/**
	 * Lists the prizes with a custom entry first. Prize i therefore sits at index i + 1, and a
	 * null prize object leaves a null label in its slot.
	 */
	private void showPrizeDialog() {
		final String[] list = new String[(prizeOptions == null ? 0 : prizeOptions.length()) + 1];
		list[0] = getString(R.string.edit_arc_custom);

		if (prizeOptions != null && prizeOptions.length() > 0) {
			for (int x = 0; x < prizeOptions.length(); x++) {
				JSONObject dataInfo = prizeOptions.optJSONObject(x);
				if (dataInfo != null) {
					list[x + 1] = dataInfo.optString("name");
				}
			}
		}

		AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(true).setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {

				EditText msgText = (EditText) findViewById(R.id.etext_awards);

				// The first entry lets the user type a custom award
				if (index == 0) {
					// Turns the awards field into free text input: its click listener is removed
					// so taps no longer reopen this list, it takes focus, the soft keyboard is
					// toggled and the old value is cleared.
					msgText.setInputType(InputType.TYPE_CLASS_TEXT);
					msgText.setClickable(false);
					msgText.setOnClickListener(null);
					msgText.requestFocus();
					msgText.requestFocusFromTouch();

					InputMethodManager imm = (InputMethodManager) msgText.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					msgText.setText("");
				} else {
					msgText.setText(list[index]);
				}

			}
		}).create();
		dialog.show();
	}

	/**
	 * Asks before deleting. The delete request is sent from the dialog's CancelListener callback,
	 * and only for the organisation, school and achievement types. It reads the id from editData,
	 * which is non-null whenever the delete control is visible.
	 */
	private void showDeleteConfirm() {
		CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(this, null, getString(R.string.confirm),
				getString(R.string.cancel), getString(R.string.edit_arc_del_confirm));
		customerMsgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
			@Override
			public void onClick() {
				switch (editType) {

				case EDIT_TYPE_ORG:
				case EDIT_TYPE_SCHOOL:
				case EDIT_TYPE_ACHIEVE:
					showLoadingDialog(DIALOG_LOADING);
					UserSession.getInstance(EditUserInfoActivity.this).executeTask(
							UserSession.experienceDelParams(editData.optString("id")), EditUserInfoActivity.this);
					break;

				}

			}
		});

		customerMsgDialog.showCentered();
	}

	/**
	 * Single-image picker for the award picture. Each selection clears the album state and sets
	 * maxSelection to 1. Camera (1001) and album (1002) results both lead to startCrop in
	 * onActivityResult. The listener is attached only when this method creates pictureDialog.
	 */
	private void showPhotoPicker() {
		if (pictureDialog == null) {
			pictureDialog = new PictureDialog(this);
			pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
				@Override
				public void onItemSelected(int itemId) {
					clearPhotoAlbum();
					ImageUtils.maxSelection = 1;

					switch (itemId) {

					case R.id.dialog_item1: {
						File f = FileHelper.createCameraImageFile(EditUserInfoActivity.this);
						cameraPath = f.getAbsolutePath();
						Intent intent = new Intent(EditUserInfoActivity.this, Camera.class);
						intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
						intent.putExtra("extra_output_file", cameraPath);
						startActivityForResult(intent, 1001);

					}
						break;
					case R.id.dialog_item2: {

						Intent intent = new Intent(EditUserInfoActivity.this, PhotoAlbumActivity.class);
						startActivityForResult(intent, 1002);

					}
						break;
					case R.id.dialog_item3: {
						pictureDialog.dismiss();
					}
						break;

					}
				}
			});
		}

		pictureDialog.show();
	}

	/**
	 * Multi-image picker for the photo grid, which raises the limit to 10. It refuses with a toast
	 * once pictureItems already holds 10. Camera results arrive as 10027 and album results as
	 * 10028, and both decode through loadSelectedPhotos. The listener is attached only when this
	 * method creates pictureDialog.
	 */
	private void showMultiPhotoPicker() {
		if (pictureDialog == null) {
			pictureDialog = new PictureDialog(this);
			pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
				@Override
				public void onItemSelected(int itemId) {

					ImageUtils.maxSelection = 10;

					if (pictureItems == null)
						pictureItems = new ArrayList<Object>();

					if (pictureItems.size() == ImageUtils.maxSelection) {
						Toast.makeText(
								EditUserInfoActivity.this,
								String.format(getResources().getString(R.string.photoalbum_most_pic),
										ImageUtils.maxSelection + ""), Toast.LENGTH_SHORT).show();
						return;
					}

					switch (itemId) {

					case R.id.dialog_item1: {

						File f = FileHelper.createCameraImageFile(EditUserInfoActivity.this);
						cameraPath = f.getAbsolutePath();
						Intent intent = new Intent(EditUserInfoActivity.this, Camera.class);
						intent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
						intent.putExtra("extra_output_file", cameraPath);
						startActivityForResult(intent, 10027);

					}
						break;
					case R.id.dialog_item2: {

						((CalberioApp) getApplication()).pendingRestart = true;
						((CalberioApp) getApplication()).badgeCount = pictureItems.size();
						Intent intent = new Intent(EditUserInfoActivity.this, PhotoAlbumActivity.class);
						startActivityForResult(intent, 10028);

					}
						break;
					case R.id.dialog_item3: {
						pictureDialog.dismiss();
					}
						break;

					}

				}
			});
		}

		pictureDialog.show();
	}

	/**
	 * Bottom sheet with a grid of preset prize icons. It is built once and then reused. A tap on
	 * the sheet's root view opens the photo picker for a custom image instead.
	 */
	private void showPrizeSelectDialog() {
		if (prizeDialog == null) {
			View dialogView = View.inflate(this, R.layout.dialog_prize_select, null);
			dialogView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPhotoPicker();
					prizeDialog.dismiss();
				}
			});

			GridView gridView = (GridView) dialogView.findViewById(R.id.gridView);

			gridView.setSelector(R.drawable.click_bg);
			gridView.setNumColumns(gridColumns);

			gridAdapter = new BaseListAdapter() {

				@Override
				public int getCount() {
					return prizeIcons == null ? 0 : prizeIcons.length();
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null)
						convertView = View.inflate(EditUserInfoActivity.this, R.layout.listcell_trophy, null);

					convertView.findViewById(R.id.select_bg).setVisibility(View.INVISIBLE);
					JSONObject itemObj = prizeIcons.optJSONObject(position);

					if (itemObj != null) {
						ImageLoaderHelper.displayByType(itemObj.optString("icon"),
								((ImageView) convertView.findViewById(R.id.image)), 1);

						// Highlights the cell whose "code" matches prizeCode, ignoring case.
						// select_bg is reset to invisible first because cells are recycled.
						if (itemObj.optString("code").equalsIgnoreCase(prizeCode)) {
							convertView.findViewById(R.id.select_bg).setVisibility(View.VISIBLE);
						}
					} else {
						((ImageView) convertView.findViewById(R.id.image)).setImageResource(0);
						((ImageView) convertView.findViewById(R.id.select_bg)).setVisibility(View.INVISIBLE);
					}

					return convertView;
				}
			};

			gridView.setAdapter(gridAdapter);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					if (prizeIcons != null && prizeIcons.length() > 0) {
						JSONObject jsonObj = prizeIcons.optJSONObject(position);
						if (jsonObj != null) {
							// Choosing a preset icon replaces awardImage and drops any pending
							// crop, so submitAchieve saves the preset icon instead of uploading
							// the crop.
							prizeCode = jsonObj.optString("code");
							awardImage = jsonObj.optString("icon");
							gridAdapter.notifyDataSetChanged();
							pendingImage = null;
						}
					}

					prizeDialog.dismiss();

				}
			});

			prizeDialog = new CustomBottomDialog(this, dialogView);

		}
		prizeDialog.show();

	}

	/**
	 * Validates and sends an achievement. Checks run in order (name, item, awards, year, term,
	 * image), and the first failure shows a toast and stops. When a crop is waiting, only the
	 * upload runs; its reply in onTaskResult clears pendingImage, and the user confirms again
	 * before this method sends the record.
	 */
	private void submitAchieve() {
		JSONObject params = new JSONObject();
		// A null id sends the record as new; a saved record's id sends it as an update.
		String eid = editData != null ? editData.optString("id") : null;
		String userId = UserSession.getInstance(this).getCurrentUser().optString("userid");
		int type = getIntent().getIntExtra("type", 0);

		String name = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
		if (name.equalsIgnoreCase("")) {
			Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_pname_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		String item = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();
		if (item.equalsIgnoreCase("")) {
			Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_apname_tip), Toast.LENGTH_SHORT).show();
			return;
		}

		String awards = ((TextView) findViewById(R.id.etext_awards)).getText().toString();
		if (awards.equalsIgnoreCase("")) {
			Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_aname_tip), Toast.LENGTH_SHORT).show();
			return;
		}

		if (startYear == 0) {
			Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_year_tip), Toast.LENGTH_SHORT).show();
			return;
		}

		if (achieveTerm == null || achieveTerm.equalsIgnoreCase("")) {
			Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_term_tip), Toast.LENGTH_SHORT).show();
			return;
		}

		if (awardImage == null || awardImage.equalsIgnoreCase("")) {
			Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_awardimage_tip), Toast.LENGTH_SHORT).show();
			return;
		}

		// A cropped picture still waiting to be uploaded is sent first
		if (pendingImage != null) {
			uploadBitmap(null);
			return;
		}

		String org = ((EditText) findViewById(R.id.edit_org)).getText().toString().trim();

		String addr = ((EditText) findViewById(R.id.etext_address)).getText().toString().trim();
		String type_name = ((TextView) findViewById(R.id.text_school)).getText().toString().trim();
		String sdate = startYear + "";
		String edate = endYear + "";
		String holdtime = "";
		String pubtime = "";

		try {
			params.put("item", item);
			params.put("awards", awards);
			params.put("type", type_name);
			params.put("term", achieveTerm);
			params.put("loc", addr);

			// The uploaded URL takes precedence over the preset icon URL.
			if (uploadedImage != null) {
				params.put("image", uploadedImage);
			} else {
				params.put("image", awardImage);
			}

			if (!org.equalsIgnoreCase("")) {
				params.put("org", org);
			}

			// The ext dates are sent only when their year was set, using year, year marker, month,
			// month marker, the same format fillAchieveForm parses.
			if (extStartYear != 0) {
				holdtime = extStartYear + getString(R.string.year_CN) + extStartMonth + getString(R.string.month_CN);
				params.put("holdtime", holdtime);
			}

			if (extEndYear != 0) {
				pubtime = extEndYear + getString(R.string.year_CN) + extEndMonth + getString(R.string.month_CN);
				params.put("pubtime", pubtime);
			}

			// Kept so that a later delete reply can return the last submitted ext data as
			// "achieveJson".
			savedAchieve = params;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The extra is read only when present. The flag is passed to the request builder and also
		// decides how onTaskResult returns.
		boolean fromDiary = getIntent().hasExtra("fromDiary") ? getIntent().getBooleanExtra("fromDiary", false) : false;

		showLoadingDialog(DIALOG_LOADING);

		UserSession.getInstance(this).executeTask(
				UserSession.buildExperienceParams(fromDiary, eid, userId, type, name, sdate, edate, params), this);

	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);

		removeDialog(DIALOG_LOADING);
		removeDialog(DIALOG_LOADING_FINISH);

		if (result == null)
			return;
		else if (result instanceof Error) {
			showMsgDialog(((Error) result).getMessage(), null, null);
			return;
		}

		JSONObject jsonObj = null;

		if (result instanceof JSONObject)
			jsonObj = (JSONObject) result;

		switch (taskType) {
			case TaskType_SchoolTerms:
				// Rebuilds termOptions from the cached list in AppPrefsCache rather than from
				// result, the same way initView reads it.
				JSONArray arr = new AppPrefsCache().getSchoolTerms(this);

				if (arr != null && arr.length() > 0) {
					this.termOptions = new String[arr.length()];
					for (int x = 0; x < arr.length(); x++) {
						JSONObject termItem = arr.optJSONObject(x);

						if (termItem != null) {
							termOptions[x] = termItem.optString("name");
						}

					}
				}

				break;

			case TaskType_ExperienceAdd:
				if (jsonObj != null) {

					final String json = jsonObj.toString();

					// When opened from the diary, the saved record goes back at once as
					// "achieveJson", with no toast and no delay.
					if (getIntent().getBooleanExtra("fromDiary", false)) {
						Intent intent = new Intent();
						intent.putExtra("achieveJson", json);
						setResult(RESULT_OK, intent);
						finish();
						break;
					}

					if (editData != null) {
						Toast.makeText(this, getString(R.string.edit_arc_update_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, getString(R.string.edit_arc_submit_success), Toast.LENGTH_SHORT).show();
					}

					// The 500ms delay lets the toast appear before the activity finishes. The
					// result carries the saved JSON and the original "type" extra.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent selIntent = new Intent();
							selIntent.putExtra("data", json);
							selIntent.putExtra("type", getIntent().getIntExtra("type", 0));
							setResult(RESULT_OK, selIntent);
							finish();
						}
					}, 500);

				}

				break;
			case TaskType_ExperienceDel: {
				Toast.makeText(this, getString(R.string.edit_arc_del_success), Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent selIntent = new Intent();
						// The result tells the caller which id was deleted, plus the last
						// submitted achievement data if this screen saved one.
						selIntent.putExtra("delId", editData.optString("id"));

						if (savedAchieve != null) { selIntent.putExtra("achieveJson",
								savedAchieve.toString()); }

						setResult(RESULT_OK, selIntent);
						finish();
					}
				}, 500);
			}
				break;
			case TaskType_Uploadfile: {
				if (jsonObj != null) {
					pendingImage = null;
					uploadedImage = jsonObj.optString("src");
					// Re-runs the save for the current type. For an achievement this shows the
					// confirm popup again, and confirming reaches submitAchieve with pendingImage
					// now null, so the record is sent with uploadedImage.
					onRightTextClick(null);
				}
			}
				break;
			case TaskType_ActivityOption: {
				if (jsonObj != null) {
					// Options are cached here, so later taps on the awards field skip the request.
					prizeOptions = jsonObj.optJSONArray("prizes");
					showPrizeDialog();
				}

			}
				break;
			default:
				break;
		}

	}

	/**
	 * Click handler for the achievement layout's views. It handles the ext begin/end pickers,
	 * delete, term and school-year lists, the prize name list and the in/out type list.
	 */
	public void onAchieveClick(final View view) {
		Calendar now = Calendar.getInstance();

		switch (view.getId()) {

			case R.id.end_time: {

				// The year and month listeners each update one field and re-render the label from
				// both current values, so a year change keeps the chosen month.
				final WheelPickerDialog yearPicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_YEAR_MONTH_CHANGE);

				final TextView beginText = (TextView) findViewById(R.id.begin_time);
				final TextView endText = (TextView) findViewById(R.id.end_time);

				yearPicker.setYearListener(new WheelPickerDialog.YearChangeListener() {
					@Override
					public void onYearChanged(int year) {
						extEndYear = year;
						((TextView) view).setText(formatYearMonth(extEndYear, extEndMonth));
					}

				});
				yearPicker.setMonthListener(new WheelPickerDialog.MonthChangeListener() {
					@Override
					public void onMonthChanged(int month) {
						extEndMonth = month;
						((TextView) view).setText(formatYearMonth(extEndYear, extEndMonth));
					}
				});

				// With no end year set, both ext dates default to September of this year and July
				// of next year; in 2024 that is 2024/9 to 2025/7. Both labels are updated before
				// the picker opens.
				if (extEndYear == 0) {

					extStartYear = now.get(Calendar.YEAR);
					extEndYear = now.get(Calendar.YEAR) + 1;
					extStartMonth = 9;
					extEndMonth = 7;

					beginText.setText(formatYearMonth(extStartYear, 9));
					endText.setText(formatYearMonth(extEndYear, 7));

					// The end picker gets the end date first with false; the begin picker below
					// gets the start date first with true.
					yearPicker.showDateRange(extEndYear, extEndMonth, extStartYear, extStartMonth, false);

				} else {

					yearPicker.showDateRange(extEndYear, extEndMonth, extStartYear, extStartMonth, false);

				}
			}
				break;

			case R.id.begin_time:
				final WheelPickerDialog yearPicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_YEAR_MONTH_CHANGE);

				final TextView beginText = (TextView) findViewById(R.id.begin_time);
				final TextView endText = (TextView) findViewById(R.id.end_time);

				yearPicker.setYearListener(new WheelPickerDialog.YearChangeListener() {
					@Override
					public void onYearChanged(int year) {
						extStartYear = year;

						((TextView) view).setText(formatYearMonth(extStartYear, extStartMonth));
					}
				});

				yearPicker.setMonthListener(new WheelPickerDialog.MonthChangeListener() {
					@Override
					public void onMonthChanged(int month) {
						extStartMonth = month;
						((TextView) view).setText(formatYearMonth(extStartYear, extStartMonth));
					}
				});

				if (extStartYear == 0) {
					extStartYear = now.get(Calendar.YEAR);
					extEndYear = now.get(Calendar.YEAR) + 1;
					extStartMonth = 9;
					extEndMonth = 7;

					beginText.setText(formatYearMonth(extStartYear, 9));
					endText.setText(formatYearMonth(extEndYear, 7));
					yearPicker.showDateRange(extStartYear, extStartMonth, extEndYear, extEndMonth, true);

				} else {
					yearPicker.showDateRange(extStartYear, extStartMonth, extEndYear, extEndMonth, true);
				}

				break;

			case R.id.del_pro:
				showDeleteConfirm();
				break;
			case R.id.term_layout: {

				// Does nothing until term names are available from the cache or the SchoolTerms
				// reply.
				if (termOptions == null || termOptions.length <= 0)
					return;

				new AlertDialog.Builder(this).setItems(termOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						((TextView) findViewById(R.id.text_term)).setText(termOptions[index]);
						achieveTerm = termOptions[index];
					}
				}).create().show();

			}
				break;
			case R.id.year_layout: {

				JSONObject config = UserSession.getInstance(this).getConfig();
				final JSONArray yearArr = config.optJSONArray("years");

				if (yearArr == null || yearArr.length() <= 0)
					return;

				// Each config year becomes a "start_year-end_year" label, e.g. "2023-2024". A
				// non-object entry leaves a null label, and picking it is caught by the try below.
				final String[] termArr = new String[yearArr.length()];

				for (int x = 0; x < yearArr.length(); x++) {
					JSONObject jsonItem = yearArr.optJSONObject(x);

					if (jsonItem != null) {
						termArr[x] = jsonItem.optString("start_year") + "-" + jsonItem.optString("end_year");
					}

				}

				new AlertDialog.Builder(this).setItems(termArr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						try {
							yearId = yearArr.optJSONObject(index).optString("id");
							// Splitting the label on "-" recovers the ints: "2023-2024" gives
							// startYear 2023 and endYear 2024.
							String[] years = termArr[index].split("-");

							startYear = Integer.parseInt(years[0]);
							endYear = Integer.parseInt(years[1]);

							((TextView) findViewById(R.id.text_year)).setText(termArr[index]);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).create().show();

			}
				break;
			case R.id.etext_awards:

				// The first tap fetches options with a loading dialog, and the ActivityOption
				// reply opens the list; later taps use the cache.
				if (prizeOptions != null) {
					showPrizeDialog();
				} else {
					showLoadingDialog(DIALOG_LOADING);
					UserSession.getInstance(this).executeTask(UserSession.activityOptionParams(), this);
				}

				break;

			case R.id.in_out_layout: {

				// Only the label is shown; submitAchieve later reads it back from text_school as
				// "type".
				final String[] list = getResources().getStringArray(R.array.edit_org_type);
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.edit_arc_in_out))
						.setItems(list, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int index) {
								((TextView) findViewById(R.id.text_school)).setText(list[index]);
							}
						}).create();
				dialog.show();

			}

				break;
		}

	}

	/**
	 * Click handler for the organisation layout. The date pickers and delete match onAchieveClick;
	 * the term, year and in/out pickers write orgTerm, startYear/endYear and orgType.
	 */
	public void onOrgClick(final View view) {
		Calendar now = Calendar.getInstance();

		switch (view.getId()) {

			case R.id.end_time: {

				final WheelPickerDialog yearPicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_YEAR_MONTH_CHANGE);

				final TextView beginText = (TextView) findViewById(R.id.begin_time);
				final TextView endText = (TextView) findViewById(R.id.end_time);

				yearPicker.setYearListener(new WheelPickerDialog.YearChangeListener() {
					@Override
					public void onYearChanged(int year) {
						extEndYear = year;
						((TextView) view).setText(formatYearMonth(extEndYear, extEndMonth));
					}

				});
				yearPicker.setMonthListener(new WheelPickerDialog.MonthChangeListener() {
					@Override
					public void onMonthChanged(int month) {
						extEndMonth = month;
						((TextView) view).setText(formatYearMonth(extEndYear, extEndMonth));
					}
				});

				if (extEndYear == 0) {

					extStartYear = now.get(Calendar.YEAR);
					extEndYear = now.get(Calendar.YEAR) + 1;
					extStartMonth = 9;
					extEndMonth = 7;

					beginText.setText(formatYearMonth(extStartYear, 9));
					endText.setText(formatYearMonth(extEndYear, 7));

					yearPicker.showDateRange(extEndYear, extEndMonth, extStartYear, extStartMonth, false);

				} else {

					yearPicker.showDateRange(extEndYear, extEndMonth, extStartYear, extStartMonth, false);

				}
			}
				break;

			case R.id.begin_time:
				final WheelPickerDialog yearPicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_YEAR_MONTH_CHANGE);

				final TextView beginText = (TextView) findViewById(R.id.begin_time);
				final TextView endText = (TextView) findViewById(R.id.end_time);

				yearPicker.setYearListener(new WheelPickerDialog.YearChangeListener() {
					@Override
					public void onYearChanged(int year) {
						extStartYear = year;

						((TextView) view).setText(formatYearMonth(extStartYear, extStartMonth));
					}
				});

				yearPicker.setMonthListener(new WheelPickerDialog.MonthChangeListener() {
					@Override
					public void onMonthChanged(int month) {
						extStartMonth = month;
						((TextView) view).setText(formatYearMonth(extStartYear, extStartMonth));
					}
				});

				if (extStartYear == 0) {
					extStartYear = now.get(Calendar.YEAR);
					extEndYear = now.get(Calendar.YEAR) + 1;
					extStartMonth = 9;
					extEndMonth = 7;

					beginText.setText(formatYearMonth(extStartYear, 9));
					endText.setText(formatYearMonth(extEndYear, 7));
					yearPicker.showDateRange(extStartYear, extStartMonth, extEndYear, extEndMonth, true);

				} else {
					yearPicker.showDateRange(extStartYear, extStartMonth, extEndYear, extEndMonth, true);
				}

				break;

			case R.id.del_pro:
				showDeleteConfirm();
				break;
			case R.id.term:
				if (termOptions == null || termOptions.length <= 0)
					return;

				new AlertDialog.Builder(this).setItems(termOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						((TextView) findViewById(R.id.term)).setText(termOptions[index]);
						orgTerm = termOptions[index];
					}
				}).create().show();
				break;
			case R.id.year_layout:

				// Range picker starting from the current startYear. Its callback sets both years
				// and shows them joined with "~".
				final WheelPickerDialog timePicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_RANGE_END);
				timePicker.setRangeEndListener(new WheelPickerDialog.RangeEndChangeListener() {
					@Override
					public void onRangeEndChanged(int start, int end) {
						startYear = start;
						endYear = end;
						((TextView) findViewById(R.id.year)).setText(startYear + "~" + endYear);
					}
				});
				timePicker.showYearList(startYear);
				break;
			case R.id.in_out_layout:

				final String[] list = getResources().getStringArray(R.array.edit_org_type);
				AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.edit_arc_in_out))
						.setItems(list, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int index) {
								((TextView) findViewById(R.id.type)).setText(list[index]);
								// Stores the index as a string, matching how fillOrgForm keeps
								// orgType and how it is sent.
								orgType = index + "";
							}
						}).create();
				dialog.show();

				break;
		}

	}

	/**
	 * Save action for all form types, also called by the upload reply. Each branch validates its
	 * form and builds the ext params, and the school and organisation branches fall through to one
	 * shared send. The achievement branch only opens a confirm popup and returns; the popup's
	 * confirm button runs submitAchieve.
	 */
	public void onRightTextClick(View view) {
		JSONObject params = new JSONObject();
		String eid = editData != null ? editData.optString("id") : null;
		String userId = UserSession.getInstance(this).getCurrentUser().optString("userid");
		int type = getIntent().getIntExtra("type", 0);
		String name = "";

		String sdate = "";
		String edate = "";

		switch (editType) {
			case EDIT_TYPE_SCHOOL: {
				name = ((EditText) findViewById(R.id.edit_school_name)).getText().toString().trim();
				if (name.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_schoolnmae_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				String stype = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();

				if (stype.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_schooltype_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// The school type is sent as its Chinese label. An English label is mapped back
				// through the same index in the Chinese array. Because the loop does not break,
				// the last English entry containing the text decides.
				if (!UserSession.isChineseLocale(this)) {
					// Save CN school type as key always

					String[] arr2 = getResources().getStringArray(R.array.edit_arc_type_arr_en);
					for (int x = 0; x < arr2.length; x++) {
						if (arr2[x].contains(stype)) {
							stype = getResources().getStringArray(R.array.edit_arc_type_arr_cn)[x];
						}
					}
				}

				String remark = ((EditText) findViewById(R.id.edit_remark)).getText().toString().trim();

				// The dates are required only while status is unchecked. A checked status sends
				// null dates below.
				if (!statusChecked && startYear == 0) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_stime_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (!statusChecked && endYear == 0) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_etime_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				// Dates use year, year marker, month, month marker, e.g. 2015 + marker + 9 +
				// marker, the format fillSchoolForm parses back.
				String start = startYear + getString(R.string.year_CN) + startMonth + getString(R.string.month_CN);
				String end = endYear + getString(R.string.year_CN) + endMonth + getString(R.string.month_CN);
				sdate = statusChecked ? null : start;
				edate = statusChecked ? null : end;

				try {
					// Status "2" pairs with statusChecked and is what initView checks when
					// reopening a record.
					params.put("status", statusChecked ? "2" : "1");
					params.put("type", stype);
					params.put("remark", remark);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

				break;
			case EDIT_TYPE_ORG: {
				name = ((EditText) findViewById(R.id.edit_school_name)).getText().toString().trim();
				if (name.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_schoolnmae_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				String role = ((EditText) findViewById(R.id.edit_type_name)).getText().toString().trim();

				if (role.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_role_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				if (orgType == null || orgType.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_type_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				if (startYear == 0) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_year_tip), Toast.LENGTH_SHORT).show();
				}

				if (orgTerm == null || orgTerm.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_term_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				sdate = startYear + "";
				edate = endYear + "";

				String org = ((EditText) findViewById(R.id.edit_org)).getText().toString().trim();

				try {
					params.put("role", role);
					params.put("type", orgType);
					params.put("term", orgTerm);
					params.put("org", org);

					if (extStartYear != 0) {
						String sdateExt = extStartYear + getString(R.string.year_CN) + extStartMonth + getString(R.string.month_CN);
						params.put("sdate_ext", sdateExt);
					}

					if (extEndYear != 0) {
						String edateExt = extEndYear + getString(R.string.year_CN) + extEndMonth + getString(R.string.month_CN);
						params.put("edate_ext", edateExt);
					}

					// A year of 0 becomes "0" after the string conversion, so it is sent as null.
					sdate = sdate.equalsIgnoreCase("0") ? null : sdate;
					edate = edate.equalsIgnoreCase("0") ? null : edate;

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

				break;

			case EDIT_TYPE_ACHIEVE: {

				// Repeats submitAchieve's checks so the confirm popup opens only for a complete
				// form.
				name = ((EditText) findViewById(R.id.edit_achieve_name)).getText().toString().trim();
				if (name.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_pname_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				String item = ((TextView) findViewById(R.id.edit_type_name)).getText().toString();
				if (item.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_apname_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				String awards = ((TextView) findViewById(R.id.etext_awards)).getText().toString();
				if (awards.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_aname_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				if (startYear == 0) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_year_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				if (achieveTerm == null || achieveTerm.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_term_tip), Toast.LENGTH_SHORT).show();
					return;
				}

				if (awardImage == null || awardImage.equalsIgnoreCase("")) {
					Toast.makeText(EditUserInfoActivity.this, getString(R.string.edit_arc_awardimage_tip), Toast.LENGTH_SHORT)
							.show();
					return;
				}

				LayoutInflater layoutInflater = LayoutInflater.from(EditUserInfoActivity.this);
				final View popupWindow = layoutInflater.inflate(R.layout.dialog_activity_area, null);
				final PopupWindow popup = new PopupWindow(popupWindow, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				popup.setFocusable(true);
				popup.setBackgroundDrawable(new BitmapDrawable());

				// Dims the activity to half opacity while the popup is open; the dismiss listener
				// restores full opacity.
				setWindowAlpha(0.5f);

				popup.showAtLocation((View) findViewById(R.id.navbar_top_right_text), Gravity.CENTER, 0, 0);

				popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						setWindowAlpha(1.0f);
					}
				});

				popupWindow.findViewById(R.id.btn_r_summary_x).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						popup.dismiss();

					}
				});

				popupWindow.findViewById(R.id.btn_r_summary_y).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						popup.dismiss();
						submitAchieve();

					}
				});
				// Returns so the shared send below does not run for achievements; submitAchieve
				// sends them itself.
				return;
			}
		}

		// Types without a case (1 and 2) reach here with an empty name, empty dates and empty
		// params.
		boolean fromDiary = getIntent().hasExtra("fromDiary") ? getIntent().getBooleanExtra("fromDiary", false) : false;

		showLoadingDialog(DIALOG_LOADING);

		UserSession.getInstance(this).executeTask(
				UserSession.buildExperienceParams(fromDiary, eid, userId, type, name, sdate, edate, params), this);

	}

	/**
	 * Click handler for the school layout: type list, start and end pickers, the status toggle and
	 * delete. The pickers write startYear/startMonth and endYear/endMonth directly, the values
	 * fillSchoolForm fills and the save reads.
	 */
	public void onSchoolClick(final View view) {
		Calendar now = Calendar.getInstance();

		switch (view.getId()) {
			case R.id.edit_type_name:

				final String[] list = getResources().getStringArray(R.array.edit_arc_type_arr);
				AlertDialog dialog = new AlertDialog.Builder(this).setItems(list, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						((TextView) view).setText(list[index]);
					}
				}).create();
				dialog.show();
				break;
			case R.id.time_end:

				// While the status is checked the dates are not used, so both time fields ignore
				// taps.
				if (statusChecked) {
					return;
				}

				final WheelPickerDialog yearPicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_YEAR_MONTH_CHANGE);

				final TextView beginText = (TextView) findViewById(R.id.time_begin);
				final TextView endText = (TextView) findViewById(R.id.time_end);

				yearPicker.setYearListener(new WheelPickerDialog.YearChangeListener() {
					@Override
					public void onYearChanged(int year) {
						endYear = year;
						((TextView) view).setText(formatYearMonth(endYear, endMonth));
					}

				});
				yearPicker.setMonthListener(new WheelPickerDialog.MonthChangeListener() {
					@Override
					public void onMonthChanged(int month) {
						endMonth = month;
						((TextView) view).setText(formatYearMonth(endYear, endMonth));
					}
				});

				// With no end year, the range defaults to September this year through July next
				// year, as in the ext pickers.
				if (endYear == 0) {

					startYear = now.get(Calendar.YEAR);
					endYear = now.get(Calendar.YEAR) + 1;
					startMonth = 9;
					endMonth = 7;

					beginText.setText(formatYearMonth(startYear, 9));
					endText.setText(formatYearMonth(endYear, 7));

					yearPicker.showDateRange(endYear, endMonth, startYear, startMonth, false);

				} else {

					yearPicker.showDateRange(endYear, endMonth, startYear, startMonth, false);

				}
				break;
			case R.id.time_begin:
				if (statusChecked) {
					return;
				}

				final WheelPickerDialog schoolYearPicker = new WheelPickerDialog(this, WheelPickerDialog.MODE_YEAR_MONTH_CHANGE);

				final TextView beginYear = (TextView) findViewById(R.id.time_begin);
				final TextView endYearText = (TextView) findViewById(R.id.time_end);

				schoolYearPicker.setYearListener(new WheelPickerDialog.YearChangeListener() {
					@Override
					public void onYearChanged(int year) {
						startYear = year;

						((TextView) view).setText(formatYearMonth(startYear, startMonth));
					}
				});

				schoolYearPicker.setMonthListener(new WheelPickerDialog.MonthChangeListener() {
					@Override
					public void onMonthChanged(int month) {
						startMonth = month;
						((TextView) view).setText(formatYearMonth(startYear, startMonth));
					}
				});

				if (startYear == 0) {
					startYear = now.get(Calendar.YEAR);
					endYear = now.get(Calendar.YEAR) + 1;
					startMonth = 9;
					endMonth = 7;

					beginYear.setText(formatYearMonth(startYear, 9));
					endYearText.setText(formatYearMonth(endYear, 7));
					schoolYearPicker.showDateRange(startYear, startMonth, endYear, endMonth, true);

				} else {
					schoolYearPicker.showDateRange(startYear, startMonth, endYear, endMonth, true);
				}

				break;
			case R.id.status_layout:
				// Toggles the status and restyles it. applyStatusStyle gets the new unchecked
				// state, so checking it greys the dates.
				statusChecked = !statusChecked;
				applyStatusStyle(!statusChecked);
				break;
			case R.id.del_pro:

				showDeleteConfirm();
				break;
		}

	}

	/**
	 * Changes the alpha of the activity window through its layout attributes. 0.5 dims it behind a
	 * popup and 1.0 restores it.
	 */
	public void setWindowAlpha(float f) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Opens the platform crop action for a square 180x180 JPEG. The output goes to a URI from
	 * FileHelper, saved in cropOutputUri, and the result returns as request 1013.
	 */
	public void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		final Uri outputUri = FileHelper.getCameraUri(EditUserInfoActivity.this);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		cropOutputUri = outputUri;
		startActivityForResult(intent, 1013);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result other than RESULT_OK is ignored, including every cancelled picker or crop.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {

			case 1007: {
				if (data == null)
					return;

				// Keeps the "subjectId" returned for request 1007; a result without data is
				// ignored.
				subjectId = data.getStringExtra("subjectId");
			}

				break;
			case 1001: {
				// CAMERA
				if (resultCode == 123) {
					return;
				}

				// The camera wrote to cameraPath, set in showPhotoPicker, and that file is sent to
				// the crop step.
				Uri uri = Uri.fromFile(new File(cameraPath));
				startCrop(uri);
			}

				break;
			case 1002: {
				try {
					// PHOTO ALBUM
					Uri uri2 = Uri.fromFile(new File(ImageUtils.selectedPaths.get(0)));
					startCrop(uri2);
				} catch (Exception e) {
				}
			}
				break;

			case 1013: {
				// IMAGE CROP
				if (data == null)
					return;

				Bitmap bitMap = null;

				// Decodes the crop from the saved output URI, then only encodes it into
				// pendingImage; the upload waits for the next save.
				bitMap = FileHelper.decodeBitmapFromUri(this, cropOutputUri);

				uploadBitmap(bitMap);

			}

				break;

			case 10027:
				// SMALL CAMERA
				if (resultCode == 123) {
					return;
				}

				// The new camera file is appended to the shared path list, and loadSelectedPhotos
				// decodes it from the lastRotation cursor.
				ImageUtils.selectedPaths.add(cameraPath);

				System.out.println("--======size1=" + ImageUtils.encodedThumbs.size() + "--" + ImageUtils.selectedPaths);

				loadSelectedPhotos();

				break;
			case 10028:
				// Decodes whatever paths now lie beyond lastRotation in the shared list.
				loadSelectedPhotos();
				break;

		}

	}

	/**
	 * Decodes newly added paths on a worker thread and reports to a Handler on the calling thread.
	 * Message 2 shows the loading dialog, 1 redraws the grid (which also closes the dialog), and 3
	 * closes the dialog after a failure. The Handler is created here, so this must be called on
	 * the UI thread, as onActivityResult does.
	 */
	public void loadSelectedPhotos() {

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					renderPictureGrid();
					System.out.println("======size restore64=" + ImageUtils.encodedThumbs.size());
				} else if (msg.what == 2) {
					showLoadingDialog(DIALOG_LOADING_FINISH);
				} else if (msg.what == 3) {
					removeDialog(DIALOG_LOADING_FINISH);

					System.out.println("======size finish=" + ImageUtils.encodedThumbs.size());
				}
				super.handleMessage(msg);
			}
		};

		// Decodes the newly selected photos off the UI thread, then redraws the grid
		new Thread(new Runnable() {

			@Override
			public void run() {

				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);

				while (true) {

					System.out.println("---=====if=" + ImageUtils.lastRotation + ",,>>,," + ImageUtils.selectedPaths.size());
					// Stops once the cursor reaches the end of the path list. With 2 grid photos
					// already decoded and 3 paths selected, one decode runs and then the grid
					// redraws.
					if (ImageUtils.lastRotation >= ImageUtils.selectedPaths.size()) {
						Message msg2 = new Message();
						msg2.what = 1;
						handler.sendMessage(msg2);

						break;
					}

					try {

						System.out.println("---=====f=" + ImageUtils.lastRotation + ",,>>,," + ImageUtils.selectedPaths);

						String path = ImageUtils.selectedPaths.get(ImageUtils.lastRotation);
						// The second argument is true only for the camera file, so that file alone
						// gets the extra handling in decodeScaled.
						Bitmap bitmap = ImageUtils.decodeScaled(path, path.equalsIgnoreCase(cameraPath));

						System.out.println("--======2size 64=" + ImageUtils.encodedThumbs.size());

						if (pictureItems == null)
							pictureItems = new ArrayList<Object>();

						// Stored as [Bitmap, path], the shape renderPictureGrid draws and
						// removePicture unpacks.
						ArrayList<Object> bundleObj = new ArrayList<Object>();
						bundleObj.add(bitmap);
						bundleObj.add(path);
						pictureItems.add(bundleObj);

						ImageUtils.bitmaps.add(bitmap);

						// Cached under the file name without its extension, e.g.
						// "/dcim/IMG_01.jpg" becomes "IMG_01".
						FileUtils.saveBitmap(bitmap,
								path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf(".")) + "");

						// Advancing the cursor only after success means a failed path stops the
						// loop and is retried by the next call.
						ImageUtils.lastRotation++;

					} catch (Exception e) {
						e.printStackTrace();
						System.out.println("size--====e==" + ImageUtils.selectedPaths + "__" + ImageUtils.encodedThumbs);
						System.out.println("size--====e>" + e.getMessage());

						Message msg4 = new Message();
						msg4.what = 3;
						handler.sendMessage(msg4);

						break;
					}
				}

			}
		}).start();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Clears the shared photo state before any form is built, so a grid never starts with
		// another screen's picks.
		clearPhotoAlbum();

		editType = getIntent().getIntExtra("editType", EDIT_TYPE_1);

		initView();

	}

	/**
	 * Builds the form for editType. It parses editData (null in add mode), loads terms from cache
	 * or requests them, fills or defaults each form's fields and sets up the navigation bar.
	 * setContentView runs inside the switch, so the view lookups after it assume one of the three
	 * handled types.
	 */
	private void initView() {
		String navTitle = "";

		try {
			editData = new JSONObject(getIntent().getStringExtra("data"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONArray arr = new AppPrefsCache().getSchoolTerms(this);

		if (arr != null && arr.length() > 0) {
			this.termOptions = new String[arr.length()];
			for (int x = 0; x < arr.length(); x++) {
				JSONObject termItem = arr.optJSONObject(x);

				if (termItem != null) {
					termOptions[x] = termItem.optString("name");
				}

			}
		} else {
			// With no cached terms the list is requested, and onTaskResult fills termOptions when
			// the reply arrives.
			UserSession.getInstance(this).executeTask(UserSession.buildSchoolTermsParams(), this);
		}

		switch (editType) {
			case EDIT_TYPE_ORG:
				setContentView(R.layout.activity_edit_user_org);
				navTitle = getString(R.string.edit_arc_org_title);

				if (editData != null) {
					fillOrgForm(editData);
				} else {
					Calendar calendar = Calendar.getInstance();
					int currntYear = calendar.get(Calendar.YEAR);

					// A new organisation defaults to last year through this year, e.g. 2023-2024
					// when run in 2024.
					startYear = currntYear - 1;
					endYear = currntYear;

					((TextView) findViewById(R.id.year)).setText(startYear + "-" + endYear);
				}

				break;

			case EDIT_TYPE_SCHOOL:
				setContentView(R.layout.activity_edit_user_school);
				findViewById(R.id.navbar_top).setBackgroundColor(Color.TRANSPARENT);

				navTitle = getString(R.string.edit_arc_school_title);

				if (editData != null) {
					fillSchoolForm(editData);

					JSONObject jsonObj = null;

					try {
						jsonObj = new JSONObject(editData.optString("ext_json"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (jsonObj != null) {
						// Status "2" in the saved ext data restores the checked state, matching
						// the value onRightTextClick sends.
						if (jsonObj.optString("status").equalsIgnoreCase("2")) {
							findViewById(R.id.school_status_check).setBackgroundResource(R.drawable.form_check_on_blue);
							statusChecked = true;
						} else {
							findViewById(R.id.school_status_check).setBackgroundResource(R.drawable.form_check_off);
						}
					}

				} else {
					findViewById(R.id.del_pro).setVisibility(View.GONE);
				}

				// The "schoolType" extra presets the type. In a non-Chinese locale, an entry equal
				// to a label in edit_arc_type_arr_cn is swapped for the label at the same index of
				// edit_arc_type_arr.
				String type = getIntent().getStringExtra("schoolType");

				if (!UserSession.isChineseLocale(this)) {
					String[] ch_arr = getResources().getStringArray(R.array.edit_arc_type_arr);
					String[] en_arr = getResources().getStringArray(R.array.edit_arc_type_arr_cn);

					for (int x = 0; x < en_arr.length; x++) {
						if (en_arr[x].equals(type)) {
							type = ch_arr[x];
							break;
						}

					}
				}

				if (type != null) {
					((TextView) findViewById(R.id.edit_type_name)).setText(type);

					// Kindergarten and primary types start unchecked, and middle and high school
					// types start checked. Any other type keeps the state read above.
					if (type.equalsIgnoreCase(getString(R.string.kindergarten))
							|| type.equalsIgnoreCase(getString(R.string.primarySchool))) {
						statusChecked = false;

					} else if (type.equalsIgnoreCase(getString(R.string.middleSchool))
							|| type.equalsIgnoreCase(getString(R.string.hightSchool))) {
						statusChecked = true;
					}
				}

				applyStatusStyle(!statusChecked);
				break;

			case EDIT_TYPE_ACHIEVE: {
				setContentView(R.layout.activity_edit_user_achievement);
				navTitle = getString(R.string.edit_arc_add_achieve_title);

				findViewById(R.id.text_year).requestFocus();

				// Icons from the config's prizeinfo fill prizeIcons. The icon at index 0, when it
				// is an object, becomes the default awardImage, so a new achievement already has
				// an image.
				JSONObject prizeInfoObj = UserSession.getInstance(this).getConfig().optJSONObject("prizeinfo");

				if (prizeInfoObj != null) {
					JSONArray iconArr = prizeInfoObj.optJSONArray("icons");

					if (iconArr != null && iconArr.length() > 0) {
						prizeIcons = new JSONArray();

						for (int x = 0; x < iconArr.length(); x++) {
							JSONObject t = iconArr.optJSONObject(x);
							if (t != null) {
								if (x == 0)
									awardImage = t.optString("icon");

								prizeIcons.put(t);
							}
						}
					}
				}

				if (editData != null) {
					fillAchieveForm(editData);
				} else {

					// A new achievement defaults to the first configured school year and takes its
					// id, e.g. start_year 2023 and end_year 2024 showing "2023-2024".
					JSONArray yearArr = UserSession.getInstance(this).getConfig().optJSONArray("years");

					if (yearArr != null && yearArr.length() > 0) {

						JSONObject tempObj = yearArr.optJSONObject(0);

						if (tempObj != null) {
							yearId = tempObj.optString("id");
							startYear = tempObj.optInt("start_year");
							endYear = tempObj.optInt("end_year");
							((TextView) findViewById(R.id.text_year)).setText(startYear + "-" + endYear);
						}

					}

				}

				findViewById(R.id.rl_click_show).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (detailExpanded) {
							findViewById(R.id.ll_write_detail).setVisibility(View.GONE);
							findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiangshang);
							detailExpanded = false;
						} else {
							findViewById(R.id.ll_write_detail).setVisibility(View.VISIBLE);
							findViewById(R.id.title_dot1).setBackgroundResource(R.drawable.ico_xiala);
							detailExpanded = true;

							// Scrolling after a 200ms delay lets the newly shown detail section
							// lay out first, so scrolling to the bottom reaches it.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									((ScrollView) findViewById(R.id.cententScrollView)).fullScroll(View.FOCUS_DOWN);
								}
							}, 200);
						}

					}
				});

				findViewById(R.id.rl_talent_point).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EditUserInfoActivity.this, SelectTalentPointActivity.class);
						startActivity(intent);
					}
				});

				// Both lists are built after prizeIcons and any saved data are set. The grid
				// starts with only its add cell.
				setupTrophyList();
				renderPictureGrid();
				break;
			}

			default:
				break;
		}

		// Layouts without a delete control skip this. Elsewhere, delete is shown only when a
		// record is being edited.
		if (findViewById(R.id.del_pro) != null) {
			if (editData != null) {
				findViewById(R.id.del_pro).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.del_pro).setVisibility(View.GONE);
			}
		}

		findViewById(R.id.go_back).setBackgroundResource(R.drawable.icon_prev_light);
		findViewById(R.id.navbar_top_title).requestFocus();

		((TextView) findViewById(R.id.navbar_top_title)).setText(navTitle);
		((TextView) findViewById(R.id.navbar_top_title)).setTextColor(Color.parseColor("#FFFFFF"));

		TextView saveView = (TextView) findViewById(R.id.navbar_top_right_text);
		saveView.setText(getString(R.string.edit_arc_save));
		saveView.setTextColor(Color.parseColor("#FFFFFF"));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared photo state and bitmaps, then posts an event on the default EventBus
		// so other screens can react to the selection ending.
		clearPhotoAlbum();
		EventBus.getDefault().post(new EventMessage(EventType.Event_ImageSelectResSave));

	}

	/**
	 * Depth-first search of group's children. It returns the first DatePicker found, including
	 * inside nested groups, and null when there is none or group is null.
	 */
	protected DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

}
