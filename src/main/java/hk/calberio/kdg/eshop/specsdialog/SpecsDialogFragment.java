/*
 * Shows a bottom-sheet dialog in which a shopper picks one choice per spec group, sets a quantity,
 * and sends an add-to-cart or buy-now request. onCreateDialog sizes the window, then bindViews
 * wires the widgets, and initArguments parses the goods JSON into spec groups, SKUs and
 * selectedSpecs, a per-group copy of the choices that holds the live selection. Each tap on a
 * choice changes selectedSpecs, mirrors the selection into goodsJson through markSelectedSpecs,
 * notifies the listener, then refreshes the header and rebinds the list so isAvailable can
 * re-evaluate every choice. The buy button joins the selected codes, looks up the matching SKU id
 * and sends the request, and onTaskResult handles the reply.
 */
package hk.calberio.kdg.eshop.specsdialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.FirstUse;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.SubmitOrderActivity;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.gridpassword.ScreenUtils;
import hk.welrolor.ApiTask;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.ToastUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spec.SpecGroup;
import spec.SpecItem;
import spec.SpecChoice;

public class SpecsDialogFragment extends DialogFragment implements OnClickListener, ApiTask.ResponseListener {

    /**
     * Each newInstance call overwrites this with the instance it just created.
     */
    private static SpecsDialogFragment sInstance;
    /**
     * Kept so that onStart and onStop can swap the window animation after the dialog is built.
     */
    private Window window;
    private ImageView goodsImage;
    private TextView goodsNameText;
    private TextView chooseText;
    private TextView priceText;
    private ImageView addButton;
    private ImageView lessButton;
    private TextView buyButton;
    private TextView countText;
    private TextView tipText;
    private RecyclerView recyclerView;
    private SpecGroupAdapter specAdapter;

    /**
     * Goods data parsed from the arguments; it is changed in place (per-choice "selected" flags,
     * "count") and passed as-is to the listener.
     */
    private JSONObject goodsJson;
    /**
     * Copied from the SKU whose codes match the full selection in refreshView; 0 hides the limit
     * tip and lets the add button raise the count without a cap.
     */
    private int purchaseLimit;
    /**
     * One entry per element of "specs_items"; isAvailable reads each SKU's codeList by group
     * index, so code k must belong to the k-th group in "specs".
     */
    private List<SpecItem> skuItems;
    private List<SpecGroup> specGroups;
    /**
     * Keyed by group index 0..n-1 in insertion order, so iterating it yields groups in display
     * order; each list mirrors the group's choices one-to-one and holds the current selected
     * flags.
     */
    private LinkedHashMap<Integer, List<SpecChoice>> selectedSpecs;
    private LoadingDialog loadingDialog;
    private OnSpecsChangedListener specsListener;

    private int buyNow = 0;// 1:直接購買
    /**
     * Sales price of the last matched SKU, or "0" when that price is empty; parsed as a double for
     * the add-to-cart analytics value.
     */
    private String priceValue;

    /**
     * Only a non-null json puts "data", "isUpdate" and "buynow" into the arguments; isUpdate later
     * picks the reply path that closes the detail activity.
     */
    public static SpecsDialogFragment newInstance(JSONObject json, Boolean isUpdate, int buyNow) {
        sInstance = new SpecsDialogFragment();

        Bundle bundle = new Bundle();
        if (json != null) {
            bundle.putString("data", json.toString());
            bundle.putBoolean("isUpdate", isUpdate);
            bundle.putInt("buynow", buyNow);
        }
        sInstance.setArguments(bundle);
        return sInstance;
    }

    //解析拿到的参数
    private void initArguments() {
        try {

            // json是一组规格选项
            buyNow = getArguments().getInt("buynow", 0);
            // If the stored string fails to parse, the exception is printed and goodsJson keeps
            // its previous value.
            goodsJson = new JSONObject(getArguments().getString("data"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // parseSpecs has to run first because refreshView reads skuItems and selectedSpecs and the
        // adapter needs specGroups; the views must already be bound, which onCreateDialog ensures
        // by calling bindViews first.
        parseSpecs();
        refreshView();
        specAdapter = new SpecGroupAdapter(specGroups);
        recyclerView.setAdapter(specAdapter);

    }

    private void bindViews(Dialog dialog) {
        // The loading dialog cannot be cancelled by back or by an outside touch; it is closed in
        // onTaskResult and onStop.
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Close, add, less and buy all route to this fragment's onClick, which switches on the
        // view id.
        dialog.findViewById(R.id.close_btn).setOnClickListener(this);
        goodsImage = (ImageView) dialog.findViewById(R.id.goods_img);
        goodsNameText = (TextView) dialog.findViewById(R.id.goods_name_tv);
        chooseText = (TextView) dialog.findViewById(R.id.goods_choose_tv);
        priceText = (TextView) dialog.findViewById(R.id.goods_price_tv);
        addButton = (ImageView) dialog.findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        lessButton = (ImageView) dialog.findViewById(R.id.less_btn);
        lessButton.setOnClickListener(this);
        countText = (TextView) dialog.findViewById(R.id.count_tv);
        tipText = (TextView) dialog.findViewById(R.id.tip_tv);
        buyButton = (TextView) dialog.findViewById(R.id.buy_btn);
        buyButton.setOnClickListener(this);
        recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);

        LinearLayoutManager  linearLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(linearLayoutManager);
    }

    // 规格选项列表的adapter
    class SpecGroupAdapter extends RecyclerView.Adapter<SpecGroupAdapter.SpecGroupHolder> {
        private List<SpecGroup> groups;

        public SpecGroupAdapter(List<SpecGroup> groups) {
            this.groups = groups;
        }

        @Override
        public SpecGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SpecGroupHolder holder = new SpecGroupHolder(LayoutInflater.from(getActivity()).inflate(R.layout.item_param_choice, parent, false));
            return holder;
        }


        @Override
        public void onBindViewHolder(SpecGroupHolder holder, int position) {
            // Every bind builds fresh SpecChoice copies: enabled comes from isAvailable for this
            // group index, and selected is read from selectedSpecs at the same index i, which
            // relies on parseSpecs having copied the choices in the same order.
            final SpecGroup group = groups.get(position);
            holder.titleText.setText(group.getName());

            // 设置选项之间的间距
            holder.flowLayout.setHorizontalSpacing(30);
            holder.flowLayout.setVerticalSpacing(20);

            final List<SpecChoice> datas = new ArrayList<>();
            for (int i = 0; i < group.getChoices().size(); i++) {
                final SpecChoice choice = new SpecChoice();
                choice.setName(group.getChoices().get(i).getName());
                choice.setCode(group.getChoices().get(i).getCode());
                choice.enabled = isAvailable(position, choice.getCode());//是否是可選
                choice.selected = selectedSpecs.get(position).get(i).selected;
                datas.add(choice);
            }
            // 选项button的adapter
            final ChoiceButtonAdapter adapter = new ChoiceButtonAdapter(position, datas);
            holder.flowLayout.setAdapter(adapter);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        class SpecGroupHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            FlowLayout flowLayout;

            public SpecGroupHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                flowLayout = (FlowLayout) itemView.findViewById(R.id.fl_container);
            }
        }
    }


//    選項text
    class ChoiceButtonAdapter extends BaseAdapter {
        private List<SpecChoice> values;
        /**
         * Index of the spec group this adapter shows; the click handler uses it to find the
         * group's list in selectedSpecs. getItem's own parameter hides this field inside that
         * method.
         */
        private int position;

        public ChoiceButtonAdapter(int position, List<SpecChoice> datas) {
            this.position = position;
            this.values = datas;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.isEmpty() ? null : values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            final ChoiceTextHolder holder;
            if (view == null) {
                // Inflated without a parent; the holder is cached in the view tag so recycled
                // views skip the findViewById lookup.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_choice_button, null);
                holder = new ChoiceTextHolder(view);
                view.setTag(holder);
            } else {
                holder = (ChoiceTextHolder) view.getTag();
            }

            final SpecChoice choice = values.get(index);
            holder.textView.setText(choice.getName());
            holder.textView.setEnabled(choice.enabled);
            holder.textView.setSelected(choice.selected);
            holder.textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A disabled choice is one for which isAvailable found no in-stock SKU, so its
                    // taps do nothing.
                    if (!view.isEnabled()) {
                        return;
                    }
                    // Clears every choice in this group, then flips the tapped one based on how it
                    // was shown. Example: A selected, B not; tapping B leaves only B selected, and
                    // tapping B again leaves the group with nothing selected.
                    List<SpecChoice> list = selectedSpecs.get(position);
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).selected = false;
                    }
                    list.get(index).selected = !holder.textView.isSelected();

                    // On select, selectedCodes already contains the new code, so no fix code is
                    // needed. On deselect, that code has left selectedCodes, and passing it lets
                    // markSelectedSpecs clear its flag in a group that no remaining code matches.
                    if (list.get(index).selected) {//选中规格
                        markSelectedSpecs("");
                    } else {// 取消选中时，更新选中的数据状态
                        markSelectedSpecs(list.get(index).getCode());//规格code
                    }


                    // The listener receives goodsJson after its selected flags have been
                    // rewritten.
                    if (specsListener != null) {
                        specsListener.onSpecsChanged(goodsJson);
                    }
                    // refreshView updates price, image and limit for the new selection;
                    // notifyDataSetChanged then rebinds every group so each choice re-runs
                    // isAvailable against it.
                    refreshView();
                    specAdapter.notifyDataSetChanged();
                }
            });

            return view;
        }


    }

    class ChoiceTextHolder {
        TextView textView;

        public ChoiceTextHolder(View itemView) {
            textView = (TextView) itemView.findViewById(R.id.tv);
        }
    }


    /**
     * Expects "specs" as groups of {code, name, items:[{code, name, selected}]} and "specs_items"
     * as SKUs with a dash-joined "codes" string; the initial selection comes from each item's
     * "selected" flag.
     */
    private void parseSpecs() {
        specGroups = new ArrayList<>();
        JSONArray array = goodsJson.optJSONArray("specs");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            SpecGroup group = new SpecGroup();// 规格名
            group.setCode(object.optString("code"));
            group.setName(object.optString("name"));

            List<SpecChoice> list = new ArrayList<>();// 规格选项
            JSONArray choiceArray = object.optJSONArray("items");
            for (int j = 0; j < choiceArray.length(); j++) {
                JSONObject choiceObject = choiceArray.optJSONObject(j);
                SpecChoice choice = new SpecChoice();
                choice.setCode(choiceObject.optString("code"));
                choice.setName(choiceObject.optString("name"));
                choice.selected = choiceObject.optBoolean("selected");
               list.add(choice);
            }
            group.setChoices(list);

            specGroups.add(group);
        }


        skuItems = new ArrayList<>();// 规格选项的数组   specs—items
        JSONArray skuArray = goodsJson.optJSONArray("specs_items");
        for (int i = 0; i < skuArray.length(); i++) {
            JSONObject object = skuArray.optJSONObject(i);
            SpecItem sku = new SpecItem();
            sku.setCodes(object.optString("codes"));
            sku.setId(object.optString("id"));
            sku.setImg(object.optString("img"));
            sku.setInventory(object.optInt("inventory"));
            sku.setSalesPrice(object.optString("sales_price"));
            sku.setPurchaseLimits(object.optInt("purchase_limits"));
            //按-拆分code字符串，放到List
            String[] codes = object.optString("codes").split("-");
            List<String> codeList = new ArrayList<>();
            for (int j = 0; j < codes.length; j++) {
                codeList.add(codes[j]);
            }
            sku.setCodeList(codeList);
            skuItems.add(sku);
        }
        // 复制每个规格的选项及其选中状态
        selectedSpecs = new LinkedHashMap<>();
        for (int i = 0; i < specGroups.size(); i++) {
            SpecGroup group = specGroups.get(i);
            List<SpecChoice> list = new ArrayList<>();
            for (int j = 0; j < group.getChoices().size(); j++) {
                SpecChoice choice = new SpecChoice();
                choice.setName(group.getChoices().get(j).getName());
                choice.setCode(group.getChoices().get(j).getCode());
                choice.selected = group.getChoices().get(j).selected;
                list.add(choice);
            }
            selectedSpecs.put(i, list);
        }
    }

    public interface OnSpecsChangedListener {
        // 通过回调告诉上个界面数据改变了
        public void onSpecsChanged(JSONObject goods);

    }

    public void setOnSpecsChangedListener(OnSpecsChangedListener listener) {
        specsListener = listener;
    }

    private void addToCart(String goods_id, String sku_id, String nums) {
        loadingDialog.show();
        HashMap<String, Object> param = TaskParams.buildAddCartParams(goods_id, sku_id, nums, goodsJson.optString("cart_id"), buyNow);
        TaskParams.getInstance(getActivity()).executeTask(param, SpecsDialogFragment.this);
    }

//作用就是在json里标记选中的规格选项
//把当前选中的code对应的选项置为选中，同一规格的其余选项置为非选中
    private void markSelectedSpecs(String fixCode) {//遍历所有数据
        String code = selectedCodes();//需要选中的code
        if (TextUtils.isEmpty(code)) {//没有任何规格的选择
            JSONArray array = goodsJson.optJSONArray("specs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                JSONArray choiceArray = object.optJSONArray("items");
                for (int j = 0; j < choiceArray.length(); j++) {//此时都为未选中
                    JSONObject choiceObject = choiceArray.optJSONObject(j);
                    try {
                        choiceObject.put("selected", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {//selectedCodes有值
            // For each selected code, every group is scanned. A group that contains the code gets
            // that item set to true and all its other items set to false. A group that does not
            // contain it is skipped when fixCode is empty; otherwise only an item whose code
            // equals fixCode is set to false. Codes are compared with equalsIgnoreCase, while
            // isAvailable uses exact equals.
            String[] codes = code.split("-");
            for (int i = 0; i < codes.length; i++) {
                JSONArray array = goodsJson.optJSONArray("specs");//首先拿到json格式的规格选项列表
                for (int j = 0; j < array.length(); j++) {//遍历每一个规格，找到包含该code的规格
                    JSONObject object = array.optJSONObject(j);
                    JSONArray choiceArray = object.optJSONArray("items");

                    boolean hasMatchingChoice = false;
                    for (int k = 0; k < choiceArray.length(); k++) {//遍历每一个规格里面的选项
                        JSONObject choiceObject = choiceArray.optJSONObject(k);
                        if (codes[i].equalsIgnoreCase(choiceObject.optString("code"))) {//判断是否有匹配的规格
                            hasMatchingChoice = true;
                        }
                    }
                    if (hasMatchingChoice) {//// 包含对应的规格
                        for (int k = 0; k < choiceArray.length(); k++) {//匹配的选项设置为选中，其余全部为未选中
                            JSONObject choiceObject = choiceArray.optJSONObject(k);
                            if (codes[i].equalsIgnoreCase(choiceObject.optString("code"))) {//判断是否有匹配的规格
                                try {
                                    choiceObject.put("selected", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    choiceObject.put("selected", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {//不包含对应的规格,需要置为未选中
                        // Example: selection "30-11", and the user then deselects 11 from group 1,
                        // leaving "30". Group 1 does not contain 30, so its item with code 11 is
                        // set to false here while group 0 keeps 30.
                        if (TextUtils.isEmpty(fixCode)) {
                            continue;
                        }
                        for (int k = 0; k < choiceArray.length(); k++) {
                            JSONObject choiceObject = choiceArray.optJSONObject(k);
                            if (fixCode.equalsIgnoreCase(choiceObject.optString("code"))) {
                                try {
                                    choiceObject.put("selected", false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

        }

    }

//    更新view层
    private void refreshView() {

        // Name, base price and base image are set first; a SKU that matches the full selection
        // then overrides the price and image.
        goodsNameText.setText(goodsJson.optString("name"));//更新名字
        priceText.setText("HK$" + goodsJson.optString("prices"));

        ImageLoaderHelper.displayRoundedCorner(goodsJson.optString("img"), goodsImage, DensityUtils.dipToPx(getActivity(), 5), R.drawable.bg_default_rounds5);

        for (int i = 0; i < skuItems.size(); i++) {
            SpecItem sku = skuItems.get(i);
            // Only a complete selection can match, since a partial string such as "30" never
            // equals "30-11"; in that case the base "prices" value stays on screen. If more than
            // one SKU matches, the last one's values remain.
            if (selectedCodes().equalsIgnoreCase(sku.getCodes())) {//选中的规格编码==集合里的编码  ,刷新的价格和限制数量
                purchaseLimit = sku.getPurchaseLimits();

                priceText.setText("HK$" + sku.getSalesPrice());
                if (TextUtils.isEmpty(sku.getSalesPrice()))
                    priceValue = "0";
                else
                    priceValue = sku.getSalesPrice();

                ImageLoaderHelper.displayRoundedCorner(sku.getImg(), goodsImage, DensityUtils.dipToPx(getActivity(), 5), R.drawable.bg_default_rounds5);

            }

        }

        // Falls back to the "choose specs" prompt when nothing is selected, and otherwise appends
        // the joined choice names.
        if (TextUtils.isEmpty(selectedNames())) {
            chooseText.setText(R.string.eshop_choose_specs);
        } else {
            chooseText.setText(getString(R.string.eshop_choosed) + " " + selectedNames());
        }

        if (purchaseLimit == 0) {
            tipText.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(String.format(getString(R.string.eshop_limits_tip), purchaseLimit + ""));
            // Lowers a stored count that exceeds the new SKU's limit, so switching to a SKU with a
            // smaller limit also reduces the quantity shown below.
            if (goodsJson.optInt("count") > purchaseLimit) {
                try {
                    goodsJson.put("count", purchaseLimit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty "count" shows 1 without writing it back to goodsJson.
        if (TextUtils.isEmpty(goodsJson.optString("count"))) {
            countText.setText("1");
        } else {
            countText.setText(goodsJson.optString("count"));
        }

    }

    /**
     * 判断是否是可以選的
     */
    private boolean isAvailable(int position, String code) {//位置
        // Collects, for each group other than this one, its selected code (the last one, if
        // several are flagged). The current group's own selection is ignored, so its sibling
        // choices stay reachable for switching.
        Map<Integer, String> deselected = new HashMap<>();//其他规格已选中的code

        Iterator<Map.Entry<Integer, List<SpecChoice>>> iterator = selectedSpecs.entrySet().iterator();
        while (iterator.hasNext()) {//遍历所有的选项
            Map.Entry<Integer, List<SpecChoice>> entry = iterator.next();
            List<SpecChoice> list = entry.getValue();//获取所有的选项
            String choiceCode = null;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).selected) {//如果被选中
                    choiceCode = list.get(i).getCode();//获取被选择的选项的code
                }
            }
            if (choiceCode != null && entry.getKey() != position) {//不是同一个規格
                deselected.put(entry.getKey(), choiceCode);//记录该规格已选的code
            }
        }

        // Keeps only SKUs whose code at each of those other group indexes equals that group's
        // selected code; with nothing selected elsewhere, every SKU is kept.
        List<SpecItem> list = new ArrayList<>();//与其他规格已选code匹配的sku
        for (int i = 0; i < skuItems.size(); i++) {
            SpecItem sku = skuItems.get(i);//具体子项

            boolean match = true;
            Iterator<Map.Entry<Integer, String>> iterator1 = deselected.entrySet().iterator();
            while (iterator1.hasNext()) {//遍历其他规格已选的code
                Map.Entry<Integer, String> entry = iterator1.next();
                if (!sku.getCodeList().get(entry.getKey()).equals(entry.getValue())) {//sku在该规格上的code不一致
                    match = false;//未匹配
                }
            }
            if (match) {//匹配
                list.add(sku);
            }
        }
        // The choice is available if any kept SKU has this code at this group index and an
        // inventory of at least 1. Example: size {S} and colour {Red, Blue}, with SKUs S-Red
        // (stock 0) and S-Blue (stock 2). With Red selected, S is disabled because the only kept
        // SKU is S-Red with no stock. With Blue selected, S stays enabled.
        boolean available = false;//默认不可选
        for (int i = 0; i < list.size(); i++) {
            SpecItem sku = list.get(i);//具体子项
            if (sku.getCodeList().size() > position) {
                if (sku.getCodeList().get(position).equals(code) && sku.getInventory() >= 1) {//code相同，inventory>=1
                    available = true;
                }
            }
        }
        return available;

    }


    //拼接选中的规格code，用-分隔
    private String selectedCodes() {
        // Walks selectedSpecs in group order and joins each selected code with "-", so a full
        // selection lines up with a SKU's "codes" string. It returns "" when nothing is selected,
        // which markSelectedSpecs treats as "clear every flag".
        Iterator<Map.Entry<Integer, List<SpecChoice>>> it = selectedSpecs.entrySet().iterator();
        String result = "";
        while (it.hasNext()) {
            List<SpecChoice> list = it.next().getValue();//获取选中的对象
            for (int i = 0; i < list.size(); i++) {
                SpecChoice choice = list.get(i);
                if (choice.selected) {//如果被选中,result里面拼接此code
                    result += choice.getCode() + "-";
                }
            }
        }
        if (!TextUtils.isEmpty(result)) {/**去掉末尾的-，比如5-6-9-截取为5-6-9*/
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }



    /**
     * Same walk as selectedCodes, but joins display names with "、" for the choose text.
     */
    private String selectedNames() {
        Iterator<Map.Entry<Integer, List<SpecChoice>>> it = selectedSpecs.entrySet().iterator();
        String result = "";
        while (it.hasNext()) {
            List<SpecChoice> list = it.next().getValue();
            for (int i = 0; i < list.size(); i++) {
                SpecChoice choice = list.get(i);
                if (choice.selected) {
                    result += choice.getName() + "、";//1000g、黑色、九成新、原机替换、新
                }
            }
        }
        if (!TextUtils.isEmpty(result)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

//    选中之后，返回sku_id   30-11
    private String selectedSkuCode() {
        // Returns the SKU id, not its codes, for the SKU whose codes equal the joined selection; a
        // partial selection yields "". If several SKUs match, the last one's id wins.
        String codes = selectedCodes();//30-11
        String result = "";
        for (int i = 0; i < skuItems.size(); i++) {
            SpecItem sku = skuItems.get(i);//所有sku商品是否和当前选的一样
            if (codes.equalsIgnoreCase(sku.getCodes())) {
                result = sku.getId();
            }
        }
        return result;
    }

    /**
     * A one-off notice shown on the first successful add to cart for the logged-in user: a 280 dp
     * wide centered dialog with a white rounded background that closes from its button or an
     * outside touch.
     */
    public void showFirstAddCartDialog() {

        final Dialog dialog = new Dialog(getActivity(), R.style.AwardDialog);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_first_payment, null);
        TextView contentText = (TextView) view.findViewById(R.id.content_tv);
        contentText.setText(Html.fromHtml("<font color='#72a410'>添加成功</font>" + "<br><br>商品可在右上角“購物車”里查看"));
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.content_layout);
        ll.setBackground(ShapeDrawables.createRoundedDrawable(getActivity(), Color.parseColor("#FFFFFF"), 2));
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        AndroidUtils.setDialogWindowParams(dialog, getActivity(), DensityUtils.dipToPx(getActivity(), 280), Gravity.CENTER);
        view.findViewById(R.id.submit_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Any exception from the base dismiss is printed and swallowed, so callers such as
        // onTaskResult carry on with their later steps.
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskStart(TaskType task) {

    }

    @Override
    public void onTaskEnd(TaskType task) {

    }

    @Override
    public void onTaskResult(TaskType task, Object resultObj) {
        // A reply that arrives after the fragment has left its activity is ignored.
        if (getActivity() == null) {
            return;
        }

        // An Error result closes the loading dialog and shows its message, and goes no further.
        if (resultObj instanceof Error) {
            loadingDialog.dismiss();
            MsgDialogHelper.showMsgDialog(getActivity(), ((Error) resultObj).getMessage(), null, null);
            return;
        }

        JSONObject resultJson = null;
        if (resultObj instanceof JSONObject) {
            resultJson = (JSONObject) resultObj;
        }

        // Only the add-cart task has a case; other task types fall through without effect.
        switch (task) {
            case TaskType_Add_Cart:
                // Broadcasts the new cart count from the reply on EventBus before either branch
                // runs.
                EventBus.getDefault().post(new EventMessage(EventType.Event_Cart_Count, resultJson.optString("cart_count")));
                // In update mode the host must be EShopGoodsDetailActivity: both dialogs are
                // closed first, then the activity finishes with its result.
                if (getArguments().getBoolean("isUpdate")) {
                    loadingDialog.dismiss();
                    dismiss();
                    ((EShopGoodsDetailActivity) getActivity()).finishWithResult();
                } else {
                    // For buy-now, the first cart entry in the reply is passed as a JSON string
                    // extra named "cart" to SubmitOrderActivity.
                    if (buyNow == 1) {
                        Intent intent = new Intent(getActivity(), SubmitOrderActivity.class);
                        intent.putExtra("cart", resultJson.optJSONObject("cart").optJSONArray("carts").optJSONObject(0).toString());
                        startActivity(intent);
                    } else {
                        ((BaseActivity) getActivity()).trackEvent("", "", "add_cart", goodsJson.optString("id"));

                        Bundle bundle = new Bundle();
                        bundle.putString("currency", "HK");
                        // Uses priceValue as set by refreshView for the matched SKU; the buy
                        // button sends a request only when a SKU id was found, and finding one
                        // also means refreshView matched the same SKU.
                        bundle.putDouble("value", Double.parseDouble(priceValue));
                        ((BaseActivity) getActivity()).logFirebaseEvent("add_to_cart", bundle);

                        // The first-add flag is read per login user; once the notice is shown, the
                        // flag is cleared and saved, so later adds show a toast instead.
                        FirstUse firstUse = new AppPrefsCache().getFirstUse(getActivity(), TaskParams.getInstance(getActivity()).getLoginUserId());
                        if (firstUse.firstAddCart) {
                            showFirstAddCartDialog();
                            firstUse.firstAddCart = false;
                            new AppPrefsCache().saveFirstUse(getActivity(), firstUse);
                        } else {
                            ToastUtils.showToastMessage(getString(R.string.eshop_add_cart_success));
                        }
                    }
                    loadingDialog.dismiss();
                    dismiss();
                }
                break;
        }

    }

    @Override
    public void onTaskProgress(TaskType task, int progress, int total) {

    }

    @Override
    public void onTaskSuccess(TaskType task, Object eventItem, Object eventData) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                dismiss();
                break;
            case R.id.add_btn:
                // The count shown in countText is the source of truth. With a limit of 3 and a
                // count of 3, the add press stops here; a limit of 0 means no cap.
                int adduNum = Integer.parseInt(countText.getText().toString());
                if (purchaseLimit > 0) {
                    if (adduNum >= purchaseLimit) {
                        break;
                    }
                }
                adduNum++;
                countText.setText(adduNum + "");
                try {
                    // The new count is stored as a string in goodsJson and reported to the
                    // listener.
                    goodsJson.put("count", countText.getText().toString());
                    if (specsListener != null) {
                        specsListener.onSpecsChanged(goodsJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.less_btn:

                int lessNum = Integer.parseInt(countText.getText().toString());
                // Counts never go below 1.
                if (lessNum <= 1) {
                    break;
                }
                lessNum--;
                countText.setText(lessNum + "");
                try {
                    goodsJson.put("count", countText.getText().toString());
                    if (specsListener != null) {
                        specsListener.onSpecsChanged(goodsJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.buy_btn:
                // 此处拿着当前选择的规格编码去和集合里所有的中的规格编码比较 ，相同即为选择的这个,得到id
                String skuCode = selectedSkuCode();
                // An empty SKU id means the selection is incomplete or matches no SKU, so the user
                // is prompted to choose specs instead.
                if (!TextUtils.isEmpty(skuCode)) {
                    addToCart(goodsJson.optString("id"), skuCode, countText.getText().toString());
                } else {
                    ToastUtils.showToast(R.string.eshop_choose_specs);
                }
                break;
        }
    }

    //创建对话框的时候为dialog设置style，设置进入和退出动画，设置dialog的大小
    @Override
    public Dialog  onCreateDialog(Bundle savedInstanceState) {
        // Builds a title-less dialog anchored to the bottom at full width, with a height scaled
        // from 470 by ScreenUtils. Views must be bound before initArguments fills them.
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_specs_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = ScreenUtils.getScaledWidth(getActivity(), 470);
        window.setAttributes(lp);//设置窗口的参数
        bindViews(dialog);
        initArguments();
        return dialog;
    }

    //   延迟重新设置窗口动画
    @Override
    public void onStart() {
        super.onStart();
        // onStop swaps in AnimBottomNone; this puts AnimBottom back 200 ms after each start, so
        // the slide style is in place again for a later dismiss.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    @Override
    public void onStop() {
        window.setWindowAnimations(R.style.AnimBottomNone);
        // Closes a loading dialog that is still showing when the fragment stops, for example while
        // a request is pending.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    // 在新建的 DialogFragment 实例上通过反射设置 mDismissed、mShownByMe，再用事务添加本对话框
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            Class<?> claz = Class.forName("androidx.fragment.app.DialogFragment");
            Object dialog = claz.getConstructor().newInstance();

            Field dismissed = claz.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(dialog, false);

            Field shownByMe = claz.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fragment is added through its own transaction committed with
        // commitAllowingStateLoss, which commits even after the host has saved its state, instead
        // of going through the base show.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();

    }
}
