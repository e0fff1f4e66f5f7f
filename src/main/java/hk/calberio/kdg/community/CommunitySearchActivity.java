/*
 * Runs one search box shared by seven result pages, laid out in a ViewPager with a tab bar above
 * it. onCreate reads the starting keyword, saves it through search, and builds the views;
 * initPages must run before initTabs so that the tab listener has a pager to move. Pressing the
 * keyboard's search action trims the input, stores it as keyword, saves it, and posts an
 * Event_Search message on EventBus carrying the current tab position. The clear and search buttons
 * swap visibility depending on whether the box is empty.
 */
package hk.calberio.kdg.community;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

/*
7个页面共用一个搜索框 + ScrollViewPager viewPager + TabBarView tabBar + EditText searchInput
 */
public class CommunitySearchActivity extends BaseActivity implements View.OnClickListener{
	private ScrollViewPager viewPager;
	private TabBarView tabBar;
	private ArrayList<Fragment> fragments;
	private View userHeadButton, clearButton, searchButton;
	private EditText searchInput;
	/**
	 * The last submitted keyword, or the "keyword" intent extra before any submission; it may be
	 * null.
	 */
	public String keyword;
	private void initPages(){
		// Page order fixes what each tab shows; each fragment gets its own number, in the order 1,
		// 2, 3, 7, 6, 4, 5.
		fragments = new ArrayList<Fragment>();
		fragments.add(CommunitySearchFragment.newInstance(1));
		fragments.add(CommunitySearchFragment.newInstance(2));
		fragments.add(CommunitySearchFragment.newInstance(3));
		fragments.add(CommunitySearchFragment.newInstance(7));
		fragments.add(CommunitySearchFragment.newInstance(6));
		fragments.add(CommunitySearchFragment.newInstance(4));
		fragments.add(CommunitySearchFragment.newInstance(5));

		viewPager = (ScrollViewPager)findViewById(R.id.view_pager);
		viewPager.setAdapter(new SearchPagerAdapter(getSupportFragmentManager()));
		// Swiping is turned off, so pages change only through the tab bar.
		viewPager.setScrollble(false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the tab bar in step when the pager's page changes.
				tabBar.selectPosition(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	private void initTabs(){
		final String[] tabNames = getResources().getStringArray(R.array.daily_search_tab_names);
		tabBar = (TabBarView)findViewById(R.id.tabBarView);
		  
		tabBar.setAdapter(new TabBarView.TabAdapter() {

			@Override
			public View getView(int position, View convertView) {
				return createTabView(position, convertView, false);
			}

			@Override
			public View getSelectedView(int position, View convertView) {
				return createTabView(position, convertView, true);
			}

			// Shared by both adapter callbacks; the underline is tinted orange on every call, and
			// INVISIBLE rather than GONE keeps unselected cells the same height.
			public View createTabView(int position, View convertView, boolean isSelected){
				if(convertView == null){
					convertView = View.inflate(activityContext, R.layout.tabcell_daily_main, null);
				}
				TextView tx = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
				tx.setText(tabNames[position]);
				View imgLine = ViewFinder.findCachedView(convertView, R.id.view_line);
				imgLine.setBackgroundResource(R.color.common_orange);
				if(isSelected) {
					imgLine.setVisibility(View.VISIBLE);
					tx.setTextColor(Color.parseColor("#E99D3D"));
				}
				else {
					imgLine.setVisibility(View.INVISIBLE);
					tx.setTextColor(Color.parseColor("#262626"));
				}
				
				return convertView;
			}

			@Override
			public void onItemFocusChange(View itemView, boolean bSelected) {

			}

			@Override
			public int getCount() {
				return tabNames.length;
			}
		});
		// Tab selection drives the pager; viewPager has already been assigned by initPages when
		// this listener is set.
		tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(int position) {
				viewPager.setCurrentItem(position);
			}

		});
		tabBar.selectPosition(0);
	}

	private void initViews(){
		userHeadButton = findViewById(R.id.btn_user_head);
		userHeadButton.setOnClickListener(this);
		
		clearButton = findViewById(R.id.btn_del);
		clearButton.setOnClickListener(this);
		
		searchButton = findViewById(R.id.btn_search);
		searchButton.setOnClickListener(this);
		
		searchInput = (EditText)findViewById(R.id.et_search);
		setupSearchInput();
		
		initPages();
		initTabs();
	}
	
	 private void search(String keyword){
	        // The save request is sent only when the keyword field is non-empty; with a null
	        // intent extra, nothing is sent from onCreate.
	        if(!TextUtils.isEmpty(this.keyword)){
	            HashMap<String, Object> params = UserSession.buildKeywordSaveParams(keyword);
	            UserSession.getInstance(this).executeTask(params, this);
	        }
	    }
	
	 private void setupSearchInput(){
        // Prefills the box with the incoming keyword before the watcher is attached.
        searchInput.setText(this.keyword); 
        
        searchInput.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            	// An empty box shows the search button and hides the clear button; any text shows
            	// clear and hides search.
            	if(searchInput.getText().toString().equalsIgnoreCase("")){
            		clearButton.setVisibility(View.GONE);
            		searchButton.setVisibility(View.VISIBLE);
            	} else {
            		clearButton.setVisibility(View.VISIBLE);
            		searchButton.setVisibility(View.GONE);
            	}
            }
        });
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    // Blank or whitespace-only input is ignored, so the keyword and the event are
                    // left unchanged.
                    if(!TextUtils.isEmpty(CommunitySearchActivity.this.searchInput.getText().toString().trim())){
                        CommunitySearchActivity.this.keyword = CommunitySearchActivity.this.searchInput.getText().toString().trim();
                        CommunitySearchActivity.this.search(CommunitySearchActivity.this.keyword);
                        // The event carries the tab that was showing when the search was
                        // submitted, boxed as an Integer.
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Search, Integer.valueOf(tabBar.getCurrentPosition())));
                    }
                    // The keyboard is hidden and the action consumed even when the input was
                    // blank.
                    AndroidUtils.hideSoftInput(CommunitySearchActivity.this);
                    return true;
                }
                return false;
            }
        });
    }
	public String getKeyword(){
		return keyword;
	}

	public void selectTab(int which){
		// Ignored until both views exist, that is, before initViews has run.
		if(tabBar!=null && viewPager!=null) {
			tabBar.selectPosition(which);    
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_del: // 清理搜索内容
			// Clearing the text fires afterTextChanged, which swaps the buttons back.
			searchInput.setText("");
			break;
		case R.id.btn_user_head:
			finish();
			break;
		case R.id.btn_search:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard closed on entry and pans the window instead of resizing it; this is
		// set before the content view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setContentView(R.layout.activity_community_search);
		
		this.keyword = getIntent().getStringExtra("keyword");
		// Runs before initViews, so it uses only the intent keyword and does not touch any view.
		this.search(keyword);
		this.initViews();
	}

	/**
	 * Serves the seven prebuilt fragments by position from the activity's list.
	 */
	public class SearchPagerAdapter extends FragmentPagerAdapter {
		public SearchPagerAdapter(FragmentManager fm) {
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
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(fragments.get(position).getView());
			return fragments.get(position);
		}

	}
}
