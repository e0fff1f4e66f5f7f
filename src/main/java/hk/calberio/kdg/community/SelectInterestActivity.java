/*
 * Builds a filter screen from two chained server requests and passes the chosen filters on to a
 * result screen. onCreate requests goods types. Their result flattens every nested "types" list
 * into goodsTypes and issues the activity search-condition request. That second result is wrapped,
 * together with goodsTypes, into six titled groups of selectable items for the adapter. The header
 * opens an area picker that updates the shown area and areaCode, reset clears every item's
 * "selected" flag, and confirm starts FilterContentActivity or GoodsListActivity depending on the
 * adapter's multi-select mode.
 */
package hk.calberio.kdg.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.adapter.InterestSelectAdapter;
import hk.calberio.kdg.community.merchants.GoodsListActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectInterestActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Ties the area picker started from the header to its result in onActivityResult.
     */
    private final static int REQUEST_CODE_ADDRESS = 1001;
    private ListView listView;// 列表
    private InterestSelectAdapter adapter;
    private TextView addressText; // 地址
    private TextView resetButton; // 重置按钮
    private TextView certainButton; // 确定按钮
    private ImageView backButton; //返回键
    /**
     * Starts empty alongside the all_area label, and is replaced by the server's default area or
     * by the picker's result.
     */
    private String areaCode; //区域代号
    /**
     * Flat list of goods-type objects from the first request; it becomes the items of the
     * "goodsclass" group.
     */
    private JSONArray goodsTypes; //具体商品种类
    private RelativeLayout headerLayout;
    private RelativeLayout topView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_interest);
        initView();
        loadFilterConditions();
        CalberioApp.defaultTabKey = "community_plaza_filter";
    }

    /**
     * First of the two chained requests; the search conditions are requested only once this one
     * returns without an Error, in onTaskResult.
     */
    private void loadFilterConditions() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getEShopGoodsTypeParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Sets "selected" to false on each item of every group and skips groups with no "items" array,
     * then redraws the list. The area label and areaCode are left unchanged.
     */
    private void resetSelection(){
        JSONArray jsonArr = adapter.getData();
        for (int i = 0 ; i < jsonArr.length() ; i++){
            JSONArray newJsonArr = jsonArr.optJSONObject(i).optJSONArray("items");
            if (newJsonArr == null) continue;
            for (int k = 0 ; k < newJsonArr.length() ; k++ ){
                try {
                    newJsonArr.optJSONObject(k).put("selected",false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void initView(){
        addressText = (TextView) findViewById(R.id.currunt_address_text);
        headerLayout = (RelativeLayout) findViewById(R.id.select_header);
        headerLayout.setOnClickListener(this);
        addressText.setText(getString(R.string.all_area));
        areaCode = "";
        backButton = (ImageView) findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        topView = (RelativeLayout) findViewById(R.id.top_view);
        topView.setOnClickListener(this);
        resetButton = (TextView) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        certainButton = (TextView) findViewById(R.id.certain_button);
        certainButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new InterestSelectAdapter(this);
        adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * 获取活动筛选条件
     */
    public void loadGoodsTypes(){
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.activitySearchConditionParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // Both requests land here. The loading dialog is removed first so that it also closes on
        // errors. An Error result shows its message and stops, so a failed goods-type request
        // never starts the second request.
        super.onTaskResult(taskType, result);
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error){
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject object = null;
        // A result that is neither an Error nor a JSONObject leaves object null.
        if (result instanceof JSONObject){
            object = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_V3_EShop_Base_Goods_Type:
                // Chains the search-condition request; goodsTypes is then filled from this
                // response.
                loadGoodsTypes();
                if (object != null) {
                    JSONArray array = object.optJSONArray("types");
                    if (array != null) {
                        // Nested lists are flattened: types [{types:[a,b]},{types:[c]}] gives
                        // goodsTypes [a,b,c]. Entries without an inner "types" array add nothing,
                        // and a response without "types" leaves goodsTypes as it was.
                        goodsTypes = new JSONArray();
                        for (int i = 0 ; i < array.length() ; i++){
                            JSONArray arr = array.optJSONObject(i).optJSONArray("types");
                            if (arr != null){
                                for (int  j = 0 ; j < arr.length() ; j++){
                                    goodsTypes.put(arr.optJSONObject(j));
                                }
                            }
                        }
                    }
                }
                break;
            case TaskOrMethod_Activity_Search_Condition:
                JSONArray datas = new JSONArray();
                try {
                    // A "default_area" entry replaces the shown area with its Chinese or English
                    // name, chosen by the device locale, and sets areaCode from its "code".
                    JSONObject defaultArea = object.optJSONObject("default_area");
                    if (defaultArea != null) {
                        if (UserSession.isChineseLocale(this))
                            addressText.setText(defaultArea.optString("name_zh"));
                        else
                            addressText.setText(defaultArea.optString("name_en"));
                        areaCode = defaultArea.optString("code");
                    }

                    // Each group gets a localized title, a type key that confirm matches later,
                    // and the server array of that key as items. Putting a null value removes the
                    // key, so a missing server array leaves the group without "items".
                    JSONObject priceObject = new JSONObject();
                    priceObject.put("name", getString(R.string.filter_price));
                    priceObject.put("type", "price_type");
                    priceObject.put("items", object.optJSONArray("price_type"));

                    JSONObject dateObject = new JSONObject();
                    dateObject.put("name", getString(R.string.filter_date));
                    dateObject.put("type", "date");
                    dateObject.put("items", object.optJSONArray("date"));

                    JSONObject ageObject = new JSONObject();
                    ageObject.put("name", getString(R.string.filter_age));
                    ageObject.put("type", "ages");
                    ageObject.put("items", object.optJSONArray("ages"));

                    JSONObject classListObject = new JSONObject();
                    classListObject.put("name", getString(R.string.filter_type));
                    classListObject.put("type", "class_list");
                    classListObject.put("items", object.optJSONArray("class_list"));

                    JSONObject characterObject = new JSONObject();
                    characterObject.put("name", getString(R.string.filter_nature));
                    characterObject.put("type", "character");
                    characterObject.put("items", object.optJSONArray("character"));

                    JSONObject goodsClassObject = new JSONObject();
                    // Shares the filter_type title with the class_list group, but its items are
                    // goodsTypes from the first request.
                    goodsClassObject.put("name", getString(R.string.filter_type));
                    goodsClassObject.put("type", "goodsclass");
                    goodsClassObject.put("items", goodsTypes);

                    // The groups reach the adapter in this order.
                    datas.put(characterObject);
                    datas.put(classListObject);
                    datas.put(dateObject);
                    datas.put(ageObject);
                    datas.put(priceObject);
                    datas.put(goodsClassObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter.setData(datas);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reads the "address" and "code" extras, the same keys AddressListFragment puts in its OK
        // result; a cancelled pick keeps the current area.
        if (requestCode == REQUEST_CODE_ADDRESS && resultCode == RESULT_OK) {
            addressText.setText(data.getStringExtra("address"));
            areaCode = data.getStringExtra("code");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case  R.id.reset_button:
                resetSelection();
                break;
            case R.id.select_header :
                Intent intent = new Intent(this,SelectAdressActivity.class);
                intent.putExtra("code",areaCode);
                startActivityForResult(intent, REQUEST_CODE_ADDRESS);
                break;
            case R.id.certain_button :
                //点击确定之后 跳转到筛选内容界面 把筛选的条件的参数传过去
                if (adapter.getData() != null) {
                    // The multi-select mode picks the target. When it is off, the whole group data
                    // goes as a JSON string, with the area code and label, to
                    // FilterContentActivity, so isGoodsClass is always false there. When it is on,
                    // a goods-list query is built.
                    if (!adapter.isMultiSelect()) {
                        Intent intent1 = new Intent(SelectInterestActivity.this, FilterContentActivity.class);
                        intent1.putExtra("datas", adapter.getData().toString());
                        intent1.putExtra("areaCode", areaCode);
                        intent1.putExtra("area", addressText.getText().toString());
                        intent1.putExtra("isGoodsClass", adapter.isMultiSelect());
                        startActivity(intent1);
                        finish();
                    }else {
                        // merchant takes the name of the first item in the "character" group,
                        // whatever its selected flag.
                        String merchant = "";
                        Intent goodListIntent = new Intent(SelectInterestActivity.this, GoodsListActivity.class);
                        goodListIntent.putExtra("title", getString(R.string.filter));
                        JSONArray typecodeArray = new JSONArray();
                        //获取 selection的参数
                        for (int i = 0 ; i < adapter.getData().length() ; i ++){
                            if (adapter.getData().optJSONObject(i).optString("type").equals("character")){
                                JSONArray items = adapter.getData().optJSONObject(i).optJSONArray("items");
                                merchant = items.optJSONObject(0).optString("name");
                            }
                            if (adapter.getData().optJSONObject(i).optString("type").equals("goodsclass")){
                                JSONArray items = adapter.getData().optJSONObject(i).optJSONArray("items");
                                // tagData carries the full goods-class list, while type_code
                                // collects the codes of selected items only; e.g. item A selected
                                // and B not gives type_code ["A"].
                                goodListIntent.putExtra("tagData",items.toString());
                                for (int k = 0 ; k < items.length() ; k++){
                                    if (items.optJSONObject(k).optBoolean("selected")){
                                        typecodeArray.put(items.optJSONObject(k).optString("code"));
                                    }
                                }
                            }
                        }
                        goodListIntent.putExtra("merchant", merchant);
                        goodListIntent.putExtra("isFilter", true);
                        goodListIntent.putExtra("type_code",typecodeArray.toString());

                        // Both branches finish this screen after starting the next one.
                        startActivity(goodListIntent);
                        finish();

                    }
                }
                break;
        }
    }
}
