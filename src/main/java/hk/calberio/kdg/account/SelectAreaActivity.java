/*
 * Lets the user pick a base region from a list fetched from the server, highlighting the current
 * one and filtering rows by typed text. onCreate sends the region-list request, and onTaskResult
 * handles both that reply and the region-update reply, keeping each region object's "isCheck" flag
 * in step with currentRegionCode. Tapping a different region asks for confirmation and then sends
 * an update. On success the cached user info is rewritten and saved through UserSession, and an
 * Event_UpDate_Area event carrying the new code is posted on the default EventBus. regionList
 * holds the full list, while the adapter may hold a filtered array that shares the same region
 * objects.
 */
package hk.calberio.kdg.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAreaActivity extends BaseActivity implements View.OnClickListener{
    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, in initView, so this is the only
        // click handled here.
        if(view.getId() == R.id.back_btn){
            this.finish();
        }
    }

    private ListView listView;
    private BaseAdapter regionAdapter;
    private EditText searchEdit;
    private JSONObject userInfo;
    private JSONArray regionList;
    /**
     * Code of the user's saved base region. It stays null when the cached info has no
     * user.base_region; then no row is marked and every tap asks for confirmation, because
     * equals(null) is false.
     */
    private String currentRegionCode;
    /**
     * Code of the last tapped row. It is kept so that the update reply can adopt it as the current
     * region.
     */
    private String selectedRegionCode;

    /**
     * The current code is read before the request goes out, so the list reply can mark the
     * matching row.
     */
    private void loadRegionList() {
        showLoadingDialog(DIALOG_LOADING);
        // This object is kept and changed in place when an update succeeds, then saved back
        // through UserSession.
        userInfo = UserSession.getInstance(this).getInfo();
        if(userInfo.optJSONObject("user") != null && userInfo.optJSONObject("user").optJSONObject("base_region") != null){
            currentRegionCode = userInfo.optJSONObject("user").optJSONObject("base_region").optString("code");
        }
        // Passing this as the callback sends the reply to onTaskResult, which fills regionList and
        // the adapter.
        UserSession.getInstance(this).executeTask(UserSession.buildRegionListParams("", "", ""), this);
    }
    private void updateUserRegion(String regionCode) {
        showLoadingDialog(DIALOG_LOADING);
        UserSession.getInstance(this).executeTask(UserSession.buildUpdateRegionParams(regionCode), this);
    }

    //初始化界面
    private void initView(){
        this.findViewById(R.id.back_btn).setOnClickListener(this);
        listView = (ListView) this.findViewById(R.id.listview);
        regionAdapter = new BaseAdapter(this) {
            @Override
            public Object getItem(int position) {
                return dataArray.optJSONObject(position);
            }

            @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                // Row views are recycled, so both branches below must set the background;
                // otherwise a reused row would keep an old highlight.
                if(convertView == null){
                    convertView = LayoutInflater.from(SelectAreaActivity.this).inflate(R.layout.item_select_area,null);
                }
                JSONObject region = dataArray.optJSONObject(position);
                TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
                nameTv.setText(region.optString("name"));
                if(region.optBoolean("isCheck")){
                    convertView.findViewById(R.id.content_layout).setBackgroundColor(0xFFBCD9FC);
                }else{
                    convertView.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.daily_click_bg);
                }
                return convertView;
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions index the adapter's current data, so while a search is active a tap
                // maps to the filtered array, not to regionList.
                JSONObject region = (JSONObject) regionAdapter.getItem(i);
                selectedRegionCode = region.optString("code");
                // Tapping the region that is already current does nothing, so no dialog and no
                // request.
                if(selectedRegionCode.equals(currentRegionCode)){
                    return;
                }
                // Only the confirm button sends the update. Cancel does nothing, leaving
                // selectedRegionCode set to the tapped code, but no request is sent.
                showMsgDialog(getString(R.string.account_select_area_tip), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        updateUserRegion(selectedRegionCode);
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
            }
        });
        listView.setAdapter(regionAdapter);
        searchEdit = (EditText) this.findViewById(R.id.editview);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box restores the full list without copying it.
                if(TextUtils.isEmpty(editable)){
                    regionAdapter.setData(regionList);
                    return;
                }
                // Before the list reply arrives regionList is null, so typing leaves the list
                // unchanged.
                if(regionList != null){
                    JSONArray searchList = new JSONArray();
                    for(int i = 0; i < regionList.length(); i++){
                        // Matching is a case-sensitive substring test: typing "ab" keeps "Cab" but
                        // not "CAB". The matched objects are shared with regionList, not copied.
                        if(regionList.optJSONObject(i).optString("name").contains(editable)){
                            searchList.put(regionList.optJSONObject(i));
                        }
                    }
                    regionAdapter.setData(searchList);
                }
            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object data)
    {
        super.onTaskResult(type, data);
        // The loading dialog is removed for every reply, including errors and non-JSON data.
        removeDialog(DIALOG_LOADING);
        if(data instanceof  Error){
            showMsgDialog(((Error)data).getMessage(), null, null);
            return;
        }
        // Replies that are neither an Error nor a JSONObject are ignored.
        JSONObject dataObj = data instanceof JSONObject ? (JSONObject)data : null;
        if(dataObj == null){
            return;
        }

        switch (type) {
            case TaskType_User_RegionList:
                // If the reply has no "list" array, regionList becomes null and the adapter is
                // given null.
                regionList = dataObj.optJSONArray("list");
                if(regionList != null) {
                    for(int i = 0; i < regionList.length(); i++){
                        try {
                            if(regionList.optJSONObject(i).optString("code").equals(currentRegionCode)){
                                regionList.optJSONObject(i).put("isCheck", true);
                            }else{
                                regionList.optJSONObject(i).put("isCheck", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The full list is shown even if search text is present; the filter is applied
                // again only on the next edit.
                regionAdapter.setData(regionList);
                break;
            case TaskType_User_UpdateUserRegion:
                // Only a successful reply reaches this point, so the tapped code becomes current
                // just after the server accepts it.
                currentRegionCode = selectedRegionCode;
                if(regionList != null) {
                    for(int i = 0; i < regionList.length(); i++){
                        try {
                            if(regionList.optJSONObject(i).optString("code").equals(currentRegionCode)){
                                regionList.optJSONObject(i).put("isCheck", true);
                                // Copies code, name and short_name of the chosen region into
                                // user.base_region, creating that object if absent, and saves the
                                // whole user info.
                                if(userInfo.optJSONObject("user").optJSONObject("base_region") != null) {
                                    userInfo.optJSONObject("user").optJSONObject("base_region").put("code", regionList.optJSONObject(i).optString("code"));
                                    userInfo.optJSONObject("user").optJSONObject("base_region").put("name", regionList.optJSONObject(i).optString("name"));
                                    userInfo.optJSONObject("user").optJSONObject("base_region").put("short_name", regionList.optJSONObject(i).optString("short_name"));
                                }else{
                                    JSONObject  baseRegion = new JSONObject();
                                    baseRegion.put("code", regionList.optJSONObject(i).optString("code"));
                                    baseRegion.put("name", regionList.optJSONObject(i).optString("name"));
                                    baseRegion.put("short_name", regionList.optJSONObject(i).optString("short_name"));
                                    userInfo.optJSONObject("user").put("base_region", baseRegion);
                                }
                                UserSession.getInstance(this).saveUserInfo(userInfo);
                            }else{
                                regionList.optJSONObject(i).put("isCheck", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The adapter may hold a filtered array. Its flags are set again here so that the
                // visible rows match the new current code whether or not they are shared with
                // regionList.
                JSONArray searchList = regionAdapter.getData();
                if(searchList != null) {
                    for(int i = 0; i < searchList.length(); i++){
                        try {
                            if(searchList.optJSONObject(i).optString("code").equals(currentRegionCode)){
                                searchList.optJSONObject(i).put("isCheck", true);
                            }else{
                                searchList.optJSONObject(i).put("isCheck", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                regionAdapter.setData(searchList);
                // Other listeners on the default EventBus receive the new region code.
                EventBus.getDefault().post(new EventMessage(EventType.Event_UpDate_Area, currentRegionCode));
                break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area);
        // The reply handler uses regionAdapter, which initView creates, so the reply must arrive
        // after initView returns.
        loadRegionList();
        initView();
    }
}
