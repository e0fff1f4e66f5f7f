/*
 * Shows the diary categories as a list in which each row holds a four-column grid of its
 * sub-categories, and returns the tapped sub-category to the caller as a JSON string in a "bundle"
 * extra. Categories come from the cached preference first; when that is missing, unparsable or
 * empty they are fetched, and onTaskResult stores the new "cates" array and refreshes the list
 * adapter. A row's add link opens AddActivityType with that category's JSON, and when it returns
 * RESULT_OK the categories are fetched again so the new sub-category appears. The categories field
 * is shared by onCreate, onTaskResult and the list adapter, which reads it on every redraw.
 */
package hk.calberio.kdg.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class AddNewEventActivity extends BaseActivity {

    /**
     * Names from the addnew_default array; the header grid shows all but the last and treats
     * positions 0 and 1 specially.
     */
    private String[] defaultCategoryNames;
    private int screenWidth;
    private ListView listView;
	private BaseListAdapter listAdapter;
    /**
     * Current category array, replaced only when a fetch returns a JSONObject with "cates"; null
     * or empty makes the list show no rows.
     */
    private JSONArray categories;
    private StaticGridView categoryGrid;
    private LinearLayout headerLayout;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only RESULT_OK results continue.
    	if (resultCode != RESULT_OK || resultCode == RESULT_CANCELED) {
			return;
		}
    	switch (requestCode) {
    	// 10002 is AddActivityType, which returns RESULT_OK after creating a sub-category, so the
    	// list is reloaded from the server.
    	case 10002:
    		showLoadingDialog(DIALOG_LOADING);
			java.util.HashMap<String, Object> params = TaskParams.buildDiaryCategoryParams();
			TaskParams.getInstance(this).executeTask(params, this);
    		break;
		default:
			break;
		}
    }

	/* (non-Javadoc)
	 * @see hk.calberio.kdg.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addnew_event);
		defaultCategoryNames = getResources().getStringArray(R.array.addnew_default);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		setupListView();
		
		String cache = AppPrefsCache.getDiaryCategory(this);
		JSONObject json = null;
		// Any failure to read the cache, including an empty or malformed string, leaves categories
		// null and triggers the fetch below.
		try {
			json = new JSONObject(cache);
			categories = json.optJSONArray("cates");
		} catch (Exception e) {
			// no usable cached categories; they are requested below
		}
		
		if (categories == null || categories.length() == 0) {
			showLoadingDialog(DIALOG_LOADING);
			java.util.HashMap<String, Object> params = TaskParams.buildDiaryCategoryParams();
			TaskParams.getInstance(this).executeTask(params, this);
		} else {
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/* (non-Javadoc)
	 * @see hk.calberio.kdg.BaseActivity#onTaskResult(hk.welrolor.ApiTask.TaskType, java.lang.Object)
	 */
	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object result) {
		super.onTaskResult(taskType, result);
		// Removes the loading dialog from either the startup fetch or the reload after 10002.
		removeDialog(DIALOG_LOADING);
		if (result == null) {
			return;
		}
		if (result instanceof Error) {
			Toast.makeText(this, ((Error) result).getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			switch (taskType) {
				case TaskType_DiaryCategory:
					// A result without "cates" keeps the previous array; the adapter is refreshed
					// either way.
					if (result instanceof JSONObject) {
						JSONObject resultJson = (JSONObject) result;
						if (resultJson.has("cates")) {
							categories = resultJson.optJSONArray("cates");
						}
					}
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
			}
		}
	}

	// hides the divider on grids of one row and on the cells of the last row
	private void setDividerVisibility(int index, int total, View v) {
		// 4 is the number of cells per grid row and index is 1-based; with total 8 the threshold
		// is 8-4=4, so cells 5 to 8 lose their divider while 1 to 4 keep it, and with total 4 or
		// less every divider is hidden.
		int rows = 4;
		if (total <= rows) {
			v.setVisibility(View.GONE);
		} else {
			v.setVisibility(View.VISIBLE);
			if (index > rows) {
				int left = total % rows; 
				if (index > total - (left == 0 ? rows : left)) {
					v.setVisibility(View.GONE);
				} 
			}
		}
	}

	/**
	 * Builds a header grid of default categories: tapping position 1 only shows the
	 * addnew_willopen toast, and any other position returns a fixed category with id "0", type "Z"
	 * and the addnew_normal name.
	 */
	private void setupHeader() {
		headerLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.listcell_addnewevent_header, null);
		categoryGrid = (StaticGridView) headerLayout.findViewById(R.id.gridView);
		categoryGrid.setAdapter(new BaseListAdapter() {

			@Override
			public int getCount() {
				// The last default name is left out of the grid.
				return defaultCategoryNames.length - 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(AddNewEventActivity.this).inflate(R.layout.listcell_addnewevent_headercell, null);
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
							DensityUtils.dipToPx(AddNewEventActivity.this, 70.0F)));
				}

				((TextView) convertView.findViewById(R.id.textView_name)).setText(defaultCategoryNames[position]);
				// Position 0 gets the cat_diary drawable and no description; every other cell gets
				// cat_growth_record and the addnew_willopen text.
				if (position == 0) {
					((TextView) convertView.findViewById(R.id.textView_des)).setText("");
					((ImageView) convertView.findViewById(R.id.imageView)).setBackgroundResource(R.drawable.cat_diary);
				} else {
					((TextView) convertView.findViewById(R.id.textView_des)).setText(getResources().getString(R.string.addnew_willopen));
					((ImageView) convertView.findViewById(R.id.imageView)).setBackgroundResource(R.drawable.cat_growth_record);
				}
				return convertView;
			}

		});

		categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (position == 1) {
					Toast.makeText(AddNewEventActivity.this, getResources().getString(R.string.addnew_willopen), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("category", getResources().getString(R.string.addnew_normal));
					bundle.putString("categoryId","0");
					bundle.putString("type","Z");
					intent.putExtra("bundle", bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	
	/**
	 * Kept as the row view's tag so a recycled row reuses its grid and adapter instead of building
	 * new ones.
	 */
	class CategoryViewHolder {
		StaticGridView gridView;
		SubCategoryAdapter adapter;
	}
	
	/**
	 * Returns the tapped sub-category; padding cells past the real items give null from
	 * optJSONObject, so tapping them does nothing.
	 */
	class SubCategoryClickListener implements AdapterView.OnItemClickListener {
		String code;
		JSONArray subCategories; 
		public SubCategoryClickListener(String code, JSONArray subCategories) {
			this.code = code;
			this.subCategories = subCategories;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (subCategories == null || subCategories.length() <= 0) {
				return;
			}
			JSONObject json = subCategories.optJSONObject(position);
			if (json == null) {
				return;
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The caller receives the whole sub-category object as a JSON string under "activity"
			// inside the "bundle" extra.
			bundle.putString("activity", json.toString());
			intent.putExtra("bundle", bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	class SubCategoryAdapter extends BaseListAdapter {
		JSONArray items;
		public void setItems(JSONArray items) {
			this.items = items;
		}
		
		// pads the count up to a full row of 4 cells
		@Override
		public int getCount() {
			// Example: 5 items give 5 + (4 - 1) = 8 cells, 8 items stay 8, and no items give no
			// cells.
			if (items == null || items.length() <= 0) {
				return 0;
			}
			if (items.length() % 4 == 0) {
				return items.length();
			} else {
				int count = items.length();
				return count + (4 - count % 4);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(AddNewEventActivity.this).inflate(R.layout.listcell_addnewevent_gridcell, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
						DensityUtils.dipToPx(AddNewEventActivity.this, 90.0F)));
			}
			// Passes the padded count, so divider hiding follows the grid's last visible row.
			setDividerVisibility(position+1, getCount(), convertView.findViewById(R.id.line));
			// Positions beyond the real items get null here and are drawn as empty cells.
			JSONObject json = items.optJSONObject(position);
			if (json != null) {
				String iconCode = json.optString("icon");
				ImageLoaderHelper.displayByType(iconCode, (ImageView) convertView.findViewById(R.id.imageView), 1);
				((TextView) convertView.findViewById(R.id.textView_name)).setText(json.optString("name"));
			} else {
				ImageLoader.getInstance().displayImage("", (ImageView) convertView.findViewById(R.id.imageView));
				((TextView) convertView.findViewById(R.id.textView_name)).setText("");
			}
			return convertView;
		}
	}
	
	private void setupListView() {
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(listAdapter = new BaseListAdapter() {

			@Override
			public int getCount() {
				if (categories == null || categories.length() <= 0){
					return 0;
				}
				return categories.length();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// New rows get a holder with their own grid and adapter; reused rows take them
				// from the tag.
				if (convertView == null) {
					CategoryViewHolder holder = new CategoryViewHolder();
					convertView = LayoutInflater.from(AddNewEventActivity.this).inflate(R.layout.listcell_addnewevent, null);
					holder.gridView = (StaticGridView) convertView.findViewById(R.id.gridView);
					SubCategoryAdapter adapter = new SubCategoryAdapter();
					holder.adapter = adapter;
					holder.gridView.setAdapter(holder.adapter);
					convertView.setTag(holder);
				}
				
				CategoryViewHolder holder = (CategoryViewHolder) convertView.getTag();
				final JSONObject json = categories.optJSONObject(position);
				// A non-object entry returns the view as it is, without rebinding.
				if (json == null) {
					return convertView;
				}
				((TextView) convertView.findViewById(R.id.text_name)).setText(json.optString("name"));
				// The add link shows only for categories whose "code" is present and non-empty.
				int visibility = json.has("code") && !TextUtils.isEmpty(json.optString("code")) ? View.VISIBLE : View.GONE;
				convertView.findViewById(R.id.text_new).setVisibility(visibility);
				
				JSONArray subcates = json.optJSONArray("subcates");
				// Items and click listener are rebound on every call because a recycled row may
				// have shown another category.
				holder.gridView.setAdapter(holder.adapter);
				holder.adapter.setItems(subcates);
				holder.gridView.setOnItemClickListener(new SubCategoryClickListener(json.optString("code"), subcates));
				convertView.findViewById(R.id.text_new).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AddNewEventActivity.this, AddActivityType.class);
						// json is final, so this listener sends this row's category;
						// AddActivityType reads it from the "activityData" extra.
						intent.putExtra("activityData", json.toString());
						startActivityForResult(intent, 10002);
					}
				});
				return convertView;
			}
			
		});
	}

	public void onAddNewClick(View view) {
	
	}
	
	public void onLeftClick(View view) {
		finish();
	}
}
