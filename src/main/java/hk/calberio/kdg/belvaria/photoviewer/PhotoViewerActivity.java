/*
 * Shows a swipeable full-screen viewer for the list of media beans passed in the launching intent,
 * with one page per bean. Images get a PhotoViewerFragment, videos a TencentVodFragment, and any
 * other or null bean a blank Fragment, so page and list indexes stay equal. The shared fields
 * position and currentBean follow the selected page, and the collect, download and detail actions
 * all act on them. Server calls go through TaskParams, and their results come back through
 * onTaskResult, which fills the detail popup or reloads it after the "about me" flag is set.
 */
package hk.calberio.kdg.belvaria.photoviewer;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.prirario.widget.CustomPopupWindow;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.AlbumConfig;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MediaSaver;
import hk.beldelix.widget.BaseAdapter;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoViewerActivity extends BaseActivity
		implements View.OnClickListener{

	private ViewPager viewPager;
	private int originalOrientation;


	private ImageView collectImg;
	private ImageView downImg;
	private ImageView msgImg;
	private ImageView closeImg;

	private ArrayList<Fragment> fragments;
	private DSMediaBean currentBean;
	private List<DSMediaBean> mediaList;
	private int position;
	private boolean isEdit;

	//based on album
	private boolean isAiAlbum;

	/**
	 * Acts only on currentBean. A bean that already has local media stops with a message. Type 1
	 * shows the loading dialog and starts SaveImageTask, whose onPostExecute removes the dialog
	 * again. Type 2 hands off to the current page's video fragment. The cast holds because
	 * initViewPager builds a TencentVodFragment for every type 2 bean at the same index. Other
	 * types do nothing.
	 */
	private void downloadCurrent(){
		if(currentBean == null)
			return;

		if(currentBean.getLocalMedia() != null){
			showSimpleMessage("您本地已經有此文件了");
			return;
		}

		if(currentBean.getDataType() == 1){
			showLoadingDialog(DIALOG_LOADING);
			new SaveImageTask().execute();
		}

		if(currentBean.getDataType() == 2){
			((TencentVodFragment)fragments.get(viewPager.getCurrentItem())).downloadMedia();
		}
	}

	/**
	 * Position defaults to 0 and must be a valid index whenever the list is non-empty, or get
	 * throws. For example, a list of 3 beans with position 2 selects the third bean. An absent
	 * list becomes empty and leaves currentBean null, so toggleCollect, updateCollectIcon and
	 * downloadCurrent return early.
	 */
	private void readIntentExtras(){
		mediaList = getIntent().getParcelableArrayListExtra("mediaList");
		position = getIntent().getIntExtra("position", 0);
		isEdit = getIntent().getBooleanExtra("isEdit", false);
		isAiAlbum = getIntent().getBooleanExtra("isAiAlbum", false);

		if(mediaList == null){
			mediaList = new ArrayList<>();
		}

		currentBean = mediaList.isEmpty() ? null : mediaList.get(position);
	}

	private CustomPopupWindow detailPopup;
	/**
	 * Builds the full-screen "detail" popup once. Its dismiss listener resumes the video on the
	 * current page, which pairs with the pauseVideo call in showDetailPopup. The listener reads
	 * fragments only when the popup is dismissed, so fragments must exist by then.
	 */
	private void initDetailPopup(){
		LinearLayout detailLayout = (LinearLayout) View.inflate(activityContext, R.layout.dialog_aialbum_detail, null);
		detailPopup = new CustomPopupWindow(detailLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		detailPopup.setFocusable(true);
		detailPopup.setBackgroundDrawable(new ColorDrawable(0));
		detailPopup.setOutsideTouchable(true);
		detailPopup.setAnimationStyle(R.style.AnimBottom);

		detailPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				Fragment fragment = fragments.get(position);

				if(fragment instanceof TencentVodFragment){
					((TencentVodFragment)fragment).resumeVideo();
				}
			}
		});

		detailLayout.findViewById(R.id.close_btn).setOnClickListener(view -> dismissDetailPopup(view));
	}

	/**
	 * Builds fragments in step with mediaList, so that getItem(i) and mediaList.get(i) refer to
	 * the same bean. Then it opens the pager at the page given in the intent.
	 */
	private void initViewPager(){
		fragments = new ArrayList<>();
		for(int i=0; i<mediaList.size(); i++){
			DSMediaBean bean = mediaList.get(i);
			if(bean == null || (bean.getDataType() != 1 && bean.getDataType() != 2)){
				// an empty page keeps page index equal to list index
				fragments.add(new Fragment());
				continue;
			}
			//resouce image
			if(bean.getDataType() == 1) {
				fragments.add(PhotoViewerFragment.newInstance(bean));
			}

			//resouce video
			if(bean.getDataType() == 2) {
				if(bean.getLocalMedia() != null)
					fragments.add(TencentVodFragment.newInstance(bean));
				else
					fragments.add(TencentVodFragment.newInstance(bean));
			}
		}

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				position = i;
				// Every bean gets a page when fragments are built, so page i matches mediaList
				// index i.
				currentBean = mediaList.get(position);
				updateCollectIcon();
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		// currentBean was already set in readIntentExtras, so the first page's icons do not depend
		// on onPageSelected running for this jump.
		viewPager.setCurrentItem(position);
	}

	private void dismissDetailPopup(View view){
		detailPopup.dismiss();
	}

	private void loadMediaDetail(String id){
		HashMap<String, Object> params = TaskParams.albumFileGet(id);
		TaskParams.getInstance(this).request(params, this);
	}

	/**
	 * Reads the id from fileDetailObject, which showDetail sets before it wires the checkbox that
	 * calls this method. The loading dialog is removed in onTaskResult.
	 */
	private void setMeFlag(){
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = TaskParams.albumFileSetMe(fileDetailObject.optString("id"));
		TaskParams.getInstance(this).request(params, this);
	}

	/**
	 * Sets icon visibility. An AI album hides collect and shows the message icon. It shows
	 * download only when AlbumConfig.downloadAuth is on and the approvalState extra is not 1.
	 * Outside an AI album, collect shows and message hides, and download keeps its layout
	 * visibility. Edit mode runs last and hides all three icons, whatever the earlier branches
	 * set.
	 */
	private void initView(){
		collectImg = (ImageView) findViewById(R.id.collect_img);
		downImg = (ImageView) findViewById(R.id.down_img);
		closeImg = (ImageView) findViewById(R.id.close_img);
		msgImg = (ImageView) findViewById(R.id.msg_img);

		collectImg.setOnClickListener(this);
		downImg.setOnClickListener(this);
		closeImg.setOnClickListener(this);
		msgImg.setOnClickListener(this);

		updateCollectIcon();

		if(isAiAlbum) {
			collectImg.setVisibility(View.GONE);
			msgImg.setVisibility(View.VISIBLE);
			//hide download in Ai album
			if(AlbumConfig.downloadAuth){
				int approvalState = getIntent().getIntExtra("approvalState", 0);
				if(approvalState == 1)
					downImg.setVisibility(View.GONE);
				else
					downImg.setVisibility(View.VISIBLE);
			}else
				downImg.setVisibility(View.GONE);
		}else{
			collectImg.setVisibility(View.VISIBLE);
			msgImg.setVisibility(View.GONE);
		}

		if(isEdit){
			downImg.setVisibility(View.GONE);
			collectImg.setVisibility(View.GONE);
			msgImg.setVisibility(View.GONE);

		}
	}

	/**
	 * Maps the bean's data type to a request type: 1 becomes 3, 2 becomes 4, and anything else
	 * stays 0. For example, a collected image with id "a" sends isCollect 1 and mediaType 3. The
	 * EventBus message always goes out, with the edit event type in edit mode. It also includes
	 * the local path when the bean has local media.
	 */
	private void postCollectState(){
		String activityId = LessonStore.getLessonData().optString("id");
		String mediaId = currentBean.getId();
		int mediaType = 0;
		if(currentBean.getDataType() == 1)
			mediaType = 3;
		else if(currentBean.getDataType() == 2)
			mediaType = 4;

		JSONObject collectObject = new JSONObject();
		try {
			collectObject.put("isCollect", currentBean.isCollected() ? 1 : 0);
			collectObject.put("id", mediaId);
			if(currentBean.getLocalMedia() != null)
				collectObject.put("path", currentBean.getLocalMedia().getPath());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(isEdit)
			EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect_Edit, collectObject));
		else
			EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect, collectObject));

		//only post collected online files on preview
		if(TextUtils.isEmpty(mediaId))
			return;

		HashMap<String, Object> params = TaskParams.collectMedia(activityId, mediaType, mediaId, currentBean.isCollected() ? 1 : 0);
		TaskParams.getInstance(activityContext).request(params, this);
	}

	/**
	 * Flips the flag before posting, so postCollectState reports the new state rather than the old
	 * one.
	 */
	private void toggleCollect(){
		if(currentBean == null)
			return;
		currentBean.setCollected(!currentBean.isCollected());
		updateCollectIcon();

		postCollectState();
	}

	private void updateCollectIcon(){
		if(currentBean == null)
			return;
		if(currentBean.isCollected())
			collectImg.setImageResource(R.drawable.icon_ds_pre_collect_on);
		else
			collectImg.setImageResource(R.drawable.icon_ds_pre_collect_off);
	}

	private JSONObject fileDetailObject;
	/**
	 * Keeps the detail object for setMeFlag and fills the popup from it. Role 1 sees the file
	 * name, uploader and date. Other roles have those rows, the student heading and the divider
	 * hidden, and the title changed.
	 */
	private void showDetail(JSONObject object){
		if(object == null)
			return;

		fileDetailObject = object;

		View detailLayout = detailPopup.getContentView();

		TextView photoNameTv = (TextView) detailLayout.findViewById(R.id.photo_name_tv);
		TextView uploadDateTv = (TextView) detailLayout.findViewById(R.id.upload_date_tv);
		TextView uploadUserTv = (TextView) detailLayout.findViewById(R.id.upload_user_tv);
		ImageView checkImg = (ImageView) detailLayout.findViewById(R.id.child_check_img);
		TextView flagTv = (TextView) detailLayout.findViewById(R.id.flag_tv);
		TextView nullTv = (TextView) detailLayout.findViewById(R.id.null_tv);



		if(userRole == 3)
			flagTv.setText(R.string.album_flag_child);
		else
			flagTv.setText(R.string.album_flag_teacher);

		if(userRole == 1){
			photoNameTv.setText(getString(R.string.album_photo_name) + "：" + fileDetailObject.optString("fileName"));
			uploadUserTv.setText(getString(R.string.album_upload_user) + "：" + fileDetailObject.optString("createUserName"));
			uploadDateTv.setText(getString(R.string.album_upload_date) + "：" + fileDetailObject.optString("createTime"));
		}else{
			detailLayout.findViewById(R.id.photo_name_layout).setVisibility(View.GONE);
			detailLayout.findViewById(R.id.upload_user_layout).setVisibility(View.GONE);
			detailLayout.findViewById(R.id.upload_date_layout).setVisibility(View.GONE);

			detailLayout.findViewById(R.id.student_tv).setVisibility(View.GONE);
			detailLayout.findViewById(R.id.line).setVisibility(View.GONE);
			TextView titleTv = (TextView) detailLayout.findViewById(R.id.title_tv);
			titleTv.setText(R.string.album_about_student);
		}


		// The checkbox mirrors aboutMe. Clicking it calls setMeFlag, and the Set_Me result reloads
		// the detail, which redraws the box.
		if(fileDetailObject.optBoolean("aboutMe")){
			checkImg.setImageResource(R.drawable.check_box_selected);
		}else{
			checkImg.setImageResource(R.drawable.check_box_unselected);
		}

		checkImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMeFlag();
			}
		});

//当前图片有多少同班的人，这个字段
		JSONArray userArray = fileDetailObject.optJSONArray("users");

		GridView gridView = (GridView) detailLayout.findViewById(R.id.gridView);
		// A new adapter is made each time the detail loads, and its rows read from dataArray,
		// which setData fills below.
		BaseAdapter userAdapter = new BaseAdapter(PhotoViewerActivity.this) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null)
					convertView =  LayoutInflater.from(activityContext).inflate(R.layout.item_media_user_grid, null);

				JSONObject userObject = dataArray.optJSONObject(position);

				// Four square cells share the width left after a 32dp margin. For example, on a
				// 1080px screen where dpToPx gives 96, each cell is (1080 − 96) / 4 = 246px.
				int width = (DisplayUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 32)) / 4;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
				ImageView headImg = (ImageView) convertView.findViewById(R.id.head_img);
				headImg.setLayoutParams(params);
				ImageLoaderHelper.displayByType(userObject.optString("headImg"), headImg, 3);

				TextView classTv = (TextView) convertView.findViewById(R.id.class_tv);
				TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
				ImageView aboutImg = (ImageView) convertView.findViewById(R.id.about_img);

				nameTv.setText(userObject.optString("name"));
				if(TextUtils.isEmpty(userObject.optString("classno")))
					classTv.setVisibility(View.GONE);
				else{
					classTv.setVisibility(View.VISIBLE);
					classTv.setText(userObject.optString("classno"));
				}

				return convertView;
			}
		};

		gridView.setAdapter(userAdapter);
		userAdapter.setData(userArray);

		// A null or empty users array shows the empty-state text instead of the grid.
		if(userArray == null || userArray.length() == 0)
			nullTv.setVisibility(View.VISIBLE);
		else
			nullTv.setVisibility(View.GONE);
	}

	/**
	 * The popup opens at once, and its fields are filled when the detail request for currentBean
	 * returns through onTaskResult. Video on the current page is paused first and resumed by the
	 * dismiss listener.
	 */
	private void showDetailPopup(){
		Fragment fragment = fragments.get(position);
		if(fragment instanceof TencentVodFragment){
			((TencentVodFragment)fragment).pauseVideo();
		}

		detailPopup.showAtLocation((View) findViewById(R.id.content_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		loadMediaDetail(currentBean.getId());
	}

	public boolean isAiAlbum() {
		return isAiAlbum;
	}

	/**
	 * Every result removes the loading dialog, including results of requests that never showed it.
	 * Errors show their message. Results that are not a JSONObject are ignored.
	 */
	@Override
	public void onTaskResult(ApiTask.TaskType type, Object data) {
		super.onTaskResult(type, data);
		removeDialog(DIALOG_LOADING);

		if (data instanceof Error) {
			Error error = (Error)data;
			showSimpleMessage(error.getMessage());
			return;
		}

		JSONObject object = null;
		if (data instanceof JSONObject)
			object = (JSONObject) data;

		if(null == object)
			return;

		switch (type){
			case TaskType_Album_File_Get:
				showDetail(object);
				break;

			case TaskType_Album_File_Set_Me:
				// Tells listeners the flag changed, then refetches the detail so the popup shows
				// the server's updated aboutMe and users.
				EventBus.getDefault().post(new EventMessage(EventType.Event_Album_Flag_Photo, getClass()));
				loadMediaDetail(currentBean.getId());
				break;
		}
	}

	/**
	 * Serves pages straight from the fragments list, so its count and order are those of
	 * mediaList.
	 */
	public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager vpContainer = (ViewPager) container;
			vpContainer.addView(fragments.get(position).getView());
			return fragments.get(position);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.collect_img:
				toggleCollect();
				break;

			case R.id.down_img:
				downloadCurrent();
				break;

			case R.id.close_img:
				finish();
				break;

			case R.id.msg_img:
				//show photo detail
				showDetailPopup();
				break;
		}
	}

	/**
	 * readIntentExtras must run first, because initView reads isAiAlbum, isEdit and currentBean.
	 * The same fade transition is applied here and in finish.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);

		setContentView(R.layout.activity_photo_viewer);

		originalOrientation = getWindow().getAttributes().screenOrientation;

		readIntentExtras();

		initView();
		initViewPager();
		initDetailPopup();
	}

	/**
	 * Downloads the current image in the background and saves it to the gallery.
	 */
	class SaveImageTask extends AsyncTask<String, Object, Object>{

		@Override
		protected Object doInBackground(String... strings) {
			try {
				// Prefers the dedicated download URL and falls back to the display URL when it is
				// empty.
				String url = TextUtils.isEmpty(currentBean.getDownUrl()) ? currentBean.getUrl() : currentBean.getDownUrl();
				// original size
				return Glide.with(activityContext).download(url).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Either failure returns null, which onPostExecute reports as a "save failed" toast.
			return null;
		}

		@Override
		protected void onPostExecute(Object object) {
			removeDialog(DIALOG_LOADING);
			if(object == null){
				Toast.makeText(activityContext, activityContext.getString(R.string.img_save_fail), Toast.LENGTH_SHORT).show();
				return;
			}

			File file = (File) object;
			MediaSaver.saveToGallery(activityContext, file, 1);
		}
	}

}
