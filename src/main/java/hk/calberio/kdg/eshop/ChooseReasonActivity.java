/*
 * Fetches order-cause options from the server and lets the user pick one, returning its "code" and
 * "val" extras with RESULT_OK. The "type" extra selects whether the refund or the cancel list from
 * the response is shown. Loading starts from readIntentType, and the result arrives in
 * onTaskResult, which fills the shared reasons array and refreshes the adapter. The adapter must
 * already exist by then, which is why onCreate builds the views before starting the request.
 */
package hk.calberio.kdg.eshop;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseReasonActivity extends BaseActivity implements View.OnClickListener {


    public static final int TYPE_REFUND = 1;
    public static final int TYPE_CANCEL = 2;

    /**
     * Stays null until the server responds, and also when the type matches neither constant or the
     * response lacks the chosen array.
     */
    private JSONArray reasons;
    private ListView listView;
    private BaseAdapter adapter;
    private int type;

    private void readIntentType(){
        // A missing extra falls back to TYPE_REFUND.
        type = this.getIntent().getIntExtra("type",TYPE_REFUND);
        // The loading dialog shown here is removed in onTaskResult on both success and error.
        requestReasons();
    }

    private void requestReasons(){
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String,Object> ht = UserSession.buildOrderCauseParams();
        UserSession.getInstance(this).executeTask(ht,this);
    }

    private void initView(){
        TextView titleTv = (TextView) findViewById(R.id.navbar_top_title);
        titleTv.setText(R.string.eshop_change_reason);

        findViewById(R.id.btn_left).setOnClickListener(this);


        listView = (ListView) findViewById(R.id.listview);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null array gives an empty list while the request is pending or after it
                // failed.
                return reasons == null ? 0 : reasons.length();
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
            public View getView(int i, View view, ViewGroup viewGroup) {
                ReasonViewHolder holder;
                // Rows are recycled here, and the holder stored as the tag avoids repeated view
                // lookups on reuse.
                if(view == null){
                    view = LayoutInflater.from(ChooseReasonActivity.this).inflate(R.layout.item_choose_reason,null);
                    holder = new ReasonViewHolder();
                    holder.nameView = (TextView) view.findViewById(R.id.name_tv);
                    view.setTag(holder);
                }else{
                    holder = (ReasonViewHolder) view.getTag();
                }

                JSONObject jo = reasons.optJSONObject(i);
                holder.nameView.setText(jo.optString("val"));
                return view;
            }

            class ReasonViewHolder{
                public TextView nameView;
            }
        };

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent it = new Intent();
                // The choice is returned at once with no confirm step, and both extras come from
                // the same entry at the tapped position.
                it.putExtra("code",reasons.optJSONObject(i).optString("code"));
                it.putExtra("val",reasons.optJSONObject(i).optString("val"));
                setResult(RESULT_OK,it);
                finish();
            }
        });

    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result){
        super.onTaskResult(taskType,result);
        // The dialog is removed before the error check, so a failed request does not leave the
        // spinner showing.
        removeDialog(DIALOG_LOADING);

        // On error, reasons is left as it was, so the list stays empty on a first load.
        if(result instanceof Error){
            showMsgDialog(((Error) result).getMessage(),null,null);
            return;
        }

        JSONObject jo = null;
        if(result instanceof JSONObject){
            jo = (JSONObject) result;
        }
        switch(taskType){
            case TaskType_Order_Cause:
                if(jo != null){
                    // If type is neither constant, no array is picked and the list stays empty. A
                    // response that is not a JSONObject gives the same result.
                    if(type == TYPE_REFUND){
                        reasons = jo.optJSONArray("order_refund_cause");
                    }
                    if(type == TYPE_CANCEL){
                        reasons = jo.optJSONArray("order_cancel_cause");
                    }
                }
                // This runs even when no array was found. It depends on initView having created
                // the adapter before the request was sent.
                adapter.notifyDataSetChanged();
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_left:
                finish();
                break;
        }
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_reason);
        // initView must come first: readIntentType starts the request, and the result handler uses
        // the adapter that initView creates.
        initView();
        readIntentType();
	}
}
