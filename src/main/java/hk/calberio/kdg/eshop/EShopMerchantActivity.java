/*
 * Shows a two-column grid of merchants, passed in as a JSON array string in the "merchants" intent
 * extra, and opens a merchant's screen when its cell is tapped. onCreate parses that extra in
 * initView, sets up the grid adapter, which reads the parsed array through getMerchants, and then
 * sends the cart-count request. The cart badge is set from that response and from later cart-count
 * events, and the cart button opens ShoppingCartActivity.
 */
package hk.calberio.kdg.eshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.RoundCornerImageView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EShopMerchantActivity extends BaseActivity implements View.OnClickListener {
    private TextView cartNumber;
    private TextView emptyView;
    private GridView gridView;
    private MerchantAdapter adapter;
    /**
     * Parsed from the intent in initView; it stays null if the extra is missing or not valid JSON,
     * and both the empty view and getCount treat null as no merchants.
     */
    private JSONArray merchants;

    private void loadMerchants() {
        // Sends only the cart-count request; the merchant list itself comes from the intent, not
        // from the server.
        HashMap<String, Object> params = UserSession.buildCartCountParams();
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        try {
            String merchantsJson = getIntent().getStringExtra("merchants");
            if (merchantsJson != null) {
                merchants = new JSONArray(merchantsJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        emptyView = findViewById(R.id.merchant_null);
        if (merchants == null || merchants.length() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        TextView textView = findViewById(R.id.navbar_top_title);
        textView.setText(getString(R.string.eshop_merchant_list));
        findViewById(R.id.btn_cart).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_cart).setOnClickListener(this);
        cartNumber = findViewById(R.id.cart_number);
        gridView = findViewById(R.id.merchant_grid);
        adapter = new MerchantAdapter(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object resultObject) {
        super.onTaskResult(taskType, resultObject);
        if (resultObject instanceof Error) {
            // Any error is shown as a message and nothing else changes.
            showSimpleMessage(((Error) resultObject).getMessage());
            return;
        }
        JSONObject object = null;
        if (resultObject instanceof JSONObject) {
            object = (JSONObject) resultObject;
        }
        switch (taskType) {
            case TaskType_Cart_count:
                // Shows the server's cart_count string as the badge text.
                cartNumber.setText(object.optString("cart_count"));
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cart:
                Intent intent = new Intent(this, ShoppingCartActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eshop_merchant);
        initView();
        loadMerchants();
    }

    private class MerchantAdapter extends BaseAdapter {

        public MerchantAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // Returns 0 for a null array, so getView is only called once the array has been
            // parsed.
            return getMerchants(EShopMerchantActivity.this) == null ? 0 : getMerchants(EShopMerchantActivity.this).length();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh cell is inflated for every position; convertView is not reused.
            View view = View.inflate(activityContext, R.layout.item_eshop_goods_grid, null);
            final JSONObject merchant = getMerchants(EShopMerchantActivity.this).optJSONObject(position);
            Display display = ((Activity) activityContext).getWindowManager().getDefaultDisplay();
            LinearLayout layout = view.findViewById(R.id.item_layout);
            //set size
            layout.setLayoutParams(new LinearLayout.LayoutParams((display.getWidth() - DensityUtils.dpToPx(activityContext, 36)) / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
            RoundCornerImageView imageView = view.findViewById(R.id.imageView);
            // The image height keeps a 111:170 ratio to the cell width; with the 486 px cell above
            // it is 486*111/170 = 317 px.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (display.getWidth() - DensityUtils.dpToPx(activityContext, 36)) / 2 * 111 / 170));
            // A 0dp corner radius is passed, and bg_banner_null is the drawable used in place of
            // the icon.
            ImageLoaderHelper.displayRoundedCorner(merchant.optString("icon"), imageView, DensityUtils.dpToPx(activityContext, 0), R.drawable.bg_banner_null);
            TextView productName = view.findViewById(R.id.name_tv);
            productName.setText(merchant.optString("name"));
            TextView priceTv = view.findViewById(R.id.price_tv);
            // The goods grid cell layout is reused for merchants, so its price line is hidden.
            priceTv.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The merchant screen receives the display name and the merchants_code taken
                    // from the tapped item.
                    Intent intent = new Intent(activityContext, MerchantIndexActivity.class);
                    intent.putExtra("name", merchant.optString("name"));
                    intent.putExtra("merchants_code", merchant.optString("merchants_code"));
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    /**
     * Static accessor that gives the inner adapter the parsed array.
     */
    static JSONArray getMerchants(EShopMerchantActivity activity) {
        return activity.merchants;
    }

    @Override
    public void onEventMainThread(EventMessage eventMessage) {
        super.onEventMainThread(eventMessage);
        switch ((EventType) eventMessage.type) {
            case Event_Cart_Count:
                // The event's extra becomes the badge text through toString.
                cartNumber.setText(eventMessage.extra.toString());
                break;
            default:
                break;
        }
    }
}
