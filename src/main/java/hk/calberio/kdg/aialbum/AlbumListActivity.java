/*
 * Lets the user pick an album and hands its id and name back to the caller with RESULT_OK. Each
 * resume starts a refresh, whose listener sends the album-list request, and onTaskResult then
 * fills the adapter. A fixed add-album header row opens album creation instead of returning a
 * result.
 */
package hk.calberio.kdg.aialbum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.aialbum.adapter.AlbumListAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListActivity extends BaseActivity
{
	private FullListView listView;
	private AlbumListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_list);
		initView();
		initListView();
	}
	private void initView(){
		TextView titleLeftTv=(TextView) findViewById(R.id.title_left_tv);
		titleLeftTv.setText(R.string.album_select_album);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void initListView(){
		listView=(FullListView)findViewById(R.id.listView);
		listView.setScrollbarFadingEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setReadmoreText(getString(R.string.refresh_more));
		listView.setReadmoreResource(R.drawable.refresh_animation_list);
		// Only pull-to-refresh does work here; onLoadMore is empty, and every result turns
		// load-more off.
		listView.setOnListener(new FullListView.FullListListener() {
			@Override
			public void onRefresh() {
				requestAlbumList();
			}

			@Override
			public void onLoadMore() {
			}

			@Override
			public void onStateChanged(int i) {

			}

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			}
		});
		adapter=new AlbumListAdapter(this);
		listView.setAdapter(adapter);
		// Reuses the album row layout with its description hidden; as the list header it occupies
		// position 0.
		View headerView=LayoutInflater.from(activityContext).inflate(R.layout.item_album_list,null);
		headerView.findViewById(R.id.desc_tv).setVisibility(View.GONE);
		TextView nameTv=(TextView) headerView.findViewById(R.id.name_tv);
		nameTv.setText(R.string.album_add);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(activityContext,AddAlbumActivity.class));
			}
		});
		listView.addHeader(headerView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				JSONArray array=getAdapter(AlbumListActivity.this).getData();
				Intent intent=new Intent();
				// Position 0 is the header, so the array index is position minus one; tapping the
				// third album (position 3) returns element 2.
				intent.putExtra("id",array.optJSONObject(position-1).optString("id"));
				intent.putExtra("name",array.optJSONObject(position-1).optString("name"));
				setResult(RESULT_OK,intent);
				finish();
			}
		});
	}

	private void requestAlbumList(){
		HashMap<String, Object> params = UserSession.buildAlbumSelectListParams(AlbumConfig.baseUrl);
		UserSession.getInstance(this).executeTask(params, this);
	}

	@Override
	public void onTaskResult(ApiTask.TaskType taskType, Object obj) {
		super.onTaskResult(taskType, obj);
		// Refresh state is reset before the error check, so the spinner stops on failures too; an
		// error shows only its message and leaves the list unchanged.
		listView.resetState();
		listView.setRemoreable(false);
		if (obj instanceof Error) {
			showSimpleMessage(((Error) obj).getMessage());
			return;
		}
		JSONObject objects = null;
		if (obj instanceof JSONObject) {
			objects = (JSONObject) obj;
		}
		// Results that are not JSON objects are ignored.
		if (objects == null) return;
		switch (taskType) {
			case TaskType_Album_SelectList:
				adapter.setData(objects.optJSONArray("data"));
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume picks up an album just created from the header row.
		listView.startRefresh();
	}
	static AlbumListAdapter getAdapter(AlbumListActivity activity){return activity.adapter;}
}
