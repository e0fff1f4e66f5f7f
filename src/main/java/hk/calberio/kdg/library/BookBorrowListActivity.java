/*
 * Shows scanned books passed in as a JSON string and submits the checked ones as a borrow request
 * when scanType is 0 or a return request when it is 1. Extras are parsed before the views are
 * built, because the title and adapter depend on them. Submitting collects ids from entries whose
 * isCheck is true and sends them through UserSession. onTaskResult then shows a tip whose confirm
 * finishes with isFinish true. Closing or pressing back finishes with isFinish false. Every exit
 * returns RESULT_OK with the current array.
 */
package hk.calberio.kdg.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.adapter.BookBorrowListAdapter;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookBorrowListActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleTv,submitTv;
    private ImageView closeImg;
    private ListView listView;
    private BookBorrowListAdapter bookAdapter;
    private JSONArray bookArray;
    private int scanType;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_borrow_list);
        // This must run before initView, which reads bookArray and scanType to build the title and
        // feed the adapter.
        parseIntent();
        initView();
    }

    private void parseIntent() {
        // A missing or malformed bookArray extra throws here and is caught. bookArray stays null,
        // and userId and scanType are never read, so scanType stays 0 (borrow).
        try {
            bookArray = new JSONArray(getIntent().getStringExtra("bookArray"));
            userId = getIntent().getStringExtra("userId");
            scanType = getIntent().getIntExtra("scanType",0);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitBorrow() {
        // The loading dialog is removed either on the empty-selection path below or in
        // onTaskResult.
        showLoadingDialog(DIALOG_LOADING);
        JSONArray stockIdArray = new JSONArray();
        if (bookArray != null) {
            for (int i = 0;i<bookArray.length();i++) {
                // Borrowing sends each checked entry's stockId. For example, checked entries with
                // stockId 12 and 15 give [12,15].
                if (bookArray.optJSONObject(i).optBoolean("isCheck")) {
                    stockIdArray.put(bookArray.optJSONObject(i).optInt("stockId"));
                }
            }
        }
        // With nothing checked, no request is sent and the user sees a hint instead.
        if (stockIdArray.length() == 0) {
            removeDialog(DIALOG_LOADING);
            showSimpleMessage(getString(R.string.lib_tips1));
            return;
        }
        // The ids are sent as the array's JSON text, together with the userId from the intent.
        HashMap<String, Object> params = UserSession.getLibraryTeacherBorrowParams(userId,stockIdArray.toString());
        // This activity is passed as the callback, so the outcome arrives in onTaskResult.
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void submitReturn() {
        showLoadingDialog(DIALOG_LOADING);
        JSONArray stockIdArray = new JSONArray();
        if (bookArray != null) {
            for (int i = 0;i<bookArray.length();i++) {
                if (bookArray.optJSONObject(i).optBoolean("isCheck")) {
                    // Returning collects each entry's id field rather than stockId, and the
                    // request carries no userId.
                    stockIdArray.put(bookArray.optJSONObject(i).optInt("id"));
                }
            }
        }
        if (stockIdArray.length() == 0) {
            removeDialog(DIALOG_LOADING);
            showSimpleMessage(getString(R.string.lib_tips2));
            return;
        }
        HashMap<String, Object> params = UserSession.buildLibraryReturnBookParams(stockIdArray.toString());
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        titleTv = findViewById(R.id.title_tv);
        closeImg = findViewById(R.id.close_img);
        closeImg.setOnClickListener(this);
        submitTv = findViewById(R.id.submit_tv);
        submitTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#1C84EC"), 100));
        submitTv.setOnClickListener(this);
        listView = findViewById(R.id.listView);
        bookAdapter = new BookBorrowListAdapter(this);
        listView.setAdapter(bookAdapter);
        // The count appears after the title label, for example "(3)" for three books. It stays 0
        // when the extra could not be parsed.
        int dataLength = 0;
        if (bookArray != null) {
            dataLength = bookArray.length();
        }
        // scanType 0 is borrowing, 1 is returning
        if (scanType == 0) {
            titleTv.setText(getString(R.string.lib_borrow_list)+"("+dataLength+")");
            submitTv.setText(R.string.lib_borrow_confirm);
        }else if (scanType == 1) {
            titleTv.setText(getString(R.string.lib_return_list)+"("+dataLength+")");
            submitTv.setText(R.string.lib_return_confirm);
        }
        bookAdapter.setData(bookArray);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_img) {
            finishWithResult(false);
        } else if (id == R.id.submit_tv) {
            // For any other scanType, the submit button does nothing.
            if (scanType == 0) {
                submitBorrow();
            }else if (scanType == 1) {
                submitReturn();
            }
        }
    }


    /**
     * The result code is always RESULT_OK, so the caller tells success from cancel by the isFinish
     * boolean.
     */
    public void finishWithResult(boolean isSuccess) {
        Intent intent = new Intent();
        // The array is sent back as JSON text, so the caller gets the entries with their check
        // state as they are now.
        intent.putExtra("dataArray",bookArray.toString());
        intent.putExtra("isFinish",isSuccess);
        setResult(RESULT_OK,intent);
        finish();
    }



    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes the key-down back press so the default finish, which sets no result, never
        // runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithResult(false);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // The loading dialog is removed before any branch, so both errors and successes close it.
        removeDialog(DIALOG_LOADING);
        // An Error result shows its message and the screen stays open.
        if (result instanceof Error) {
            Error error = (Error) result;
            showSimpleMessage(error.getMessage());
            return;
        }
        JSONObject dataObj = null;
        if (result instanceof JSONObject) {
            dataObj = (JSONObject)result;
        }
        switch (taskType) {
            // Borrow and return share one success path. Confirming the tip dialog finishes the
            // screen with isFinish true.
            case TaskType_Library_Teacher_Borrow:
            case TaskType_Library_Teacher_Return_Book:
                showMsgDialog(getString(R.string.lib_submit_tip), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finishWithResult(true);
                    }
                },null);
                break;
            default:
                break;
        }
    }
}
