/*
 * Shows the list of assets about to be received or returned, which arrives as a JSON string, and
 * submits it to the server. readIntentExtras must run before initView, because initView uses the
 * parsed list and scanType to fill the adapter and pick the title and button text. The submit
 * button calls submitReceive or submitReturn depending on scanType; each one builds a list of
 * stock ids and sends a request through UserSession with a loading dialog showing. onTaskError
 * handles the reply, and every exit goes through finishWithResult, which hands the list back to
 * the caller with a flag saying whether a submission went through.
 */
package hk.calberio.kdg.assetsmanage;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.weight.AssetsReceiveReturnAdapter;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

public class AssetsReceiveReturnListActivity extends AppCompatBaseActivity implements View.OnClickListener {
    // UI 元素
    private TextView titleView;
    private ImageView closeButton;
    private ListView listView;
    private AssetsReceiveReturnAdapter adapter;
    private TextView submitButton;

    //是否領取或歸還
    private int scanType;
    /**
     * Asset objects, each read for its stockId when submitting; the same array is handed back to
     * the caller in finishWithResult.
     */
    private JSONArray bookArray;
    private String recordId;
    private String userId;

    /**
     * If the bookArray extra is missing or is not valid JSON, the constructor throws and the catch
     * substitutes an empty array. The lines after it are then skipped, so recordId and userId stay
     * null and scanType stays 0 (receive).
     */
    private void readIntentExtras() {
        try {


            bookArray = new JSONArray(getIntent().getStringExtra("bookArray"));
            recordId = getIntent().getStringExtra("id");
            userId = getIntent().getStringExtra("userId");
            scanType = getIntent().getIntExtra("scanType", 0);
        } catch (Exception e) {
            e.printStackTrace();
            bookArray = new JSONArray();
        }
    }

    private void setupStatusBar() {
        Window window = getWindow();
        // 清除透明状态栏标志
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 内容延伸至状态栏下方，并使用浅色状态栏（深色字体）
        int flags = window.getDecorView().getSystemUiVisibility();
        window.getDecorView().setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT); // 状态栏背景透明
        // 为状态栏高度预留顶部内边距
        findViewById(R.id.top_layout).setPadding(0, DisplayUtils.getStatusBarHeight(appContext), 0, 0);
    }

    private void initView() {
        titleView = findViewById(R.id.title_tv);
        closeButton = findViewById(R.id.close_img);
        closeButton.setOnClickListener(this);
        submitButton = findViewById(R.id.submit_tv);
        submitButton.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#1C84EC"), 100));
        submitButton.setOnClickListener(this);

        listView = findViewById(R.id.listView);
        adapter = new AssetsReceiveReturnAdapter(this);
        listView.setAdapter(adapter);

        // The count goes in brackets after the title; for example, three assets in receive mode
        // give the assets_receive_list text followed by "(3)".
        int count = 0;
        if (bookArray != null) {
            count = bookArray.length();
        }
        if (scanType == 0) {
            titleView.setText(getString(R.string.assets_receive_list) + "(" + count + ")");
            submitButton.setText(R.string.assets_receive_confirm);
        } else if (scanType == 1) {
            titleView.setText(getString(R.string.assets_return_list) + "(" + count + ")");
            submitButton.setText(R.string.assets_return_confirm);
        }
        adapter.setData(bookArray);
    }

    /**
     * Always sets RESULT_OK, so the caller tells the outcomes apart by isFinish. It is false from
     * the close button and the back key, and true from the confirmation dialog in onTaskError.
     * dataArray carries the list as it was received.
     */
    public void finishWithResult(boolean isFinish) {
        Intent it = new Intent();
        it.putExtra("dataArray", bookArray.toString());
        it.putExtra("isFinish", isFinish);
        setResult(RESULT_OK, it);
        finish();
    }

    //提交接收
    public void submitReceive() {
        // Sends only the ids. Two assets with stockIds A and B become
        // [{"stockId":"A"},{"stockId":"B"}]. An entry with no stockId sends an empty string,
        // because optString returns "" when the key is absent.
        JSONArray stockIdJSONArray = new JSONArray();
        if (bookArray != null) {
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject stockIdJSONObj = new JSONObject();
                try {
                    stockIdJSONObj.put("stockId", bookArray.optJSONObject(i).optString("stockId"));
                    stockIdJSONArray.put(stockIdJSONObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The loading dialog stays up until onTaskError dismisses it.
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildAssetBorrowParams(recordId, userId, stockIdJSONArray.toString());
        UserSession.getInstance(this).executeTask(params, this);
    }

    //提交歸還
    public void submitReturn() {
        // Builds the same payload shape as submitReceive; only the parameter builder differs.
        JSONArray stockIdJSONArray = new JSONArray();
        if (bookArray != null) {
            for (int i = 0; i < bookArray.length(); i++) {
                JSONObject stockIdJSONObj = new JSONObject();
                try {
                    stockIdJSONObj.put("stockId", bookArray.optJSONObject(i).optString("stockId"));
                    stockIdJSONArray.put(stockIdJSONObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildAssetReturnParams(recordId, userId, stockIdJSONArray.toString());
        UserSession.getInstance(this).executeTask(params, this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on the key press (ACTION_DOWN) only, leaving with isFinish false just as the close
        // button does, instead of letting the default back handling finish without a result.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 在這裡處理 back 鍵事件
            // 返回 true 表示經消耗事件，不再傳遞給其他組件
            finishWithResult(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles replies to both submit calls. An Error shows its message and stops, and a JSONObject
     * that showRefusal handles also stops. Anything else falls through to the switch. For a borrow
     * or return, a dialog with lib_submit_tip appears, and confirming it posts
     * Event_Assets_Detail_Status on EventBus and finishes with isFinish true. Other task types
     * only dismiss the loading dialog.
     */
    @Override
    public void onTaskError(ApiTask.TaskType type, Object object) {
        super.onTaskError(type, object);
        // Dismissed before any branch, so the dialog closes on every path through this method.
        loadingDialog.dismiss();
        if (object instanceof Error) {
            showSimpleMessage(((Error) object).getMessage());
            return;
        } else if (object instanceof JSONObject) {
            JSONObject errorObject = (JSONObject) object;
            // A reply with a code other than 200 is a refusal: its msg shows and the list stays.
            if (showRefusal(errorObject)) {
                return;
            }
        }
        switch (type) {
            case TaskType_Asset_Borrow:
            case TaskType_Asset_Return:
                // The event is posted before finishing, so that subscribers to
                // Event_Assets_Detail_Status receive it as this screen closes.
                showMessage(getString(R.string.lib_submit_tip), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        EventBus.getDefault().post(new EventMessage(EventType.Event_Assets_Detail_Status));
                        finishWithResult(true);
                    }
                }, null);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_img) {
            finishWithResult(false);
        } else if (id == R.id.submit_tv) {
            if (scanType == 0) {
                submitReceive();
            } else if (scanType == 1) {
                submitReturn();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated first because setupStatusBar and initView both look up views in
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assets_receive_return_list);
        setupStatusBar();
        readIntentExtras();
        initView();
    }
}
