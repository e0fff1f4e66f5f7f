/*
 * Shows one album passed in as a JSON string extra. loadAlbumData parses it and builds a bottom
 * menu that depends on permissions. initView fills the header and wires the buttons, then
 * initPager and initTabs link a pager of AlbumPhotoFragment pages to a tab bar, so that selecting
 * either one moves the other. The order matters because initView reads the album and menuItems
 * parsed first. Photo add, photo delete and album edit events, delivered on the main thread, keep
 * the title and photo count current. The static helpers at the end let listeners reach instance
 * state, while tabBar itself is static, so it holds the tab bar of the most recently created
 * instance.
 */
package hk.calberio.kdg.aialbum;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.fragment.AlbumPhotoFragment;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ScrollViewPager;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailActivity extends BaseActivity
{
	private TextView titleTv,subtitleTv,introductionTv;
	/**
	 * Static, so every instance and getTabBar share the tab bar of the last screen created; its
	 * current position is also what picks the fragment getCurrentFragment returns.
	 */
	private static TabBarView tabBar;
	private TextView introductionDetailTv;
	private ScrollViewPager pager;
	private ArrayList<Fragment> fragments;
	private JSONObject album;
	private String albumId;
	/**
	 * Read from the album JSON and false when missing. addImgAuth controls both the add button and
	 * the delete menu entry, and hasNotApproval gates the approval red dot.
	 */
	private boolean addImgAuth,addVideoAuth,hasNotApproval;
	/**
	 * Bottom menu entries in display order, each with a title and a type code (1 edit, 2 delete, 3
	 * download, 0 cancel) that showMenuDialog switches on.
	 */
	private JSONArray menuItems;
	private ImageView addImg;
	private LinearLayout deleteLayout,introductionLayout;
	private TextView deleteCancelTv,deleteConfirmTv;
	/**
	 * Each entry is added only when its permission holds, but cancel is always appended last, so a
	 * length below 2 means the menu holds nothing but cancel. Any failure while parsing is only
	 * logged, and fields not yet reached stay unset.
	 */
	private void loadAlbumData(){
		try {
			album=new JSONObject(getIntent().getStringExtra("album"));
			albumId=album.optString("id");
			addImgAuth=album.optBoolean("addImgAuth",false);
			addVideoAuth=album.optBoolean("addVideoAuth",false);
			hasNotApproval=album.optBoolean("hasNotApproval",false);
			// AlbumConfig.downloadAuth is a shared static; it decides below whether the download
			// entry is shown.
			AlbumConfig.downloadAuth=album.optBoolean("downloadAuth",false);
			menuItems=new JSONArray();
			//items
			JSONObject item4=new JSONObject();
			item4.put("title",getString(R.string.album_item_edit));
			item4.put("type",1);
			JSONObject item1=new JSONObject();
			item1.put("title",getString(R.string.album_item_delete));
			item1.put("type",2);
			JSONObject item2=new JSONObject();
			item2.put("title",getString(R.string.album_down_photo));
			item2.put("type",3);
			JSONObject item3=new JSONObject();
			item3.put("title",getString(R.string.cancel));
			item3.put("type",0);

			// Edit needs both the shared add-album permission and userRole 1.
			if(AlbumConfig.addAlbumAuth&&userRole==1)
				menuItems.put(item4);
			if(addImgAuth)
				menuItems.put(item1);
			if(AlbumConfig.downloadAuth)
				menuItems.put(item2);

			menuItems.put(item3);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_detail);
		loadAlbumData();
		initView();
		initPager();
		initTabs();
	}

	/**
	 * Every role gets the all and mine pages; userRole 1 also gets approval and unpublished, so
	 * fragment index 3 exists only for that role. The page listener mirrors swipes onto the tab
	 * bar.
	 */
	private void initPager(){
		fragments= new ArrayList<>();
		fragments.add(AlbumPhotoFragment.newInstance(AlbumPhotoFragment.PAGE_TYPE_ALL,albumId));
		fragments.add(AlbumPhotoFragment.newInstance(AlbumPhotoFragment.PAGE_TYPE_MINE,albumId));
		if(userRole==1) {
			fragments.add(AlbumPhotoFragment.newInstance(AlbumPhotoFragment.PAGE_TYPE_APPROVAL, albumId));
			fragments.add(AlbumPhotoFragment.newInstance(AlbumPhotoFragment.PAGE_TYPE_UNPUBLISHED, albumId));
		}
		pager=(ScrollViewPager)findViewById(R.id.pager);
		pager.setAdapter(new AlbumPagerAdapter(getSupportFragmentManager()));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				tabBar.selectPosition(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}
	/**
	 * Serves the prebuilt fragments list by index instead of creating pages, so fragments and
	 * pager pages stay one to one; titles are empty because the separate tab bar draws the labels.
	 */
	public class AlbumPagerAdapter extends FragmentPagerAdapter {


		public AlbumPagerAdapter(FragmentManager fm) {
			super(fm);
		}


		@Override
		public CharSequence getPageTitle(int position) {
			return "";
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
			((ViewPager)container).addView(fragments.get(position).getView());
			return fragments.get(position);
		}
	}

	/**
	 * userRole 1 takes its tab titles from a separate array, matching its larger page set. Tab
	 * cells are inflated once and reused, and bindTab recolours each cell, showing the underline
	 * only on the selected one. Picking a tab moves the pager, and selectPosition(0) starts on the
	 * first tab.
	 */
	private void initTabs() {
		final String[] titles2 = userRole == 1 ? getResources().getStringArray(R.array.album_detail_tabs) : getResources().getStringArray(R.array.album_detail_tabs2);
		tabBar = findViewById(R.id.tabBarView);
		tabBar.setAdapter(new TabBarView.TabAdapter() {
			@Override
			public void onItemFocusChange(View view, boolean isFocus) {
			}

			@Override
			public View getView(int position, View cacheView) {
				return bindTab(position, cacheView, false);
			}

			@Override
			public View getSelectedView(int position, View cacheView) {
				return bindTab(position, cacheView, true);
			}

			public View bindTab(int position, View cacheView, boolean isSelected) {
				if (cacheView == null) {
					cacheView = View.inflate(activityContext, R.layout.tabcell_notice_main, null);
				}
				TextView textView = (TextView) ViewFinder.findCachedView(cacheView, R.id.tv_name);
				textView.setText(titles2[position]);
				View lineView = ViewFinder.findCachedView(cacheView, R.id.view_line);

				if(isSelected){
					lineView.setVisibility(View.VISIBLE);
					textView.setTextColor(Color.parseColor("#5c9be4"));
				}else{
					lineView.setVisibility(View.INVISIBLE);
					textView.setTextColor(Color.parseColor("#262626"));
				}
				return cacheView;
			}

			@Override
			public int getCount() {
				return titles2.length;
			}
		});
		tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				pager.setCurrentItem(position);
			}
		});
		tabBar.selectPosition(0);
	}

	/**
	 * Must run after loadAlbumData, since it reads album, menuItems and addImgAuth to set up the
	 * header, menu button and add button.
	 */
	private void initView() {
		findViewById(R.id.title_left_tv).setVisibility(View.GONE);
		findViewById(R.id.back_btn).setOnClickListener(v->onBackClicked(v));
		titleTv=(TextView) findViewById(R.id.title_tv);
		subtitleTv=(TextView) findViewById(R.id.subtitle_tv);
		ImageView menuBtn=(ImageView) findViewById(R.id.menu_btn);
		menuBtn.setVisibility(View.VISIBLE);
		titleTv.setVisibility(View.VISIBLE);
		subtitleTv.setVisibility(View.VISIBLE);
		introductionLayout=(LinearLayout)findViewById(R.id.introduction_layout);
		introductionTv=(TextView)findViewById(R.id.introduction_tv);
		introductionDetailTv=(TextView)findViewById(R.id.introduction_detail_tv);
		introductionDetailTv.setText(getString(R.string.eshop_detail)+" >");
		introductionDetailTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		if(album!=null){
			titleTv.setText(album.optString("name"));
			// Type is 1-based into the album type names, so type 2 shows albumTypeNames[1]. Type 0
			// leaves the subtitle empty. The names are loaded once and kept in a static.
			if(album.optInt("type")!=0) {
				if(AlbumConfig.albumTypeNames==null)
					AlbumConfig.albumTypeNames = getResources().getStringArray(R.array.album_types_dialog);
				subtitleTv.setText(AlbumConfig.albumTypeNames[album.optInt("type") - 1] + " · " + album.optInt("count") + " " + getString(R.string.album_photo));
			}else{
				subtitleTv.setText("");
			}
			// The introduction row appears only for a non-empty introduction; its detail link
			// shows the full text in a message, read from the album at click time.
			if(!TextUtils.isEmpty(album.optString("introduction"))){
				introductionLayout.setVisibility(View.VISIBLE);
				introductionTv.setText(getString(R.string.album_introduction)+album.optString("introduction"));
			introductionDetailTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSimpleMessage(getAlbumJson(AlbumDetailActivity.this).optString("introduction"));
				}
			});
			}
		}
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMenu(AlbumDetailActivity.this);
			}
		});
		addImg=(ImageView) findViewById(R.id.add_img);
		addImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activityContext, AddPhotoActivity.class);
				intent.putExtra("name", getAlbumJson(AlbumDetailActivity.this).optString("name"));
				intent.putExtra("ablumId",getAlbumId(AlbumDetailActivity.this));
				startActivity(intent);
			}
		});
		deleteLayout=(LinearLayout)findViewById(R.id.delete_layout);
		deleteCancelTv=(TextView)findViewById(R.id.delete_cancel_tv);
		deleteConfirmTv=(TextView)findViewById(R.id.delete_confirm_tv);
		deleteCancelTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.parseColor("#FAFBFC"),50));
		deleteConfirmTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.parseColor("#FF83AC"),50));
		deleteCancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel calls enterSelectMode, which hides the delete bar again and restores the
				// add button and tab switching.
				enterSelectMode();
			}
		});
		deleteConfirmTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Deletes the selected photos on the page matching the current tab.
				getCurrentFragment(AlbumDetailActivity.this).deleteSelected();
			}
		});
		//set state
		if(menuItems.length()<2){
			menuBtn.setVisibility(View.GONE);
		}else{
			menuBtn.setVisibility(View.VISIBLE);
		}
		if(addImgAuth)
			addImg.setVisibility(View.VISIBLE);
		else
			addImg.setVisibility(View.GONE);
	}
	/**
	 * Returns to normal browsing: hides the delete bar, shows the add button, lets tabs be picked
	 * again and turns edit mode off on the current page. Swipe paging is set off here as well as
	 * in exitSelectMode.
	 */
	public void enterSelectMode(){

		deleteLayout.setVisibility(View.GONE);
		addImg.setVisibility(View.VISIBLE);
		tabBar.setSelectAble(true);
		pager.setScrollble(false);
		getCurrentFragment().setEditMode(false);

	}
	/**
	 * Shows the delete bar and puts the current page into edit mode, while the add button is
	 * hidden and tab switching is blocked, so the selection stays on one page.
	 */
	public void exitSelectMode(){

		deleteLayout.setVisibility(View.VISIBLE);
		addImg.setVisibility(View.GONE);
		tabBar.setSelectAble(false);
		pager.setScrollble(false);
		getCurrentFragment().setEditMode(true);
	}
	private void onBackClicked(View v){
		finish();
	}

	/**
	 * Indexes fragments by the tab bar's position, relying on tab and page positions matching.
	 */
	private AlbumPhotoFragment getCurrentFragment(){
		return (AlbumPhotoFragment) fragments.get(tabBar.getCurrentPosition());
	}
	/**
	 * dialog展示
	 */
	private void showMenuDialog() {
		// Builds a ListView over menuItems inside a bottom dialog. Each row is a white 45dp text
		// cell in a transparent frame, and the grey list background shows through the margins as
		// separators.
		ListView menuList = new ListView(activityContext);
		menuList.setDividerHeight(0);
		menuList.setBackgroundColor(Color.parseColor("#ededed"));
		menuList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		CustomBottomDialog dialog = new CustomBottomDialog(activityContext, menuList);
		final BaseAdapter menuAdapter = new BaseAdapter(activityContext) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				TextView textView;
				if (view == null) {
					FrameLayout itemView = new FrameLayout(activityContext);
					view = itemView;
					textView = new TextView(activityContext);
					textView.setTextSize(16);
					textView.setTextColor(Color.parseColor("#282828"));
					FrameLayout.LayoutParams tvParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(activityContext, 45));
					// The last row, which loadAlbumData always makes cancel, is set off by a 3dp
					// top gap; every other row gets a 1dp bottom gap.
					if (position == items.length() - 1) {
						tvParams.topMargin = DensityUtils.dpToPx(activityContext, 3);
					} else {
						tvParams.topMargin = DensityUtils.dpToPx(activityContext, 0);
						tvParams.bottomMargin = DensityUtils.dpToPx(activityContext, 1);
					}
					tvParams.gravity = Gravity.CENTER;
					textView.setLayoutParams(tvParams);
					textView.setGravity(Gravity.CENTER);
					textView.setBackgroundColor(Color.WHITE);
					itemView.addView(textView);
					view.setBackgroundColor(Color.TRANSPARENT);
				} else
					textView = (TextView) ((FrameLayout) view).getChildAt(0);
				textView.setText(items.optJSONObject(position).optString("title"));
				return view;
			}
		};
		menuList.setAdapter(menuAdapter);
		menuAdapter.setData(menuItems);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				dialog.dismiss();
				// Rows map one to one onto menuItems, so the clicked position picks the entry
				// whose type chooses the next screen; cancel (type 0) matches no case and only
				// closes the dialog.
				JSONObject item = getMenuItems(AlbumDetailActivity.this).optJSONObject(position);
				int type = item.optInt("type");
				switch (type){
					case 1:
						Intent intent = new Intent(activityContext, AddAlbumActivity.class);
						intent.putExtra("album", getAlbumJson(AlbumDetailActivity.this).toString());
						intent.putExtra("isEdit", true);
						startActivity(intent);
						break;
					case 2:
						Intent intent1 = new Intent(activityContext, AlbumDeleteActivity.class);
						intent1.putExtra("albumId",getAlbumId(AlbumDetailActivity.this));
						startActivity(intent1);
						break;
					case 3:
						// Download opens the same screen as delete, told apart by the isDown
						// extra.
						Intent intent2 = new Intent(activityContext, AlbumDeleteActivity.class);
						intent2.putExtra("isDown", true);
						intent2.putExtra("albumId",getAlbumId(AlbumDetailActivity.this));
						startActivity(intent2);
						break;
				}

			}
		});
		dialog.show();
	}

	@Override
	public void onEventMainThread(EventMessage message) {
		super.onEventMainThread(message);
		switch ((EventType) message.type) {
			case Event_Album_Add_Photo:
			case Event_Album_Delete_Photo:
				JSONObject option = (JSONObject) message.extra;
				// Photos added to another album (chosen on the add-photo screen) leave this count alone.
				if(!option.optString("albumId").equals(albumId))
					break;
				// The album's count gains or loses this event's size and is kept, so with a count of
				// 10, adding 3 shows 13 and a later delete of 2 shows 11.
				try {
					album.put("count", album.optInt("count") + (message.type == EventType.Event_Album_Add_Photo ? option.optInt("size") : -option.optInt("size")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Rebuilds the subtitle the same way initView does; initView has already loaded
				// albumTypeNames for any non-zero type.
				if(album.optInt("type")!=0) {
					subtitleTv.setText(AlbumConfig.albumTypeNames[album.optInt("type") - 1] + " · " + album.optInt("count") + " " + getString(R.string.album_photo));
				}else{
					subtitleTv.setText("");
				}
				break;
			case Event_Album_Add_Album:
				JSONObject obj = (JSONObject) message.extra;
				// A new album (size 1, made from the add-photo screen's album list) is another album;
				// only this album's edit (size 0) changes its name here.
				if(obj.optInt("size")!=0)
					break;
				try {
					obj.put("type", obj.optInt("type"));
					obj.put("name", obj.optString("name"));
					// Title and subtitle come from the event object, including its count, rather
					// than from album.
					titleTv.setText(obj.optString("name"));
					if(AlbumConfig.albumTypeNames==null)
						AlbumConfig.albumTypeNames = getResources().getStringArray(R.array.album_types_dialog);
					subtitleTv.setText(AlbumConfig.albumTypeNames[obj.optInt("type") - 1] + " · " + obj.optInt("count") + " " + getString(R.string.album_photo));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case Event_Album_Appvoral_Point:
				//展示红点
				if(userRole==1&&hasNotApproval){
					TextView redView =(TextView)tabBar.getChildAt(3).findViewById(R.id.red_point);
					boolean needShow=(Boolean)message.extra;
					if(needShow) {
						redView.setText("");
						RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(20,20);
						params.leftMargin=DensityUtils.dpToPx(activityContext,60);
						params.topMargin=DensityUtils.dpToPx(activityContext,5);
						redView.setLayoutParams(params);
						redView.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#EF6A9A"), 20));
						redView.setVisibility(View.VISIBLE);
					}else
					redView.setVisibility(View.GONE);
				}
		}
	}
	/**
	 * Package-level accessors that the anonymous listeners above call instead of reading fields
	 * directly.
	 */
	static String getAlbumId(AlbumDetailActivity activity){return activity.albumId;}

	static JSONObject getAlbumJson(AlbumDetailActivity activity){return activity.album;}

	static ArrayList getFragments(AlbumDetailActivity activity){return activity.fragments;}

	static ScrollViewPager getPager(AlbumDetailActivity activity){return activity.pager;}

	static JSONArray getMenuItems(AlbumDetailActivity activity){return activity.menuItems;}

	static AlbumPhotoFragment getCurrentFragment(AlbumDetailActivity activity){return activity.getCurrentFragment();}

	static void openMenu(AlbumDetailActivity activity){activity.showMenuDialog();}

	/**
	 * Takes no instance and returns whichever tab bar was set last.
	 */
	static TabBarView getTabBar(){return tabBar;}
}
