/*
 * Lets the user split an asset's stock across storage positions, either distributing it to a
 * borrower or returning it, depending on the "type" intent extra. onCreate reads the extras,
 * builds the views, then requests the asset's stock per position (distribute) or the record's
 * position-return list (return). Replies are handled in onTaskError, which fills stockList or
 * positionList. positionList is the shared row model: the adapter draws it, each row's EditText
 * writes its amount back into that row's JSONObject and re-totals every row into appliedCount, and
 * the submit methods read it. Confirming opens a dialog; accepting sends positionId/amount pairs,
 * and an accepted borrow or return reply posts a record-list refresh event and closes the screen.
 */
package hk.calberio.kdg.assetsmanage;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the back and confirm buttons, and passes itself to executeTask so
 * request replies come back to its task callbacks.
 */
public class AssetsStockReceiveActivity extends AppCompatBaseActivity implements View.OnClickListener {

    //领用 退库

    public static final int TYPE_DISTRIBUTE = 1;
    public static final int TYPE_RETURN = 2;

    /**
     * Holds the default only until readIntentExtras overwrites it.
     */
    private int type = TYPE_DISTRIBUTE;

    /**
     * Taken from the "id" extra; sent with both submissions and with the return-detail request.
     */
    private String recordId;
    /**
     * Used only to request the per-position stock in distribute mode.
     */
    private String assetId;

    /**
     * Sent with both the borrow and the return submission.
     */
    private String borrowerId;    //领用方id

    //资产总申领数
    private int applicationNum;

    //已申领量
    private int appliedCount = 0;

    //资产总使用量
    private int useNum;

    //将要修改库存的list
    private JSONArray positionList;
    //仓库的list
    private JSONArray stockList;

    /**
     * Must run before initView and setupListView, which branch on type and display applicationNum.
     * A missing int extra gives 0 for applicationNum and distribute mode for type.
     */
    private void readIntentExtras() {
        recordId = getIntent().getStringExtra("id");
        borrowerId = getIntent().getStringExtra("borrowerId");
        assetId = getIntent().getStringExtra("assetId");
        applicationNum = getIntent().getIntExtra("applicationNum", 0);
        type = getIntent().getIntExtra("type", TYPE_DISTRIBUTE);
    }

    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Binds the summary views that the row watchers and onTaskError update later, so it must run
     * before any reply arrives.
     */
    private void initView() {
        this.findViewById(R.id.back_btn).setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        lostLayout = (LinearLayout) findViewById(R.id.lost_layout);
        lostNumTv = (TextView) findViewById(R.id.lost_num_tv);
        confirmTv = (TextView) findViewById(R.id.confirm_tv);
        allCountTv = (TextView) findViewById(R.id.all_count_tv);
        stockStateTv = (TextView) findViewById(R.id.stock_state_tv);
        stockUnitTv = (TextView) findViewById(R.id.stock_unit_tv);

        confirmTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#1C84EC"), 50));
        confirmTv.setOnClickListener(this);

        // Distribute mode starts the total at zero of the requested amount. Return mode leaves it
        // blank until the detail reply supplies useNum.
        if (type == TYPE_DISTRIBUTE) {
            allCountTv.setText("0/" + applicationNum);
        }

        if (type == TYPE_DISTRIBUTE) {
            titleTv.setText(R.string.assets_stock_distribute);
            confirmTv.setText(R.string.assets_distribute_confirm);
            lostLayout.setVisibility(View.GONE);
            stockStateTv.setText(R.string.assets_distribute_state);
            stockUnitTv.setText(R.string.assets_distribute_unit);
            allCountTv.setTextColor(Color.parseColor("#F36292"));
        } else {
            titleTv.setText(R.string.assets_stock_return);
            confirmTv.setText(R.string.assets_return_confirm);
            lostLayout.setVisibility(View.VISIBLE);
            stockStateTv.setText(R.string.assets_return_state);
            stockUnitTv.setText(R.string.assets_return_unit);
            allCountTv.setTextColor(Color.parseColor("#282828"));
        }
    }

    private View footerView;
    private LinearLayout lostLayout;
    private TextView lostNumTv;
    private TextView confirmTv;
    private TextView allCountTv;
    private TextView stockStateTv;
    private TextView stockUnitTv;

    /**
     * Creates the row adapter, plus the add-row footer in distribute mode only. footerView is
     * assigned only here, and only distribute-mode code (delete and add) reads it.
     */
    private void setupListView() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter = new BaseAdapter(this) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Every call inflates a new row and ignores convertView, so each row view gets its
                // own listeners and TextWatcher.
                View view = View.inflate(appContext, R.layout.item_assets_stock, null);
                int stokeWidth = DensityUtils.dpToPx(appContext, 1.0F);

                view.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 8,
                    Color.WHITE,
                    Color.parseColor("#EDEDED"),
                    stokeWidth));

                view.findViewById(R.id.store_count_layout).setBackground(
                    ShapeDrawables.createStrokedDrawable(appContext,
                        4,
                        Color.parseColor("#F5F7F8"),
                        Color.parseColor("#E5E5E5"),
                        stokeWidth));

                view.findViewById(R.id.store_location_layout).setBackground(
                    ShapeDrawables.createStrokedDrawable(appContext,
                        4,
                        Color.parseColor("#F5F7F8"),
                        Color.parseColor("#E5E5E5"),
                        stokeWidth));

                // Row data comes from the adapter's items by position. The location picker and the
                // amount watcher below both write into this object.
                final JSONObject jsonObject = items.optJSONObject(position);
                TextView storeTv = (TextView) view.findViewById(R.id.store_name_tv);
                ImageView deleteImag = (ImageView) view.findViewById(R.id.delete_img);
                TextView storeLocation = (TextView) view.findViewById(R.id.store_location_tv);
                final TextView storeCount = (TextView) view.findViewById(R.id.store_count_tv);
                EditText applyCount = (EditText) view.findViewById(R.id.store_count_eidt);
                // Label is the confirm string plus a 1-based index, so the row at position 0 ends
                // in "1". The label is the same in both modes.
                storeTv.setText(getString(R.string.assets_distribute_confirm) + (position + 1));
                final String countStr;

                if (type == TYPE_DISTRIBUTE) {
                    deleteImag.setVisibility(View.VISIBLE);
                    deleteImag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeItem(position, v);
                        }
                    });
                    view.findViewById(R.id.store_location_arrow_img).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.store_location_layout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Recomputed on every click so it reflects rows added or changed
                            // since. This row's own current position is excluded because its
                            // positionId is already in positionList.
                            final JSONArray unAllocateListData = getUnallocatedStock();
                            MiscUtils.hideKeyboard(AssetsStockReceiveActivity.this);
                            // The picker's first index (options1) indexes unAllocateListData,
                            // which the lambda captures together with this row's object.
                            OptionsPickerBuilder builder = new OptionsPickerBuilder(appContext, (options1, option2, options3, v1) -> applyPosition(unAllocateListData, jsonObject, options1, option2, options3, v1))
                                .setCancelText(getString(R.string.cancel)) //设置取消按钮的文字
                                .setSubmitText(getString(R.string.confirm));        //设置确定按钮的文字

                            OptionsPickerView<String> pickerView = builder.build();

                            List<String> parent = new ArrayList<>();
                            // The builder has already been created, but with no free positions the
                            // picker is never filled or shown.
                            if (unAllocateListData == null || unAllocateListData.length() == 0) {
                                return;
                            }
                            // Each label is the position name, or "name > first child name" when
                            // children exist. For example, name "A" with children [B, C] shows "A
                            // > B". Only the first child is used.
                            for (int index = 0; index < unAllocateListData.length(); ++index) {
                                JSONObject jsonObject = unAllocateListData.optJSONObject(index);
                                JSONObject jsonObject1 = jsonObject.optJSONObject("positionVo");
                                String name = "";
                                if (jsonObject1 != null) {
                                    JSONArray jsonArrayChildren = jsonObject1.optJSONArray("children");
                                    if (jsonArrayChildren == null || jsonArrayChildren.length() == 0) {
                                        name = jsonObject1.optString("name");
                                    } else {
                                        name = jsonObject1.optString("name") + " > " + jsonArrayChildren.optJSONObject(0).optString("name");
                                    }
                                }
                                parent.add(name);
                            }

                            pickerView.setPicker(parent);
                            pickerView.show();

                        }

                        // Moves the row to the chosen free position in place: id, positionId,
                        // stockNum and positionVo are copied from the entry, and any amount
                        // already typed stays. If options1 has no entry, optJSONObject returns
                        // null and the NullPointerException from the first put is caught, so the
                        // row is unchanged.
                        private void applyPosition(final JSONArray unAllocateListData, final JSONObject jsonObject, int options1, int option2, int options3, View v) {
                            JSONObject newJsonObject = unAllocateListData.optJSONObject(options1);
                            try {
                                jsonObject.put("id", newJsonObject.optString("id"));
                                jsonObject.put("positionId", newJsonObject.optString("positionId"));
                                jsonObject.put("stockNum", newJsonObject.optString("stockNum"));
                                jsonObject.put("positionVo", newJsonObject.optJSONObject("positionVo"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            // Redraws every row, so the new location and stock count show and each
                            // row's watcher re-totals.
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // In return mode the rows come from the server: they cannot be deleted or
                    // moved.
                    deleteImag.setVisibility(View.GONE);
                    view.findViewById(R.id.store_location_arrow_img).setVisibility(View.GONE);
                    view.findViewById(R.id.store_location_layout).setOnClickListener(null);
                }
                // Captured for the watcher as the stock figure shown after the typed amount.
                countStr = jsonObject.optString("stockNum");
                // Not-yet-returned quantity, shown after the typed amount in return mode.
                String unStockNumStr = jsonObject.optString("unReturnNum");

                JSONObject json = jsonObject.optJSONObject("positionVo");
                String locationStr = "";
                if (json != null) {
                    JSONArray jsonArrayChildren = json.optJSONArray("children");
                    if (jsonArrayChildren == null || jsonArrayChildren.length() == 0) {
                        locationStr = json.optString("name");
                    } else {
                        locationStr = json.optString("name") + " > " + jsonArrayChildren.optJSONObject(0).optString("name");
                    }
                }
                storeLocation.setText(locationStr);

                // Attached before the setText calls below so that filling the field fires it.
                // Every getView therefore refreshes this row's count text and the overall total.
                applyCount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Stores the raw text. The total reads it back with optInt, which parses
                        // numeric strings and gives 0 for empty or non-numeric text. For example,
                        // rows "3", "" and "5" with applicationNum 10 show "8/10".
                        if (type == TYPE_DISTRIBUTE) {
                            try {
                                jsonObject.put("applicationNum", s.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (TextUtils.isEmpty(s.toString())) {
                                storeCount.setText(getString(R.string.assets_stock_num, "0", countStr));
                            } else {
                                storeCount.setText(getString(R.string.assets_stock_num, s.toString(), countStr));
                            }

                            // Summed over all rows instead of adjusted by the change, so the total
                            // matches positionList whenever any row's text is set.
                            appliedCount = 0;

                            for (int i = 0; i < positionList.length(); ++i) {
                                appliedCount += positionList.optJSONObject(i).optInt("applicationNum");
                            }

                            allCountTv.setText(appliedCount + "/" + applicationNum);
                        } else {

                            try {
                                // Return amounts live under "expectRtnNum" and are totalled
                                // against useNum from the detail reply.
                                jsonObject.put("expectRtnNum", s.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (TextUtils.isEmpty(s.toString())) {
                                storeCount.setText(getString(R.string.assets_store_return_num, "0", unStockNumStr));
                            } else {
                                storeCount.setText(getString(R.string.assets_store_return_num, s.toString(), unStockNumStr));
                            }

                            appliedCount = 0;

                            for (int i = 0; i < positionList.length(); ++i) {
                                appliedCount += positionList.optJSONObject(i).optInt("expectRtnNum");
                            }

                            allCountTv.setText(appliedCount + "/" + useNum);
                        }

                    }
                });

                // setText fires the watcher above; setSelection places the cursor after the
                // restored text.
                if (type == TYPE_DISTRIBUTE) {
                    applyCount.setText(jsonObject.optString("applicationNum"));
                    applyCount.setSelection(jsonObject.optString("applicationNum").length());
                } else {
                    applyCount.setText(jsonObject.optString("expectRtnNum"));
                    applyCount.setSelection(jsonObject.optString("expectRtnNum").length());
                }


                return view;
            }

            // Removes by index and redraws. The removed row's position becomes free again, so the
            // add footer reappears if any free position exists.
            private void removeItem(int position, View v) {
                positionList.remove(position);
                adapter.notifyDataSetChanged();
                if (getUnallocatedStock().length() > 0) {
                    footerView.setVisibility(View.VISIBLE);
                }
            }

        });

        // Only distribute mode gets an add-row footer; return rows are fixed.
        if (type == TYPE_DISTRIBUTE) {
            footerView = View.inflate(this, R.layout.layout_assets_add_stock, null);
            footerView.findViewById(R.id.add_icon_tv).setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#f5f5f5"), 40));
            footerView.findViewById(R.id.add_layout).setBackground(ShapeDrawables.createStrokedDrawable(appContext, 8, Color.WHITE, Color.parseColor("#EDEDED"), DensityUtils.dpToPx(appContext, 1.0F)));
            footerView.findViewById(R.id.add_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Distribute mode never receives a row list from the server, so the array is
                    // created on the first add.
                    if (positionList == null) {
                        positionList = new JSONArray();
                    }
                    if (getUnallocatedStock().length() > 0) {
                        // Adds the first free stock entry as a new row. buildStockItem copies only
                        // four fields, so the row has no applicationNum until the user types one.
                        positionList.put(buildStockItem(getUnallocatedStock().optJSONObject(0)));

                        // Hands positionList to the adapter, because it may be an array that was
                        // created just above.
                        adapter.updateData(positionList);

                        // Hides the footer once every stock position has a row.
                        if (getUnallocatedStock().length() == 0) {
                            footerView.setVisibility(View.GONE);
                        }
                    } else {
                        ToastUtils.showToastMessage("NULL");
                    }

                }
            });
            listView.addFooterView(footerView);
        }

    }

    /**
     * Runs from the dialog's confirm callback.
     */
    private void onDistributeConfirmed() {
        submitDistribute();
    }

    private void onReturnConfirmed() {
        submitReturn();
    }

    /**
     * Sends each row as {positionId, applicationNum} using optInt, so a row with positionId "12"
     * and text "3" becomes {"positionId":12,"applicationNum":3}, and empty text is sent as 0. With
     * a null positionList an empty array is sent. The loading dialog is dismissed in onTaskError.
     */
    private void submitDistribute() {
        loadingDialog.show();

        JSONArray jsonArray = new JSONArray();
        if (positionList != null) {
            try {
                for (int i = 0; i < positionList.length(); ++i) {
                    JSONObject json = new JSONObject();
                    json.put("positionId", positionList.optJSONObject(i).optInt("positionId"));
                    json.put("applicationNum", positionList.optJSONObject(i).optInt("applicationNum"));
                    jsonArray.put(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> params = UserSession.buildAssetBorrowParams(recordId, borrowerId, jsonArray.toString());
        UserSession.getInstance(this).executeTask(params, this);

    }


    /**
     * Asks for the record's per-position return rows, keyed by recordId.
     */
    private void loadReturnDetail() {
        HashMap<String, Object> applicationPositionStockparams = UserSession.buildAssetApplicationPositionStockParams(recordId);
        UserSession.getInstance(this).executeTask(applicationPositionStockparams, this);
    }

    /**
     * Asks for the asset's stock per position, keyed by assetId. Until that data is stored in
     * stockList, getUnallocatedStock returns nothing and the footer cannot add rows.
     */
    private void loadDistributeDetail() {
        HashMap<String, Object> positionstockParams = UserSession.buildAssetPositionStockParams(assetId);
        UserSession.getInstance(this).executeTask(positionstockParams, this);
    }


    /**
     * Same shape as the distribute submission, except each row's expectRtnNum is sent as
     * "returnNum".
     */
    private void submitReturn() {
        loadingDialog.show();

        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; positionList != null && i < positionList.length(); ++i) {
                JSONObject json = new JSONObject();
                json.put("positionId", positionList.optJSONObject(i).optInt("positionId"));
                json.put("returnNum", positionList.optJSONObject(i).optInt("expectRtnNum"));
                jsonArray.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, Object> params = UserSession.buildAssetReturnParams(recordId, borrowerId, jsonArray.toString());
        UserSession.getInstance(this).executeTask(params, this);

    }


    /**
     * The translucent flag is cleared and system-bar drawing enabled so that setStatusBarColor
     * takes effect. The light-status-bar flag switches to dark icons on the white bar.
     */
    private void setupStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#ffffff"));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Handles every reply from this screen's requests. The loading dialog is dismissed first; an
     * Error shows its message, and a reply that is not a JSONObject is dropped.
     */
    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object response) {
        super.onTaskError(taskType, response);
        loadingDialog.dismiss();
        if (response instanceof Error) {
            showSimpleMessage(((Error) response).getMessage());
            return;
        }
        JSONObject json = null;
        if (response instanceof JSONObject) {
            json = (JSONObject) response;
        }

        if (json == null) {
            return;
        }
        switch (taskType) {
            // Empty case with no break: a borrow result falls through to the return handling. Both
            // post the record-list refresh and close the screen, unless the server refused them.
            case TaskType_Asset_Borrow: {
            }
            case TaskType_Asset_Return: {
                // A reply with a code other than 200 is a refusal: its msg shows and the screen stays.
                if (showRefusal(json)) {
                    break;
                }
                EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Record_List));
                finish();
                break;
            }
            // Only stored: nothing is redrawn, because stock entries appear only when the footer
            // or the location picker reads them.
            case TaskType_Asset_List_Position_Stock: {
                stockList = json.optJSONArray("data");
                break;
            }
            // Sets the return denominator, the lost count and the rows in one step. The row
            // watchers need useNum, so it is read before the rows are drawn.
            case TaskType_Asset_List_Application_Position_Stock: {
                useNum = json.optInt("useNum");
                allCountTv.setText("0/" + useNum);

                lostNumTv.setText(String.valueOf(json.optInt("lostNum")));

                // Replaces positionList wholesale with the server rows, which carry unReturnNum
                // and any saved expectRtnNum.
                positionList = json.optJSONArray("positionReturnList");
                adapter.updateData(positionList);

                break;
            }
        }
    }

    /**
     * Returns the stockList entries whose positionId matches no row in positionList. IDs are
     * compared with optInt, so string and numeric forms match. Before stockList has loaded the
     * result is empty; a null positionList means nothing is allocated yet.
     */
    public JSONArray getUnallocatedStock() {
        //过滤已经分配的库存
        JSONArray unAllocatedStockList = new JSONArray();
        // Nested scan over both lists. For example, stock at positions 1, 2 and 3 with a row
        // already at 2 returns the entries for 1 and 3.
        for (int i = 0; stockList != null && i < stockList.length(); ++i) {
            JSONObject jsonObject = stockList.optJSONObject(i);
            boolean exist = false;
            if (positionList != null) {
                for (int j = 0; j < positionList.length(); ++j) {
                    int existPositionId = positionList.optJSONObject(j).optInt("positionId");
                    if (existPositionId == jsonObject.optInt("positionId")) {
                        exist = true;
                    }
                }
            }
            if (!exist) {
                unAllocatedStockList.put(jsonObject);
            }
        }
        return unAllocatedStockList;
    }

    /**
     * Cancelling changes no rows or totals.
     */
    private static void onDistributeCancelled() {
    }

    private static void onReturnCancelled() {
    }

    /**
     * Builds a new row from a stock entry with only id, positionId, stockNum and positionVo. IDs
     * are stored as strings and read back later with optInt. A null stock throws inside the try,
     * and the NullPointerException is caught, so an empty object is returned.
     */
    public JSONObject buildStockItem(JSONObject stock) {
        JSONObject newJsonObject = new JSONObject();
        try {
            newJsonObject.put("id", stock.optString("id"));
            newJsonObject.put("positionId", stock.optString("positionId"));
            newJsonObject.put("stockNum", stock.optString("stockNum"));
            newJsonObject.put("positionVo", stock.optJSONObject("positionVo"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return newJsonObject;
    }

    /**
     * Confirm only opens a dialog; the actual submit runs from its confirm callback. The return
     * prompt includes appliedCount, the current sum of expectRtnNum over all rows.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.confirm_tv:
                if (type == TYPE_DISTRIBUTE) {
                    showMessage(getString(R.string.assets_tips9),
                        () -> onDistributeConfirmed(),
                        () -> onDistributeCancelled());
                } else {
                    showMessage(getString(R.string.assets_tip10, appliedCount + ""),
                        () -> onReturnConfirmed(),
                        () -> onReturnCancelled());
                }
                break;
        }
    }

    /**
     * Order matters: the layout is set before any view lookup, the extras are read before the
     * mode-dependent view setup, and the detail request goes last so its reply finds the views and
     * adapter ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_stock_receive);
        setupStatusBar();
        readIntentExtras();
        initView();
        setupListView();
        if (type == TYPE_DISTRIBUTE) {
            loadDistributeDetail();
        } else {
            loadReturnDetail();
        }
    }
}
