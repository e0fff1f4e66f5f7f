/*
 * Lets the user pick an area from a list of subareas fetched from the server. initView shows a
 * loading dialog and requests the list. onTaskResult stores the returned "data" array and calls
 * setupTabs, which turns up to the first three areas into tabs titled in the current locale, each
 * backed by its own AddressListFragment. Selecting a tab swaps that fragment into the content
 * container. The top-right text instead returns an "all areas" choice with an empty code and
 * closes the screen.
 */
package hk.calberio.kdg.community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAdressActivity extends BaseActivity {
	TabBarView tabBar;
	ArrayList<String> titles;
	private FragmentManager fragmentManager;
	/**
	 * The fragments are kept in the same order as the tab titles, so a tab index picks its
	 * fragment directly.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<>();
	private TextView rightText;
	private JSONArray areas;
	private FragmentTransaction transaction;

	private void setupTabs() {
		titles = new ArrayList<>();
		// At most three areas become tabs, and fewer if the server returns fewer areas.
		for (int i=0;i<3 && i<areas.length();i++){
			if (UserSession.isChineseLocale(this)) {
				titles.add(areas.optJSONObject(i).optString("name_zh"));
			} else {
				titles.add(areas.optJSONObject(i).optString("name_en"));
			}
			AddressListFragment fragment = AddressListFragment.newInstance(areas.optJSONObject(i));
			fragments.add(fragment);
		}

		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		tabBar.setAdapter(new TabBarView.TabAdapter() {
			@Override
			public View getView(int i, View view) {
				if (view == null) {
					view = View.inflate(SelectAdressActivity.this, R.layout.item_tab_line, null);
				}
				// Unselected tabs show the title in black with the underline hidden.
				ViewGroup viewGroup = (ViewGroup) view;
				((TextView) viewGroup.findViewById(R.id.text_name)).setText(titles.get(i));
				((TextView) viewGroup.findViewById(R.id.text_name)).setTextColor(Color.BLACK);
				viewGroup.findViewById(R.id.line).setVisibility(View.GONE);
				return view;
			}

			@Override
			public View getSelectedView(int i, View view) {
				if (view == null) {
					view = View.inflate(SelectAdressActivity.this, R.layout.item_tab_line, null);
				}
				// The selected tab shows the title in orange with a yellow underline, inset 25dp
				// on each side.
				ViewGroup viewGroup = (ViewGroup) view;
				((TextView) viewGroup.findViewById(R.id.text_name)).setText(titles.get(i));
				((TextView) viewGroup.findViewById(R.id.text_name)).setTextColor(Color.parseColor("#DB8526"));
				viewGroup.findViewById(R.id.line).setVisibility(View.VISIBLE);
				viewGroup.findViewById(R.id.line).setBackgroundColor(Color.parseColor("#FED200"));
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewGroup.findViewById(R.id.line).getLayoutParams();
				lp.leftMargin = DensityUtils.dpToPx(activityContext, 25.0F);
				lp.rightMargin = DensityUtils.dpToPx(activityContext, 25.0F);
				return view;
			}

			@Override
			public void onItemFocusChange(View view, boolean b) {

			}

			@Override
			public int getCount() {
				return titles.size();
			}
		});

		tabBar.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int i) {
                // A new transaction is started on each selection because a committed transaction
                // cannot be committed again.
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.layout_content, fragments.get(i));
                transaction.commit();
			}
		});
		// Selecting the first tab straight away fills the content area. The check skips this when
		// the server returned no areas.
		if (!titles.isEmpty()) tabBar.selectPosition(0);
	}
	
	private void initView(){		
		rightText = (TextView) findViewById(R.id.nav_right_tv);
		rightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Returns the localized "all areas" label with an empty code as a successful
				// result, without the user choosing a tab.
				Intent intent = new Intent();
				intent.putExtra("address", getResources().getString(R.string.all_area));
				intent.putExtra("code", "");
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});
		tabBar = (TabBarView) findViewById(R.id.tabBarView);
		
		// The loading dialog stays up until onTaskResult removes it, whether the request succeeds
		// or fails.
		showLoadingDialog(DIALOG_LOADING);
		HashMap<String, Object> params = UserSession.activitySubareaListParams("");
		UserSession session = UserSession.getInstance(this);
		session.executeTask(params, this);
	}
	
	@Override
	public void onTaskResult(ApiTask.TaskType type, Object result) {
		super.onTaskResult(type, result);
		removeDialog(DIALOG_LOADING);
		if (result instanceof Error) {
			showMsgDialog(((Error) result).getMessage(), null, null);
			return;
		}
		JSONObject json = null;
		if (result instanceof JSONObject) {
			json = (JSONObject) result;
		}
		if (type == ApiTask.TaskType.TaskOrMethod_Artivity_Subarea_List){
			// The tabs are built only after the area list arrives, because setupTabs reads the
			// areas array.
			areas = json.optJSONArray("data");
			setupTabs();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_adresss);
		initView();
	}
}
