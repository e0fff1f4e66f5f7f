/*
 * Lets the user pick one delivery option from a JSON array passed in the "data" extra and returns
 * the whole edited array as "data" with RESULT_OK. Each row shows the option's name, price and
 * remarks, and a check icon driven by its "is_default" flag. Tapping a row sets that flag on
 * exactly one entry. Entries with express_type 3 also take a "cabinet_code" in an inline field,
 * which is written straight back into the same shared array the adapter reads. The navbar's
 * right-hand text is the confirm action, and it refuses to finish while the selected type 3 entry
 * has an empty code.
 */
package hk.calberio.kdg.eshop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseExpressActivity extends BaseActivity {

    private ListView listView;

    /**
     * Shared by the adapter, the row listeners and the confirm handler. It stays null if the extra
     * is missing or unparsable, which leaves the list empty and makes confirm a no-op.
     */
    private JSONArray expresses;

    private void readIntentData() {
        try {
            // A null or malformed extra throws JSONException (or NullPointerException for null),
            // so the field is not assigned.
            expresses = new JSONArray(this.getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initList() {
        listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Returning 0 for a null array is what keeps the list empty instead of crashing
                // when the intent data could not be parsed.
                return expresses == null ? 0 : expresses.length();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                // A fresh row is inflated on every call and the recycled view is ignored. Because
                // of this, each row's EditText gets exactly one TextWatcher, and watchers from
                // other positions never pile up on a reused view.
                View resView = LayoutInflater.from(ChooseExpressActivity.this).inflate(R.layout.item_express_list, null);
                TextView nameTv = (TextView) resView.findViewById(R.id.name_tv);
                TextView priceTv = (TextView) resView.findViewById(R.id.price_tv);
                TextView descTv = (TextView) resView.findViewById(R.id.desc_tv);
                ImageView selectIv = (ImageView) resView.findViewById(R.id.ischeck_img);
                final EditText codeEdit = (EditText) resView.findViewById(R.id.code_edit);
                TextView codeListTv = (TextView) resView.findViewById(R.id.code_list_tv);
                final LinearLayout codeLayout = (LinearLayout) resView.findViewById(R.id.code_layout);

                View contentLayout = resView.findViewById(R.id.content_layout);
                int lineColor = Color.parseColor("#E5E5E5");
                contentLayout.setBackground(ShapeDrawables.createStrokedDrawable(activityContext,3,Color.WHITE,lineColor,2));

                View topLayout = resView.findViewById(R.id.top_layout);
                topLayout.setBackground(ShapeDrawables.createRoundedDrawable(activityContext,Color.WHITE,3));



                final JSONObject express = expresses.optJSONObject(i);
                nameTv.setText(express.optString("express_name"));
                //price
                if(express.optDouble("express_sales") == 0){
                    priceTv.setText(R.string.eshop_free);
                }else{
                    priceTv.setText("+$"+express.optString("express_sales"));
                }

                // Type 5 overrides whatever price text was just set, even a free one.
                if(express.optInt("express_type") == 5){
                    priceTv.setText(R.string.freight_collect);
                }

                descTv.setText(express.optString("express_remarks"));
                if(express.optInt("is_default") == 1){
                    selectIv.setImageResource(R.drawable.form_check_on);
                }else{
                    selectIv.setImageResource(R.drawable.attendanceicon_check_fill);
                }

                // The code field appears only for type 3 entries that are currently selected, and
                // it is prefilled from the stored cabinet_code. In every other case it is hidden
                // and cleared.
                if(express.optInt("express_type") == 3){
                    if(express.optInt("is_default") == 1){
                        codeLayout.setVisibility(View.VISIBLE);
                        // This text is set before the watcher below is attached, so prefilling
                        // does not trigger a write back into the array.
                        codeEdit.setText(express.optString("cabinet_code"));
                    }else{
                        codeLayout.setVisibility(View.GONE);
                        codeEdit.setText("");
                    }
                }else{
                    codeLayout.setVisibility(View.GONE);
                    codeEdit.setText("");
                }

                codeListTv.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChooseExpressActivity.this,WebViewActivity.class);
                        intent.putExtra("title",getString(R.string.eshop_dianma_list));
                        intent.putExtra("url",express.optString("express_address_url"));
                        startActivity(intent);
                    }
                });

                codeEdit.addTextChangedListener(new TextWatcher(){

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        try {
                            // The typed value is written into the shared array at this row's
                            // position, so it survives the full redraw that follows a row tap.
                            expresses.optJSONObject(i).put("cabinet_code",charSequence);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                resView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // This makes the selection exclusive: the tapped index gets 1 and every
                        // other entry gets 0. Redrawing then moves the check icon and shows or
                        // hides the code field.
                        for(int j=0;j<expresses.length();j++){
                            if(j == i){
                                try {
                                    expresses.optJSONObject(j).put("is_default",1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    expresses.optJSONObject(j).put("is_default",0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }
                });

                return resView;
            }
        });
    }

    private void initView(){
        TextView titleTv = (TextView) findViewById(R.id.navbar_top_title);
        titleTv.setText(getString(R.string.eshop_choose_delivery_way));

        TextView rightTv = (TextView) findViewById(R.id.navbar_top_right_text);
        rightTv.setText(getString(R.string.system_single_msg));
        findViewById(R.id.navbar_top_right_text).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Guards against confirming when the intent data never parsed.
                if(expresses == null){
                    return;
                }
                Intent it = new Intent();
                boolean isValid = true;
                for(int l=0;l<expresses.length();l++){
                    JSONObject express = expresses.optJSONObject(l);
                    // Only a selected entry of type 3 needs a code. Any number of unselected type
                    // 3 entries with blank codes still pass.
                    if((express.optInt("is_default") == 1) && (express.optInt("express_type") == 3)){
                        if(TextUtils.isEmpty(express.optString("cabinet_code")))
                            isValid = false;
                    }
                }


                if(isValid){
                    // The whole array is returned, not just the chosen entry, and the caller finds
                    // the choice through the "is_default" flags.
                    it.putExtra("data",expresses.toString());
                    setResult(RESULT_OK,it);
                    finish();
                }else{
                    showSimpleMessage(getString(R.string.eshop_input_dianma));
                }

            }
        });

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_express);
        // initView runs before the array is read. This is fine because the confirm handler checks
        // for null when it is clicked, not when it is attached.
        initView();
        readIntentData();
        initList();
	}
}
