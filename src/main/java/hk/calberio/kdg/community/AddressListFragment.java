/*
 * Shows the second level of an area tree and hands the picked entry back to the hosting activity.
 * newInstance stores the "sub_area" array of an area object in the arguments as a JSON string.
 * onCreate parses that string back into subAreas and builds the list. A click on an inner item
 * sets an OK result carrying that item's "name_zh" and "code", then finishes the activity.
 */
package hk.calberio.kdg.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.AddressListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**具体小地址展示fragment
 */
public class AddressListFragment extends BaseFragment2 {
    private ListView listView;
    private JSONArray subAreas;
    private static AddressListFragment instance;
    private AddressListAdapter adapter;

    /**
     * data must hold a "sub_area" array; otherwise optJSONArray returns null and the toString call
     * fails.
     */
    public static AddressListFragment newInstance(JSONObject data){
        AddressListFragment fragment = new AddressListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data",data.optJSONArray("sub_area").toString());
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initView(){
        rootView = (ViewGroup) View.inflate(activity, R.layout.activity_adress_list_view,null);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        adapter = new AddressListAdapter(activity);
        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent's tag picks the outer area in subAreas, and position picks the entry
                // in that area's own "sub_area" array; e.g. tag 1 and position 2 read
                // subAreas[1].sub_area[2].
                int tag = (Integer) parent.getTag();
                String address = subAreas.optJSONObject(tag).optJSONArray("sub_area").optJSONObject(position).optString("name_zh");
                String addressCode = subAreas.optJSONObject(tag).optJSONArray("sub_area").optJSONObject(position).optString("code");
                Intent i = new Intent();
                i.putExtra("address",address);
                i.putExtra("code",addressCode);
                activity.setResult(Activity.RESULT_OK,i);
                activity.finish();
            }
        });
        listView.setAdapter(adapter);
        adapter.setItems(subAreas);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the stored string does not parse, subAreas stays null and initView still runs with
        // it.
        try {
            subAreas = new JSONArray(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView();
    }

}
