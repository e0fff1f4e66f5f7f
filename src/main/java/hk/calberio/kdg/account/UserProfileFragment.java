/*
 * Shows and edits the signed-in user's profile as one scrolling list: a header with avatar and
 * names, then fixed rows built from the server's "base" object, then one section per entry of its
 * "expand" array. reloadUserInfo sends a user-info task, onTaskResult stores "expand" and "base",
 * rebuilds the flat items array and refreshes the adapter. Every row is a JSONObject whose
 * "cellType" is both the adapter view type and the case CellHolder.bind uses to fill the row and
 * attach click handlers. Editors are launched for a result and handled in onActivityResult, which
 * deletes or merges rows locally or reloads from the server. The avatar flow goes picker, then
 * camera (1001) or album (1002), then square crop (203), then uploadAvatar, then an upload task
 * whose file name feeds a user-modify task, which reloads and posts an update event.
 */
package hk.calberio.kdg.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.prirario.AndroidUtils;
import com.prirario.widget.ViewHolder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.message.AddNewActivity;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.widget.PictureDialog;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class UserProfileFragment extends BaseFragment2 {

	/**
	 * Becomes the fragment's root view; pulling to refresh calls reloadUserInfo, and onTaskResult
	 * ends the refresh state.
	 */
	private FullListView listView;
	private BaseAdapter adapter;

	private RelativeLayout headerView;

	/**
	 * Flat list of rows read by the adapter, each needing a "cellType"; rebuilt whole by
	 * reloadItems and mergeItem, or filtered by id after a delete.
	 */
	private JSONArray items;
	/**
	 * The "expand" array from the last user-info result; each section has "type", "category" and
	 * "items", and mergeItem and buildListItems change its objects in place.
	 */
	private JSONArray expandItems;
	/**
	 * The "base" object from the last user-info result; it stays null until the first result
	 * arrives, and the upload and summary paths read it without a null check.
	 */
	private JSONObject baseInfo;

	private PictureDialog pictureDialog;

	/**
	 * Output file path for the camera, set before request 1001 starts and read again when it
	 * returns.
	 */
	private String photoPath;

	Uri cameraUri;

	/**
	 * Inserts or replaces an editor's record in every expand section whose "type" equals
	 * cate_type, then rebuilds items. For example, with section 3 holding ids "a" and "b", an item
	 * with id "b" replaces position 1, while id "c" is appended as a third entry. If no section
	 * has that type, or expandItems is null or empty, the record is not stored, but the rows are
	 * still rebuilt.
	 */
	private void mergeItem(JSONObject item, int cate_type) {
		if (expandItems != null && expandItems.length() > 0) {

			JSONArray expands = expandItems;
			for (int i = 0; i < expands.length(); i++) {
				JSONObject obj = expands.optJSONObject(i);
				if (obj == null)
					continue;

				int xtype = obj.optInt("type");
				if (xtype == cate_type) {
					JSONArray objItems = obj.optJSONArray("items");
					// The new array is attached to the section so that buildListItems finds it
					// during the rebuild below.
					if (objItems == null) {
						objItems = new JSONArray();
						try {
							obj.put("items", objItems);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// replace the item with the same id
					boolean replaced = false;
					// The scan continues after a match, so every entry whose id matches, ignoring
					// case, is replaced.
					for (int j = 0; j < objItems.length(); j++) {
						JSONObject itemObj = objItems.optJSONObject(j);
						if (itemObj == null)
							continue;
						if (itemObj.optString("id").equalsIgnoreCase(
								item.optString("id"))) {
							try {
								objItems.put(j, item);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							replaced = true;
						}
					}
					// The item is appended only when no existing entry matched its id.
					if (objItems.length() == 0 || !replaced) {
						objItems.put(item);
					}
				}
			}
		}

		// The whole list is rebuilt so that header rows also reflect the current baseInfo.
		JSONArray header = buildHeaderItems();
		JSONArray dynamics = buildListItems(expandItems);
		// merge
		items = AndroidUtils.mergeJsonArrays(header, dynamics);
	}

	/**
	 * Clears the static photo-selection state in ImageUtils that the album and camera screens
	 * share, resets two app-wide fields, and clears the file cache. It runs before each picker
	 * choice and in onDestroy.
	 */
	private void resetPhotoState() {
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

		((CalberioApp) activity.getApplication()).pendingRestart = false;
		((CalberioApp) activity.getApplication()).badgeCount = 0;
		ImageUtils.lastRotation = 0;
		// Restores the default limit of 9; the picker sets it back to 1 right after this call, so
		// an avatar choice allows a single photo.
		ImageUtils.maxSelection = 9;

		FileUtils.clearCache();
	}

	/**
	 * Must run before reloadUserInfo, which calls listView.startRefresh.
	 */
	private void initView() {
		setupViews();
		rootView = listView;
	}

	/**
	 * upload image and update user head
	 * @param bitmap
     */
	private void uploadAvatar(Bitmap bitmap){
		// compress file size.
		bitmap = AndroidUtils.compressBitmapToKb(bitmap, 1024);

		// After the bitmap is shrunk toward 1024 KB, it is encoded again as JPEG at quality 100 to
		// get the raw bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] buffer = bos.toByteArray();

		// file base64 string
		try {
			((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
			// The bytes are Base64-encoded, then URL-encoded, and sent under a name made of the
			// current milliseconds plus ".jpg". The reply arrives in onTaskResult as
			// TaskType_Uploadfile, where the loading dialog is removed; it is removed here only if
			// building or queuing the task throws.
			TaskParams.getInstance(activity).executeTask(
					TaskParams.buildUploadFileParams(
							AndroidUtils.urlEncode(Base64.encodeToString(buffer,
									Base64.DEFAULT)),
							new Date().getTime() + ".jpg"), this);
		} catch (Exception e) {
			((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
		}
	}

	/**
	 * collect the types that have no item in the given array yet
	 * @param array
     */
	private void loadRemainingTypes(JSONArray array) {
		// Rebuilt from scratch on each call, using the Chinese names of the type array.
		remainingTypes = new ArrayList<String>();

		String[] types = getResources().getStringArray(R.array.edit_arc_type_arr_cn);

		for (String type : types) {
			remainingTypes.add(type);
		}

		// Indexes 6, 5 and 0 are removed in descending order so that each removal leaves the lower
		// indexes in place. For a 7-entry array [t0..t6] this leaves [t1, t2, t3, t4]. The array
		// needs at least 7 entries, or remove throws.
		remainingTypes.remove(6);
		remainingTypes.remove(5);
		remainingTypes.remove(0);

		// Each existing school record removes its own type from the list, so only types without a
		// record remain for placeholder rows.
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj == null)
					continue;

				// remove item exists.
				JSONObject extObj = null;
				try {
					// A missing or malformed ext_json leaves extObj null, and the record removes
					// nothing.
					extObj = new JSONObject(obj.optString("ext_json"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// List.remove(Object) drops only an exact, case-sensitive match; the "type" key is
				// preferred over "school_type".
				if (extObj != null)
					remainingTypes.remove(extObj.has("type") ? extObj.optString("type") : extObj.optString("school_type"));
			}
		}
		System.out.println("======noread=" + remainingTypes);
	}

	/**
	 * Turns a "start~end" period into display text. In Chinese locales "~" simply becomes "-".
	 * Otherwise both ends are parsed as "yyyy" + the year string + "M" and shown as "MMM yyyy".
	 * For example, with year string Y, "2015Y9~2018Y6" becomes "Sep 2015 - Jun 2018". An end
	 * containing the "now" string gives " - Now". Text without a second part throws
	 * ArrayIndexOutOfBoundsException, which the school cell's try block catches.
	 */
	private String formatPeriod(String txt) {

		if (TaskParams.isChineseLocale(activity)) {
			return txt.replaceAll("~", "-");
		} else {
			String year = getString(R.string.year_CN);
			String chuli = getString(R.string.now_CN);

			txt = txt.replaceAll("~", "-");
			String[] parts = txt.split("-");
			// 現在
			if (parts[1].contains(chuli)) {
				return AndroidUtils
						.convertDateFormat(parts[0], "yyyy" + year + "M",
								"MMM yyyy")
						+ " - Now";
			}

			return AndroidUtils.convertDateFormat(parts[0], "yyyy" + year + "M",
					"MMM yyyy")
					+ " - "
					+ AndroidUtils.convertDateFormat(parts[1], "yyyy" + year
					+ "M", "MMM yyyy");

		}

	}

	/**
	 * Opens the dream editor with request 1034, which triggers a reload when it returns OK. For a
	 * non-null obj it sends baseInfo if that is loaded, and obj only before the first result; a
	 * null obj opens the editor with no data.
	 */
	private void openDreamEditor(JSONObject obj) {
		// edit dream
		Intent intent = new Intent(activity, AddMyDreamAcitivity.class);
		if (null != obj) {
			if (null == baseInfo)
				intent.putExtra("dreamObj", obj.toString());
			else
				intent.putExtra("dreamObj", baseInfo.toString());
		}

		startActivityForResult(intent, 1034);
	}

	/**
	 * Header rows come first, then the dynamic sections, so the adapter positions follow that
	 * order.
	 */
	private void reloadItems() {
		items = new JSONArray();

		JSONArray header = buildHeaderItems();
		JSONArray dynamics = buildListItems(expandItems);
		// merge
		items = AndroidUtils.mergeJsonArrays(header, dynamics);
	}

	/**
	 * Builds the header and list once, and installs an adapter that reads the items field at call
	 * time, so replacing items followed by notifyDataSetChanged is enough to redraw.
	 */
	private void setupViews() {
		headerView = (RelativeLayout) View.inflate(activity,
				R.layout.item_my_account_user_hader, null);
		// The avatar picker opens only when TaskParams allows photo changes; otherwise a tip
		// message is shown.
		headerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TaskParams.getInstance(activity).canModifyPhoto())
					showPhotoPicker();
				else
					showMessage(getString(R.string.account_modify_photo_tip));
			}
		});
		refreshHeader();

		listView = new FullListView(activity);

		listView.getPrototype().setDividerHeight(0);
		listView.setBackgroundColor(Color.parseColor("#EDEDED"));
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.addHeader(headerView);

		headerView.findViewById(R.id.view_member_type)
				.setVisibility(View.INVISIBLE);
		// Only pull-to-refresh acts here; row clicks are handled by listeners that CellHolder.bind
		// sets on each row view.
		listView.setOnListener(new FullListView.FullListListener() {

			@Override
			public void onStateChanged(int newState) {

			}

			@Override
			public void onLoadMore() {

			}

			@Override
			public void onRefresh() {

				reloadUserInfo();

			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

			}

		});
		// Recycling depends on getItemViewType, because getView builds a layout only when
		// convertView is null.
		adapter = new BaseListAdapter() {

			@Override
			public int getViewTypeCount() {
				// View types are the CELL_* values 1 to 6, plus 0 for a row without "cellType";
				// all must stay below this count.
				return 7;
			}

			@Override
			public int getItemViewType(int position) {
				// bind asks for position + 1 to peek at the next row, so past the end the "next"
				// type reads as CELL_CATEGORY and the last row shows no divider.
				if (null == items || items.length() == 0)
					return CellHolder.CELL_CATEGORY;
				if (position >= items.length())
					return CellHolder.CELL_CATEGORY;

				JSONObject obj = items.optJSONObject(position);
				if (obj != null) {
					return obj.optInt(CellHolder.CELL_TYPE_KEY);
				}

				return CellHolder.CELL_CATEGORY;
			}

			@Override
			public int getCount() {
				return items == null ? 0 : items.length();
			}



			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A null row returns convertView unchanged, which is null when nothing is being
				// recycled.
				JSONObject obj = items.optJSONObject(position);
				if (obj == null)
					return convertView;

				int cellType = obj.optInt(CellHolder.CELL_TYPE_KEY);
				if (convertView == null) {

					// CELL_EMPTY reuses the content layout; bind then blanks its fields and fills
					// only the centre text.
					switch (cellType) {
						case CellHolder.CELL_ACHIEVE:
							convertView = new CellHolder(activity,
									R.layout.listcell_record_achieve)
									.getItemView();
							break;
						case CellHolder.CELL_DREAM:
							convertView = new CellHolder(activity,
									R.layout.item_record_dream).getItemView();
							break;
						case CellHolder.CELL_SCHOOL:
							convertView = new CellHolder(activity,
									R.layout.listcell_usercenter_school)
									.getItemView();
							break;
						case CellHolder.CELL_CONTENT:
							convertView = new CellHolder(
									activity,
									R.layout.listcell_usercenter_content)
									.getItemView();
							break;
						case CellHolder.CELL_CATEGORY:
							convertView = new CellHolder(activity,
									R.layout.listcell_usercenter_category)
									.getItemView();
							break;

						case CellHolder.CELL_EMPTY:
							convertView = new CellHolder(
									activity,
									R.layout.listcell_usercenter_content)
									.getItemView();
							break;

					}

				}
				// The holder is read back from the view's tag, so a row whose cellType matches no
				// case above would have no view here.
				CellHolder holderView = (CellHolder) convertView.getTag();
				// The next row's type decides whether the bottom divider shows, so lines appear
				// only between rows of the same kind.
				holderView.bind(obj, getItemViewType(position + 1));
				return convertView;
			}
		};
		listView.setAdapter(adapter);

	}

	/**
	 * The dialog is created once and reused on later taps.
	 */
	private void showPhotoPicker() {
		if (null == pictureDialog) {
			pictureDialog = new PictureDialog(activity);
			pictureDialog
					.setListener(new PictureDialog.PictureDialogListener() {

						@Override
						public void onItemSelected(int resourceId) {
							// Earlier selections are cleared, then the selection limit is set to
							// one photo.
							resetPhotoState();
							ImageUtils.maxSelection = 1;
							switch (resourceId) {
								case R.id.dialog_item1:
									// take photo
									File imageFile = FileHelper
											.createCameraImageFile(activity);
									// The path is kept because the camera result (1001) carries no
									// data; the file is found again through photoPath.
									photoPath = imageFile.getAbsolutePath();

									Intent cameraIntent = new Intent(activity,
											Camera.class);
									cameraIntent
											.putExtra(
													"EXTRA_AUTO_ADJUST_DIRECTION",
													true);
									cameraIntent.putExtra(
											"extra_output_file",
											photoPath);
									startActivityForResult(cameraIntent, 1001);
									break;
								case R.id.dialog_item2:
									// photo from album
									Intent intent = new Intent(activity,
											PhotoAlbumActivity.class);
									// The album screen leaves its choice in
									// ImageUtils.selectedPaths, and onActivityResult 1002 reads
									// the first entry.
									startActivityForResult(intent, 1002);

									break;
								case R.id.dialog_item3:
									// cancel
									pictureDialog.dismiss();
									break;
							}

						}
					});
		}
		pictureDialog.show();
	}

	@Override
	public void onTaskResult(TaskType taskType, Object taskResult) {
		// If the fragment has lost its activity, the result is dropped.
		super.onTaskResult(taskType, taskResult);

		if (activity == null) {
			return;
		}
		// The refresh state and loading dialog are cleared before the result is checked, so a null
		// or Error result also stops the spinners.
		listView.resetState();
		((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
		if (null == taskResult)
			return;
		if (taskResult instanceof Error) {
			showDialogMessage(((Error) taskResult).getMessage(), null, null);
			return;
		}

		JSONObject result = null;
		if (taskResult instanceof JSONObject) {
			result = (JSONObject) taskResult;
		}

		switch (taskType) {
			// Stores the new data, rebuilds rows and updates the header; a non-JSONObject result
			// changes nothing.
			case TaskType_UserInfo:
				if (null != result) {
					expandItems = result.optJSONArray("expand");
					this.baseInfo = result.optJSONObject("base");
					reloadItems();
					refreshHeader();
					adapter.notifyDataSetChanged();
				}
				break;
			// Chains to a user-modify request using the uploaded file's "name" as the last
			// argument. The user id is "userid" if present, otherwise "id" from baseInfo, so this
			// path needs baseInfo to be loaded.
			case TaskType_Uploadfile:
				// save the uploaded file as the new avatar
				String id = baseInfo.has("userid") ? baseInfo
						.optString("userid") : baseInfo.optString("id");
				TaskParams.getInstance(activity).executeTask(
						TaskParams.userModifyParams(id, null, null, 0, null,
								null, null, null, null,
								((JSONObject) taskResult).optString("name")), this);
				break;
			// Gender and birthday edits end here too, so they also reload and post the
			// avatar-update event.
			case TaskType_UserModify:
				((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
				if (null != result) {
					// refresh userinfo
					reloadUserInfo();

					// notify account update
					EventBus.getDefault().post(
							new EventMessage(EventType.Event_Update_Avater));
				}

				break;
			default:
				break;
		}

	}

	/**
	 * Values stored under "itemType" in content rows; they choose the right-side decoration and
	 * the click action in CellHolder.bind.
	 */
	class ItemType {
		public static final String ITEM_TYPE_KEY = "itemType";
		public static final int ITEM_PICK = 1;
		public static final int ITEM_DATE = 2;
		public static final int ITEM_EDIT = 3;
		public static final int ITEM_NAV = 4;
		public static final int ITEM_SCHOOL = 5;
		public static final int ITEM_ENTRY = 6;
		public static final int ITEM_AWARD = 7;
		public static final int ITEM_EXTRA = 8;

		public static final int ITEM_NONE = -1;
	}

	/**
	 * The CELL_* values are stored under "cellType" and double as adapter view types, so any new
	 * value must stay below getViewTypeCount.
	 */
	class CellHolder extends ViewHolder {

		public static final String CELL_TYPE_KEY = "cellType";
		public static final int CELL_CATEGORY = 1;
		public static final int CELL_CONTENT = 2;
		public static final int CELL_EMPTY = 3;

		public static final int CELL_ACHIEVE = 4;
		public static final int CELL_DREAM = 5;
		public static final int CELL_SCHOOL = 6;

		public CellHolder(Context context, int resourceId) {
			super(context, resourceId);
		}

		/**
		 * Fills the row for the item's cellType and replaces its click listeners on every call,
		 * because views are recycled; nexttype is the following row's type and controls the bottom
		 * divider.
		 */
		@SuppressLint("StringFormatMatches")
		public void bind(JSONObject item, int nexttype) {
			if (item == null)
				return;
			int cellType = item.optInt(CELL_TYPE_KEY);
			switch (cellType) {
				case CELL_CATEGORY:
					// Category rows are not clickable; this drops any listener left on the
					// recycled view.
					itemView.setOnClickListener(null);

					TextView titleView = (TextView) itemView
							.findViewById(R.id.header_title);
					RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) titleView
							.getLayoutParams();
					param.leftMargin = DensityUtils.dipToPx(activity, 20);
					titleView.setLayoutParams(param);

					itemView.findViewById(R.id.title_dot1).setVisibility(
							View.GONE);

					((TextView) itemView.findViewById(R.id.header_title))
							.setText(item.optString("key"));
					((TextView) itemView.findViewById(R.id.header_right_text))
							.setText(item.optString("value"));

					((TextView) itemView.findViewById(R.id.header_right_text))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Header categories carry no "type", and a section whose item
									// lacked a cellType gets type 0, so for both the add text does
									// nothing.
									int type = item.optInt("type");

									if (type == 0)
										return;

									Intent intent = null;
									switch (type) {
										case 1:
											intent = new Intent(activity,
													EditUserInfoActivity.class);
											intent.putExtra("editType", EditUserInfoActivity.EDIT_TYPE_SCHOOL);
											intent.putExtra("type", type);
											break;
										case 2:
											intent = new Intent(activity,
													AddActivityActivity.class);
											break;
										case 3:
											intent = new Intent(activity,
													EditAchievementActivity.class);
											intent.putExtra("type", type);
											break;
										case 4:
											intent = new Intent(activity,
													EditAchievementActivity.class);

											break;
									}
									// Types 1 to 4 open their own editors; every other non-zero
									// type opens AddNewActivity with the category name. All use
									// request 1015.
									if (intent != null) {
										startActivityForResult(intent, 1015);
									} else {
										intent = new Intent(activity,
												AddNewActivity.class);
										intent.putExtra("type", type);
										intent.putExtra("category",
												item.optString("key"));
										startActivityForResult(intent, 1015);
									}
								}
							});

					return;
				case CELL_CONTENT:
					TextView title1 = (TextView) itemView
							.findViewById(R.id.content_title);
					TextView title2 = (TextView) itemView
							.findViewById(R.id.content_title2);

					// Styles are set again on every bind, since ENTRY and AWARD rows change size,
					// colour and subtitle on the same recycled views.
					title1.setTextColor(Color.parseColor("#646464"));
					title1.setText(item.optString("name"));
					title1.setTextSize(13);

					title2.setVisibility(View.GONE);

					TextView tvRightText = (TextView) itemView
							.findViewById(R.id.content_right_text);
					tvRightText.setText(item.optString("value"));
					tvRightText.setTextColor(Color.parseColor("#282828"));
					tvRightText.setVisibility(View.VISIBLE);

					TextView tvRightText2 = (TextView) itemView
							.findViewById(R.id.right_text);
					tvRightText2.setVisibility(View.GONE);

					// Only PICK and DATE rows get an arrow on the single-line right text.
					Drawable arrow = null;

					switch (item.optInt("itemType")) {
						case ItemType.ITEM_PICK:
							arrow = getResources().getDrawable(
									R.drawable.icon_list_arrow_next);
							break;
						case ItemType.ITEM_DATE:
							arrow = getResources().getDrawable(
									R.drawable.icon_list_arrow_next);
							break;
						case ItemType.ITEM_NAV:
							// the arrow goes on the multi-line text instead
							Drawable navArrow = getResources().getDrawable(
									R.drawable.icon_list_arrow_next);
							navArrow.setBounds(
									0,
									0,
									DensityUtils.dipToPx(context, 15),
									DensityUtils.dipToPx(
											context, 15));
							tvRightText2.setCompoundDrawables(null, null, navArrow,
									null);
							tvRightText2.setText(item.optString("value"));
							tvRightText2.setMaxLines(3);
							tvRightText2.setVisibility(View.VISIBLE);
							tvRightText2.setTextColor(Color.parseColor("#646464"));
							tvRightText2.setTextSize(14);
							tvRightText.setVisibility(View.GONE);

							break;
						case ItemType.ITEM_ENTRY:
							JSONObject extObj = null;
							try {
								extObj = new JSONObject(item.optString("ext_json"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

							if (extObj != null) {
								title1.setTextColor(Color.parseColor("#282828"));
								title1.setTextSize(15);
								title1.setText(item.optString("name"));
								title2.setText(extObj.optString("role"));
								title2.setVisibility(View.VISIBLE);
							}
							// For a period such as "A~B", the right text shows "A-B".
							tvRightText.setText(item.optString("value").replace(
									"~", "-"));
							break;
						case ItemType.ITEM_AWARD:
							title1.setText(item.optString("mtitle"));
							title2.setText(item.optString("stitle"));
							title2.setVisibility(View.VISIBLE);

							try {
								tvRightText.setTextSize(14);
								tvRightText.setTextColor(Color.parseColor("#646464"));
								// With no "date", it shows the first four characters of "sdate"
								// and "edate" joined by "-" plus the year string, e.g.
								// "yyyy-MM-dd" inputs give "yyyy-yyyy" + year. Shorter strings
								// throw, and the catch leaves the value set earlier.
								if (!item.optString("date")
										.equalsIgnoreCase(""))
									tvRightText
											.setText(item.optString("date"));
								else
									tvRightText.setText(item
											.optString("sdate").substring(0, 4)
											+ "-"
											+ item.optString("edate")
											.substring(
													0,
													4)
											+ getString(R.string.year));
							} catch (Exception e) {
							}

					}
					// setCompoundDrawables uses the drawable's bounds as given, so a 15dp square
					// is set first.
					if (arrow != null) {
						arrow.setBounds(0, 0,
								DensityUtils.dipToPx(context, 15),
								DensityUtils.dipToPx(context, 15));
						tvRightText.setCompoundDrawables(null, null,
								arrow, null);
					} else {
						tvRightText.setCompoundDrawables(null, null, null,
								null);
					}
					itemView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// ENTRY rows pass the section type that buildListItems copied into
							// "cate_type".
							int type = item.optInt("cate_type");
							switch (item.optInt("itemType")) {
								case ItemType.ITEM_PICK:
									String[] cates = {
											getString(R.string.user_center_gender_man),
											getString(R.string.user_center_gender_woman) };

									new AlertDialog.Builder(context)
											.setItems(
													cates,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// The chosen index plus one is sent, so the first
															// choice gives 1 and the second gives 2, matching
															// how buildHeaderItems maps "sex" 1 and any other
															// non-zero value.
															String userid = TaskParams
																	.getInstance(
																			context)
																	.getUserId()
																	+ "";
															((BaseActivity) activity)
																	.showLoadingDialog(BaseActivity.DIALOG_LOADING);
															TaskParams
																	.getInstance(
																			context)
																	.executeTask(
																			TaskParams
																					.userModifyParams(
																							userid,
																							null,
																							null,
																							(which + 1),
																							null,
																							null,
																							null,
																							null,
																							null,
																							null),
																			UserProfileFragment.this);
														}
													}).create().show();

									break;
								case ItemType.ITEM_DATE:
									// 創建一個DatePickerDialog對象，並為它註冊監聽器
									Calendar calendar = Calendar.getInstance();
									// The picker starts at today. Its own listener is null, so
									// only the positive button below sends the date.
									DatePickerDialog dialog = new DatePickerDialog(
											activity,
											null,
											calendar.get(Calendar.YEAR),
											calendar.get(Calendar.MONTH),
											calendar.get(Calendar.DAY_OF_MONTH));
									dialog.setTitle(getString(R.string.add_othernew_tips1));
									// 確定按鈕點擊事件
									dialog.setButton(
											DialogInterface.BUTTON_POSITIVE,
											getString(R.string.confirm),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialogInterface,
														int which) {
													// The deprecated Date constructor takes years since
													// 1900, and both picker and Date use 0-based months,
													// so picker year Y, month m, day d formats as
													// Y-(m+1)-d in "yyyy-MM-dd".
													Date date = new Date(
															dialog.getDatePicker()
																	.getYear() - 1900,
															dialog.getDatePicker()
																	.getMonth(),
															dialog.getDatePicker()
																	.getDayOfMonth());

													SimpleDateFormat sdf = new SimpleDateFormat(
															"yyyy-MM-dd");
													String dateStr = sdf
															.format(date);

													String userid = TaskParams
															.getInstance(
																	context)
															.getUserId()
															+ "";
													((BaseActivity) activity)
															.showLoadingDialog(BaseActivity.DIALOG_LOADING);
													// Only the date argument is set here, and the result
													// returns through TaskType_UserModify.
													TaskParams
															.getInstance(
																	context)
															.executeTask(
																	TaskParams
																			.userModifyParams(
																					userid,
																					null,
																					null,
																					0,
																					dateStr,
																					null,
																					null,
																					null,
																					null,
																					null),
																	UserProfileFragment.this);

												}
											});
									dialog.show();
									break;
								case ItemType.ITEM_ENTRY:
									Intent intent = new Intent(activity,
											EditUserInfoActivity.class);
									intent.putExtra("editType", EditUserInfoActivity.EDIT_TYPE_ORG);
									intent.putExtra("type", type);
									intent.putExtra("data", item.toString());
									startActivityForResult(intent, 1015);
									break;
								case ItemType.ITEM_AWARD:
									Intent intent1 = new Intent(activity,
											AddActivityActivity.class);
									intent1.putExtra("data", item.toString());
									startActivityForResult(intent1, 1015);
									break;
								case ItemType.ITEM_NAV:
									Intent intent2 = new Intent(activity,
											BlankActivity.class);
									intent2.putExtra("type", BlankActivity.TYPE_SUMMARY);
									intent2.putExtra("data",
											baseInfo.toString());
									// Request 1012 reloads the profile when the summary editor
									// returns OK.
									startActivityForResult(intent2, 1012);

									break;
							}
						}
					});

					// The divider shows only when the next row is also a content row.
					if (nexttype == CELL_CONTENT) {
						itemView.findViewById(R.id.bottom_line).setVisibility(
								View.VISIBLE);
					} else {
						itemView.findViewById(R.id.bottom_line).setVisibility(
								View.INVISIBLE);
					}

					break;
				// Fields left over from recycled content rows are blanked, and only the centre
				// text is shown.
				case CELL_EMPTY:
					((TextView) itemView.findViewById(R.id.content_title2))
							.setText("");

					((TextView) itemView.findViewById(R.id.content_title))
							.setText("");
					((TextView) itemView.findViewById(R.id.content_right_text))
							.setText("");
					((TextView) itemView.findViewById(R.id.center_text))
							.setText(item.optString("emptyText"));

					itemView.findViewById(R.id.bottom_line).setVisibility(
							View.INVISIBLE);

					break;
				case CELL_DREAM:

					TextView txtAddDream = (TextView) itemView
							.findViewById(R.id.textAddDream);
					txtAddDream.setVisibility(View.INVISIBLE);
					// A dream row built from a copy of baseInfo carries its keys, while the bare
					// placeholder row has only "cellType" and shows the add prompt.
					if (item.has("name")) {
						itemView.findViewById(R.id.view_dream).setVisibility(
								View.VISIBLE);

						((TextView) itemView.findViewById(R.id.textName))
								.setText(String.format(
										getString(R.string.dream_to),
										item.optString("dream_name")));
						// In Chinese locales the year and month come from characters 0 to 3 and 5
						// to 6 of "yyyy-MM-dd". Otherwise the whole date is shown as "MMM yyyy". A
						// short or unparsable date shows the raw string.
						try {
							String time = TaskParams
									.isChineseLocale(context)
									? String.format(
									getString(R.string.dream_build_time),
									item.optString("dream_date").substring(0,
											4),
									item.optString("dream_date").substring(5,
											7))
									: String
									.format(getString(R.string.dream_build_time),
											AndroidUtils.convertDateFormat(
													item.optString("dream_date"),
													"yyyy-MM-dd",
													"MMM yyyy"));
							((TextView) itemView.findViewById(R.id.textTime))
									.setText(time);
						} catch (Exception e) {
							((TextView) itemView.findViewById(R.id.textTime))
									.setText(item.optString("dream_date"));
						}

						ImageLoaderHelper
								.displayByType(
										item.optString("dream_img"),
										(ImageView) itemView
												.findViewById(R.id.imageView),
										2);

					} else {
						((ImageView) itemView.findViewById(R.id.imageView))
								.setImageResource(R.drawable.dream_icon_app);

						itemView.findViewById(R.id.view_dream).setVisibility(
								View.INVISIBLE);
						txtAddDream.setVisibility(View.VISIBLE);
						txtAddDream.setText(getString(R.string.join_my_dream));

					}
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The row object is never null here, so the editor receives baseInfo
							// once it is loaded.
							openDreamEditor(item);
						}
					});

					break;
				case CELL_ACHIEVE:
					((TextView) itemView.findViewById(R.id.text_name))
							.setText(item.optString("mtitle"));
					((TextView) itemView.findViewById(R.id.text_awards))
							.setText(item.optString("stitle"));
					ImageView imgView = (ImageView) itemView
							.findViewById(R.id.image);

					imgView.setBackground(ShapeDrawables
							.createRoundedDrawable(
									context,
									Color.parseColor("#ECECEC"), 3));

					ImageLoaderHelper.displayDefault(item.optString("icon"),
							imgView);

					String createDate = item.optString("date");
					TextView dateView = (TextView) itemView
							.findViewById(R.id.tv_date);
					dateView.setText(createDate);

					TextView txtStatus = (TextView) itemView
							.findViewById(R.id.tv_status);
					// The raw status is set first; each case below replaces it with a label or
					// hides it.
					txtStatus.setText(item.optString("status"));

					if (createDate.equalsIgnoreCase(""))
						dateView.setVisibility(View.GONE);
					else
						dateView.setVisibility(View.VISIBLE);

					// Status 1, 2 and 3 each get their own label and coloured rounded badge; 0 and
					// any other value hide the badge.
					switch (item.optInt("status")) {
						case 0:
							txtStatus.setVisibility(View.GONE);
							break;
						case 3:
							txtStatus
									.setText(getString(R.string.record_sign3));
							txtStatus.setVisibility(View.VISIBLE);
							txtStatus.setBackground(ShapeDrawables
									.createRoundedDrawable(
											context,
											Color.parseColor("#E84F88"), 3));
							break;
						case 2:
							txtStatus.setText(getString(R.string.diary_sign2));
							txtStatus.setBackground(ShapeDrawables
									.createRoundedDrawable(
											context,
											Color.parseColor("#E88A2D"), 3));
							txtStatus.setVisibility(View.VISIBLE);
							break;

						case 1:
							txtStatus.setText(getString(R.string.record_sign2));
							txtStatus.setBackground(ShapeDrawables
									.createRoundedDrawable(
											context,
											Color.parseColor("#3878DE"), 3));
							txtStatus.setVisibility(View.VISIBLE);
							break;
						default:
							txtStatus.setVisibility(View.GONE);
							break;
					}

					if (nexttype == CELL_ACHIEVE) {
						itemView.findViewById(R.id.bottom_line).setVisibility(
								View.VISIBLE);
					} else {
						itemView.findViewById(R.id.bottom_line).setVisibility(
								View.INVISIBLE);
					}

					itemView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity,
									EditAchievementActivity.class);
							intent.putExtra("data", item.toString());
							startActivityForResult(intent, 1015);

						}
					});

					break;

				case CELL_SCHOOL:

					// Consecutive school rows are separated by a line; the last one before another
					// kind of row is not.
					if (nexttype == CELL_SCHOOL) {
						itemView.findViewById(R.id.bottom_line).setVisibility(
								View.VISIBLE);
					} else {
						itemView.findViewById(R.id.bottom_line).setVisibility(
								View.INVISIBLE);
					}
					final View viewSchool = itemView
							.findViewById(R.id.view_school);
					final View viewAdd = itemView.findViewById(R.id.view_add_school);
					RelativeLayout.LayoutParams schoolParams = (RelativeLayout.LayoutParams) viewSchool
							.getLayoutParams();
					RelativeLayout.LayoutParams addSchoolParams = (RelativeLayout.LayoutParams) viewAdd
							.getLayoutParams();
					// The left margin of both blocks is 65dp in Chinese locales and 100dp
					// otherwise.
					if(TaskParams.isChineseLocale(context)) {
						schoolParams.leftMargin = DensityUtils.dipToPx(context, 65);
						addSchoolParams.leftMargin = DensityUtils.dipToPx(context, 65);
					}else {
						schoolParams.leftMargin = DensityUtils.dipToPx(context, 100);
						addSchoolParams.leftMargin = DensityUtils.dipToPx(context, 100);
					}
					viewSchool.setLayoutParams(schoolParams);
					viewAdd.setLayoutParams(addSchoolParams);
					String schoolType = "";
					final TextView txtType = (TextView) itemView
							.findViewById(R.id.textType);
					// Both blocks start hidden because the view may be recycled from the other
					// kind of school row.
					viewSchool.setVisibility(View.GONE);
					viewAdd.setVisibility(View.GONE);
					JSONObject extObj;
					// Rows with "id" are saved records; rows without one are the placeholders
					// built from remainingTypes.
					if (item.has("id")) {
						viewSchool.setVisibility(View.VISIBLE);
						extObj = null;
						try {
							extObj = new JSONObject(item.optString("ext_json"));
							schoolType = extObj.optString("type");
							((TextView) itemView.findViewById(R.id.textName))
									.setText(extObj.optString("name"));
							// A record whose ext status is "2" shows the wish-school label instead
							// of its period.
							if(extObj.optString("status").equalsIgnoreCase("2"))
								((TextView) itemView.findViewById(R.id.textTime))
										.setText(getString(R.string.wishSchool));
							else
								((TextView) itemView.findViewById(R.id.textTime))
									.setText(formatPeriod(item
										.optString("value")));
							txtType.setText(translateSchoolType(schoolType));

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						viewAdd.setVisibility(View.VISIBLE);
						extObj = null;

						schoolType = translateSchoolType(item.optString("type"));
						txtType.setText(schoolType);

						// The join prompt depends on the translated type; types matching none of
						// the four names keep the prompt already on the view.
						if (schoolType.equalsIgnoreCase(getString(R.string.kindergarten)) ||
								schoolType.equalsIgnoreCase(getString(R.string.primarySchool)))
							((TextView)itemView.findViewById(R.id.textJoin)).setText(getString(R.string.joinSchool));
						else if(schoolType.equalsIgnoreCase(getString(R.string.middleSchool)) ||
								schoolType.equalsIgnoreCase(getString(R.string.hightSchool)))
							((TextView)itemView.findViewById(R.id.textJoin)).setText(getString(R.string.joinWishSchool));
					}

					final JSONObject schoolExt = extObj;
					final String type = schoolType;
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int cate_type = item.optInt("cate_type");
							Intent intent = new Intent(activity,
									EditUserInfoActivity.class);

							boolean edit = true;
							// An existing record is opened without a schoolType unless its ext
							// status is "2"; placeholders always pass one.
							if(item.has("id")) {
								if (null != schoolExt && schoolExt.optString("status").equalsIgnoreCase("2")) {
									edit = true;
								} else if (item.has("id")) {
									edit = false;
								}
							}
							if (edit){
								// In English locales the name is mapped back to its Chinese name
								// by index, because both arrays share indexes; a name with no
								// match sends no schoolType.
								if(!TaskParams.isChineseLocale(context)){
									for(int i=0; i<typeNamesEn.length; i++){
										if(typeNamesEn[i].equalsIgnoreCase(type)) {
											intent.putExtra("schoolType", typeNamesCn[i]);
											break;
										}
									}
								}else {
									intent.putExtra("schoolType", type);
								}
							}
							intent.putExtra("type", cate_type);
							intent.putExtra("editType", EditUserInfoActivity.EDIT_TYPE_SCHOOL);
							if (item.has("id"))
								intent.putExtra("data", item.toString());
							startActivityForResult(intent, 1015);
						}
					});


					break;
			}
		}


	}

	/**
	 * Chinese type names that still have no school record; filled by loadRemainingTypes while
	 * buildListItems runs.
	 */
	ArrayList<String> remainingTypes = new ArrayList<>();

	/**
	 * Parallel arrays loaded on first use; the same index names the same type in both languages.
	 */
	String[] typeNamesCn;
	String[] typeNamesEn;
	/**
	 * Returns the locale's name at the index of the first Chinese name that contains type, so a
	 * short value matches the first longer name that includes it. For example, a type equal to
	 * typeNamesCn[2] gives typeNamesEn[2] in English locales. Null or empty gives "", and no match
	 * returns the input unchanged.
	 */
	public String translateSchoolType(String type){
		if(null == type || type.equalsIgnoreCase(""))
			return "";
		if(null == typeNamesCn){
			typeNamesCn = getResources().getStringArray(R.array.edit_arc_type_arr_cn);
			typeNamesEn = getResources().getStringArray(R.array.edit_arc_type_arr_en);
		}
		int i =0;
		for(; i < typeNamesCn.length; i++){
			if(typeNamesCn[i].contains(type)) {
				if (TaskParams.isChineseLocale(activity))
					type = typeNamesCn[i];
				else
					type = typeNamesEn[i];
				return type;
			}
		}
		return type;
	}

	/**
	 * Returns no rows until baseInfo is loaded. Otherwise it returns five rows in order: gender,
	 * birthday, about, dream category and dream.
	 */
	protected JSONArray buildHeaderItems() {
		JSONArray array = new JSONArray();
		JSONObject base = baseInfo;
		if (base == null)
			return array;

		JSONObject catObj = new JSONObject();
		try {
			catObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CATEGORY);
			catObj.put("key", getString(R.string.user_center_title1));
			catObj.put("value", "");
			catObj.put("edit", true);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		JSONObject genderObj = new JSONObject();
		JSONObject birthObj = new JSONObject();
		JSONObject aboutObj = new JSONObject();
		JSONObject categoryObj = new JSONObject();

		JSONObject dreamObj = new JSONObject();
		try {
			// A sex of 0 shows nothing, 1 shows the man label, and any other value shows the woman
			// label.
			String gender = baseInfo.optInt("sex") == 0 ? ""
					: baseInfo.optInt("sex") == 1 ? getString(R.string.user_center_gender_man)
					: getString(R.string.user_center_gender_woman);

			genderObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CONTENT);
			genderObj.put("name", getString(R.string.user_center_gender));
			genderObj.put(ItemType.ITEM_TYPE_KEY, ItemType.ITEM_PICK);
			genderObj.put("value", gender);

			birthObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CONTENT);
			birthObj.put("name", getString(R.string.user_center_birthday));
			String[] range = baseInfo.optString("birthday").split("-");

			// A birthday needs three "-" parts. Chinese locales fill the ymd format with them;
			// others show "MMM dd yyyy". The age text is then appended after two spaces.
			String birthday = range == null
					|| range.length < 3 ? "" : (TaskParams
					.isChineseLocale(activity) ? String.format(
					getString(R.string.user_center_ymd), range[0], range[1],
					range[2]) : AndroidUtils.convertDateFormat(baseInfo
					.optString("birthday"), "yyyy-MM-dd", "MMM dd yyyy"));

			birthday = birthday + "  "
					+ String.format(
					getString(R.string.user_center_age_of),
					baseInfo
							.optString("age") + " ");
			// For an age of 1 or less, every lowercase "s" in the combined text is removed.
			if (baseInfo.optInt("age") <= 1)
				birthday = birthday.replace("s", "");

			birthObj.put("value", birthday);
			birthObj.put(ItemType.ITEM_TYPE_KEY, ItemType.ITEM_DATE);

			aboutObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CONTENT);
			aboutObj.put("name", getString(R.string.user_center_about));
			aboutObj
					.put("value", baseInfo.optString("summary"));
			aboutObj.put(ItemType.ITEM_TYPE_KEY, ItemType.ITEM_NAV);

			categoryObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CATEGORY);
			categoryObj.put("key", getString(R.string.user_center_dream));

			// isNull is true for a missing key or a JSON null. Only then does the dream row stay a
			// bare object with just "cellType", which bind shows as the add prompt.
			if(!(baseInfo.isNull("dream_name"))) {
				dreamObj = new JSONObject(baseInfo.toString());
			}
			dreamObj.put(CellHolder.CELL_TYPE_KEY,
					CellHolder.CELL_DREAM);

		} catch (Exception e2) {
			// An exception here stops the filling of later rows, but all five are still added.
			e2.printStackTrace();
		}

		array.put(genderObj);
		array.put(birthObj);
		array.put(aboutObj);

		array.put(categoryObj);
		array.put(dreamObj);

		return array;
	}

	/**
	 * For each section it adds a category row whose add text carries the section type. After that
	 * come the section's records tagged by type, or a single empty row when a non-school section
	 * has none. Type 1 sections list their records first, then one placeholder per school type
	 * still without a record.
	 */
	protected JSONArray buildListItems(JSONArray items) {
		JSONArray array = new JSONArray();

		if (items == null || items.length() == 0)
			return array;

		for (int i = 0; i < items.length(); i++) {
			JSONObject obj = items.optJSONObject(i);
			if (obj == null)
				continue;

			// remainingTypes must be refreshed before the placeholder loop at the end of this
			// iteration.
			if (obj.optInt("type") == 1) {
				loadRemainingTypes(obj.optJSONArray("items"));
			}

			JSONObject catObj = new JSONObject();
			try {
				catObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CATEGORY);
				catObj.put("key", obj.optString("category"));
				catObj.put("value", getString(R.string.user_center_add));
				catObj.put("type", obj.optInt("type"));
				array.put(catObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONArray ary = obj.optJSONArray("items");
			if (ary == null || ary.length() == 0) {
				if (obj.optInt("type") != 1) {
					JSONObject emptyObj = new JSONObject();
					try {
						emptyObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_EMPTY);
						emptyObj.put("emptyText", getString(R.string.user_center_empty));
						array.put(emptyObj);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			} else {
				for (int j = 0; j < ary.length(); j++) {

					JSONObject innerObj = ary.optJSONObject(j);

					if (innerObj == null)
						continue;
					try {

						// The tags are written into the objects of the array passed in, which is
						// expandItems, so they stay there for later rebuilds.
						switch (obj.optInt("type")) {
							case 1:
								innerObj.put(ItemType.ITEM_TYPE_KEY, ItemType.ITEM_SCHOOL);
								innerObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_SCHOOL);

								// A bad ext_json throws after "cellType" is set; the catch logs it
								// and the row is still added.
								JSONObject extObj = new JSONObject(innerObj.optString("ext_json"));
								// If ext_json carries school_type but no type, the value is copied
								// into "type". The school cell reads only "type".
								if (extObj.has("school_type") && !extObj.has("type")) {
									extObj.put("type", extObj.optString("school_type"));
									innerObj.put("ext_json", extObj.toString());
								}

								break;
							case 2:
								// 參與活動
								innerObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CONTENT);
								innerObj.put(ItemType.ITEM_TYPE_KEY, ItemType.ITEM_AWARD);
								break;
							case 3:
								innerObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_ACHIEVE);
								break;
							case 4:
								// 专长和成就
								innerObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CONTENT);
								break;
							default:
								innerObj.put(CellHolder.CELL_TYPE_KEY, CellHolder.CELL_CONTENT);
								break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// A record left without "cellType" is skipped, and its category's type becomes
					// 0, which disables the add action.
					if (innerObj.has("cellType")) {
						array.put(innerObj);
					} else {
						try {
							catObj.put("type", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// placeholder rows for the types without an item
			if (obj.optInt("type") == 1) {
				if (remainingTypes != null && remainingTypes.size() > 0) {
					for (String type : remainingTypes) {
						JSONObject noreadObj = new JSONObject();
						try {
							noreadObj.put("type", type);
							noreadObj.put("cate_type", obj.optInt("type"));
							noreadObj.put(CellHolder.CELL_TYPE_KEY,
									CellHolder.CELL_SCHOOL);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						array.put(noreadObj);
					}
				}
			}
		}
		return array;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Bitmap bitmap = null;

		switch (requestCode) {
			// 203 is the request code CropImage uses. The cropped image is decoded from its URI
			// and uploaded; a failed decode uploads nothing.
			case 203:

				CropImageView.CropResult result = CropImage.getActivityResult(data);
				if (resultCode == Activity.RESULT_OK) {
					Uri resultUri = result.getUri();
					bitmap = FileHelper.decodeBitmapFromUri(activity, resultUri);

					if (null != bitmap) {
						uploadAvatar(bitmap);
					}
				} else if (resultCode == 204) {
					result.getError();
				}
				break;
			case 1015:

				if (null == data)
					return;

				// Only the displayed rows are filtered; expandItems keeps the record until the
				// next user-info result replaces it.
				if (data.hasExtra("delId")) {
					// delete item
					String delId = data.getStringExtra("delId");
					JSONArray ary = new JSONArray();
					if (items != null && items.length() > 0) {
						for (int i = 0; i < items.length(); i++) {
							JSONObject obj = items.optJSONObject(i);
							if (obj == null)
								continue;
							if (!obj.optString("id")
									.equalsIgnoreCase(delId)) {
								ary.put(obj);
							}

						}
					}
					items = ary;

				} else if (data.hasExtra("data")) {
					// new record done
					JSONObject dataObj = null;
					// Unparsable data merges an empty object; a missing "type" extra gives 0,
					// which matches only a section of type 0.
					try {
						dataObj = new JSONObject(data.getStringExtra("data"));
					} catch (JSONException e) {
						e.printStackTrace();
						dataObj = new JSONObject();
					}
					int types = data.getIntExtra("type", 0);
					mergeItem(dataObj, types);
				}
				break;

			case 1034:
				reloadUserInfo();
				// Returns before notifyDataSetChanged; the reload's result refreshes the adapter.
				return;

			case 1013:

				if (null == data)
					return;

				try {
					bitmap = BitmapFactory.decodeStream(activity
							.getContentResolver().openInputStream(cameraUri));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				uploadAvatar(bitmap);
				break;
			case 1012:
				reloadUserInfo();
				break;
			case 1001:
				// from camera
				if (resultCode == 123) {
					return;
				}
				File file = new File(photoPath);
				// From API 24 a FileProvider content URI is passed to the cropper instead of a
				// file URI.
				if (Build.VERSION.SDK_INT >= 24) {
					startCrop(FileProvider.getUriForFile(activity,
							"hk.calberio.kdg.fileprovider",
							file));
				} else {
					startCrop(Uri.fromFile(file));
				}
				break;
			case 1002:
				// from album selected pics
				try {
					// Any failure, such as an empty selection, is swallowed and no crop starts.
					File file1 = new File(ImageUtils.selectedPaths.get(0));
					if (Build.VERSION.SDK_INT >= 24) {
						startCrop(FileProvider.getUriForFile(activity,
								"hk.calberio.kdg.fileprovider",
								file1));
					} else {
						startCrop(Uri.fromFile(file1));
					}

				} catch (Exception e) {

				}

				break;
		}
		// Redraws after the branches that changed items locally.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view must exist before reloadUserInfo, which calls listView.startRefresh.
		initView();
		reloadUserInfo();
		// Assumes the host is a RecordActivity; a "dreamObj" extra in its launch intent opens the
		// dream editor at once, and an unparsable extra opens it without data.
		Intent intent = ((RecordActivity) activity).getLaunchIntent();
		if (null != intent) {
			if (intent.hasExtra("dreamObj")) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(intent.getStringExtra("dreamObj"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				openDreamEditor(obj);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending requests of all three types are cancelled, so no callback reaches the destroyed
		// fragment.
		TaskParams.getInstance(activity).cancelRequest(TaskType.TaskType_UserInfo,
				this);
		TaskParams.getInstance(activity).cancelRequest(
				TaskType.TaskType_Uploadfile, this);
		TaskParams.getInstance(activity).cancelRequest(
				TaskType.TaskType_UserModify, this);

		resetPhotoState();
	}

	@Override
	public void onEventMainThread(EventMessage event) {
		super.onEventMainThread(event);
		// A record change elsewhere triggers a full reload and a header refresh.
		if (event.type == EventType.Event_Update_Record) {
			reloadUserInfo();
			refreshHeader();
		}
	}

	/**
	 * Reads the current user without a null check, unlike refreshHeader. The reply is handled as
	 * TaskType_UserInfo in onTaskResult.
	 */
	protected void reloadUserInfo() {
		JSONObject user = TaskParams.getInstance(activity).getCurrentUser();

		listView.startRefresh();
		TaskParams.getInstance(activity).executeTask(
				TaskParams.buildUserInfoParams(user.optString("userid"), true),
				UserProfileFragment.this);
	}

	/**
	 * The crop is square with guidelines and is started on the host activity, so its 203 result
	 * arrives there first.
	 */
	public void startCrop(Uri imageUri) {
		CropImage.activity(imageUri)
				.setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1)
				.start(activity);
	}

	/**
	 * The header shows head_img, name_zh and name_en from TaskParams' current user, not from
	 * baseInfo, and nothing changes if no user is stored.
	 */
	protected void refreshHeader() {
		JSONObject user = TaskParams.getInstance(activity).getCurrentUser();

		if(user == null) {
			return;
		}
		headerView.findViewById(R.id.profile_photo).setVisibility(View.VISIBLE);
		ImageView imgView = (ImageView) headerView
				.findViewById(R.id.user_header);
		ImageLoaderHelper.displayByType(
				user.optString("head_img"), imgView, 3);
		((TextView)headerView.findViewById(R.id.tv_content)).setText(user.optString("name_zh"));
		((TextView)headerView.findViewById(R.id.user_name)).setText(user.optString("name_en"));

	}

}
