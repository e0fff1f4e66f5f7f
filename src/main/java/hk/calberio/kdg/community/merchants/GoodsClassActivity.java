/*
 * Shows a two-pane goods category browser: top-level types in a list on the left, and on the right
 * a grid of the subtypes of whichever top-level type is marked selected. onCreate wires both
 * adapters and sends one request. onTaskResult stores the response in categoryData, marks its
 * first type selected and redraws. Selection is kept only as an "isCheck" boolean written into the
 * type objects themselves, so the click handler and both adapters read and write the same
 * JSONObject. Tapping a subtype cell opens GoodsListActivity for that subtype's code.
 */
package hk.calberio.kdg.community.merchants;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsClassActivity extends BaseActivity {
    private ListView leftList;
    private GridView rightGrid;
    private LeftCategoryAdapter leftAdapter;
    private RightCategoryAdapter rightAdapter;
    /**
     * Holds the whole response. Its "types" array feeds the left list, and each entry's own
     * "types" array feeds the right grid. It stays null until the first response that carries a
     * "types" array.
     */
    private JSONObject categoryData;

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog shown by requestGoodsTypes is removed for every result, error or not,
        // before anything else runs.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        // A result that is neither an Error nor a JSONObject leaves json null, which the "types"
        // lookup below treats as no data.
        JSONObject json = null;
        if (result instanceof JSONObject)
            json = (JSONObject) result;
        switch (taskType) {
            case TaskType_V3_EShop_Base_Goods_Type:
                JSONArray types = json == null ? null : json.optJSONArray("types");
                if (types != null) {
                    // categoryData is replaced only when a "types" array is present, so an
                    // unusable response keeps whatever was shown before.
                    categoryData = json;
                    // Marks index 0 selected so the grid starts with the first type's children. On
                    // an empty array, optJSONObject(0) returns null and nothing is marked.
                    JSONObject first = types.optJSONObject(0);
                    if (first != null) {
                        try {
                            first.put("isCheck", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Despite its name, this redraws both panes, not just the grid.
                    updateRightGrid();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_class);
        initView();
        requestGoodsTypes();
    }

    private void requestGoodsTypes() {
        // The dialog shown here is removed in onTaskResult, and the result arrives there because
        // this activity is passed as the receiver.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.getEShopGoodsTypeParams();
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Rebuilds both panes from categoryData, so it needs a response to have been stored first. The
     * left list gets the whole types array. The grid gets the child "types" of each entry whose
     * isCheck is true. If several are checked, the last one wins; if none is, the grid keeps its
     * previous data.
     */
    private void updateRightGrid() {
        JSONArray dataArray = categoryData.optJSONArray("types");
        leftAdapter.setDataList(dataArray);
        for (int i = 0; i < dataArray.length(); i++) {
            if (dataArray.optJSONObject(i).optBoolean("isCheck"))
                rightAdapter.setDataList(dataArray.optJSONObject(i).optJSONArray("types"));
        }
    }

    private void initView() {
        leftList = findViewById(R.id.left_list);
        leftAdapter = new LeftCategoryAdapter(this);
        leftList.setAdapter(leftAdapter);

        rightGrid = findViewById(R.id.right_grid);
        rightAdapter = new RightCategoryAdapter(this);
        rightGrid.setAdapter(rightAdapter);

        // The third parameter, named i, is the row position used to index "types"; the last is the
        // row id. A tap makes the tapped entry the only one with isCheck true and then redraws
        // both panes. Tapping the entry that is already selected returns early and changes
        // nothing.
        leftList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long position) {
                if (categoryData.optJSONArray("types")
                        .optJSONObject(i)
                        .optBoolean("isCheck")) return;

                for (int j = 0; j < categoryData.optJSONArray("types").length(); j++) {
                    if (j == i) {
                        try {
                            categoryData.optJSONArray("types")
                                    .optJSONObject(j)
                                    .put("isCheck", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            categoryData.optJSONArray("types")
                                    .optJSONObject(j)
                                    .put("isCheck", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                updateRightGrid();
            }
        });
    }

    /**
     * Renders each top-level type as its name, shown in an accent color with a visible selection
     * bar when its isCheck flag is set.
     */
    private class LeftCategoryAdapter extends BaseAdapter {

        public LeftCategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given; otherwise it inflates
            // item_goods_class_left with no parent.
            if (view == null)
                view = LayoutInflater.from(GoodsClassActivity.this).inflate(R.layout.item_goods_class_left, null);
            JSONObject json = dataList.optJSONObject(i);
            TextView name_tv = view.findViewById(R.id.name_tv);
            name_tv.setText(json.optString("name"));
            LinearLayout bg_select = view.findViewById(R.id.bg_select);
            // Both branches set the color and the bar visibility, so a recycled row never keeps
            // the previous row's selected look. INVISIBLE keeps the bar's space, so the row's
            // layout does not change between states.
            if (json.optBoolean("isCheck")) {
                name_tv.setTextColor(Color.parseColor("#E99D3D"));
                bg_select.setVisibility(View.VISIBLE);
            } else {
                name_tv.setTextColor(Color.parseColor("#7F7F7F"));
                bg_select.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    /**
     * Renders the selected type's subtypes as name-and-icon cells, each opening a goods list for
     * that single subtype.
     */
    private class RightCategoryAdapter extends BaseAdapter {

        public RightCategoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null)
                view = LayoutInflater.from(GoodsClassActivity.this).inflate(R.layout.item_goods_class_right, null);

            final JSONObject json = dataList.optJSONObject(i);
            TextView name_tv = view.findViewById(R.id.name_tv);
            name_tv.setText(json.optString("name"));
            ImageView icon_img = view.findViewById(R.id.icon_img);
            ImageLoaderHelper.displayDefault(json.optString("icon"), icon_img);
            // A new listener is set on every bind, so a recycled cell opens the item it now shows,
            // captured through the final json.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoodsClassActivity.this, GoodsListActivity.class);
                    intent.putExtra("title", getString(R.string.community_classification));
                    intent.putExtra("type_name", json.optString("name"));
                    // type_code is sent as the text of a JSON array holding one code. For example,
                    // code "A1" becomes ["A1"], so the list screen receives a list of codes even
                    // for one subtype.
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(json.optString("code"));
                    intent.putExtra("type_code", jsonArray.toString());
                    startActivity(intent);
                }
            });
            return view;
        }
    }
}
