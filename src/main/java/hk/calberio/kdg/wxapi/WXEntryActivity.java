/*
 * Receives WeChat SDK callbacks and turns them into app broadcasts. onCreate and onNewIntent hand
 * each incoming intent to the IWXAPI, which calls back onResp. A login response with errCode 0 has
 * its code exchanged through UserSession, and the outcome is broadcast under the action "Wechat";
 * type 25 responses go out as "WX_PAY_RESULT". The activity is in CalberioApp's list from onCreate
 * until onDestroy, and it finishes itself once a response has been handled.
 */
package hk.calberio.kdg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.share.ShareUtils;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

    private ResultHandler resultHandler;

	/**
	 * The action is the given type, with extras "data" and "code". For "Wechat", code 1 carries
	 * the result, 0 an error message, and 2 and 3 stand for errCode -2 and -4.
	 */
	private void sendResultBroadcast(int errcode,  String type,String result){
	    Intent intent = new Intent(type);
	    intent.putExtra("data", result);
	    intent.putExtra("code", errcode);
	    sendBroadcast(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CalberioApp.getInstance().addActivity(this);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        resultHandler = new ResultHandler(this);
		try {
			// A false return or an exception shows a toast and finishes, so a rejected intent does
			// not leave the activity open.
			if (!api.handleIntent(getIntent(), this)) {
				ToastUtils.showToastMessage("參數錯誤");
				finish();
			}
		}catch (Exception ex){
			ToastUtils.showToastMessage("數據異常");
			ex.printStackTrace();
            finish();
		}
	}

	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    CalberioApp.getInstance().removeActivity(this);
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls see this intent rather than the starting one.
		// Unlike onCreate, an exception here finishes without a toast.
		setIntent(intent);
        try {
            if (!api.handleIntent(intent, this)) {
                ToastUtils.showToastMessage("參數錯誤");
                finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            finish();
        }
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {

		// Type 2 only closes the activity; none of the checks below match that type, so nothing is
		// broadcast for it.
		if (resp.getType() == 2){
			finish();
		}
		if (resp.getType() == 1) {
		    // errCode -2 or -4 is reported as code 2 or 3. Since errCode is then non-zero, the
		    // else branch below also finishes; for example, errCode -4 broadcasts ("Wechat", code
		    // 3, "") and closes.
		    switch (resp.errCode) {
				case -4:
				    sendResultBroadcast(3,"Wechat","");
					break;
				case -2:
                    sendResultBroadcast(2,"Wechat","");
					break;
		    }
			if (resp.errCode == 0) {
				// The code is handed to UserSession, and the activity stays open until
				// onTaskResult finishes it.
				String code = ((SendAuth.Resp) resp).code;
				UserSession.getInstance(this).executeTask(UserSession.getWeixinUserInfoParams(code), new ApiTask.ResponseListener() {
					@Override
					public void onTaskStart(ApiTask.TaskType type) {

					}

					@Override
					public void onTaskEnd(ApiTask.TaskType type) {

					}

					@Override
					public void onTaskSuccess(ApiTask.TaskType type, Object result, Object extra) {

					}

					@Override
					public void onTaskProgress(ApiTask.TaskType type, int progress, int total) {

					}

					@Override
					public void onTaskResult(ApiTask.TaskType type, Object result) {
						// An Error result shows a toast and is broadcast to receivers of "Wechat"
						// with code 0.
						if (result instanceof Error){
							ToastUtils.showToastMessage(((Error)result).getMessage());
							sendResult(WXEntryActivity.this,0,"Wechat",((Error)result).getMessage());
				            finish();
						}
						else {
                            try {
                                // Any other result goes out as its toString() with code 1. If that
                                // throws, the exception message is sent with code 0 instead.
                                sendResult(WXEntryActivity.this,1,"Wechat",result.toString());
                            }catch (Exception ex){
                                sendResult(WXEntryActivity.this,0,"Wechat",ex.getMessage());
                                ex.printStackTrace();
                            }
                            finish();
						}
					}
				});
			}else{
                finish();
            }
		}
        if (resp.getType() == 25) {
            Intent intent = new Intent("WX_PAY_RESULT");
            intent.putExtra("payCode", resp.errCode);
            sendBroadcast(intent);
            finish();
        }
	}

    /**
     * Dispatches on msg.what. Case 1 reads access_token and openid from a JSON result and starts
     * the user-info request with 4 as its last argument; case 4 broadcasts the received result as
     * code 1 and finishes.
     */
    private class ResultHandler extends Handler{

        public ResultHandler(WXEntryActivity context){
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Bundle data = msg.getData();
            switch (what){
                case 1:{
                    try {
                        // Malformed JSON or a missing key lands in the catch, which reports code 0
                        // and closes. On success the activity stays open for the next request.
                        JSONObject json = new JSONObject(data.getString("result"));
                        ShareUtils.requestUrl(WXEntryActivity.getResultHandler(WXEntryActivity.this), String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", json.getString("access_token"), json.getString("openid")), 4);
                    } catch (JSONException e) {
                        sendResult(WXEntryActivity.this,0,"Wechat",e.getMessage());
                        finish();
                    }
                }
                break;
                case 4:{
                    try {
                        sendResult(WXEntryActivity.this,1,"Wechat",data.getString("result"));
                    }catch (Exception ex){
                        sendResult(WXEntryActivity.this,0,"Wechat",ex.getMessage());
                        ex.printStackTrace();
                    }
                    finish();
                }
                break;
            }
        }
    }

    /**
     * These static helpers let the inner handler and the anonymous listener reach the private
     * field and the broadcast method through an explicit activity reference.
     */
    static ResultHandler getResultHandler(WXEntryActivity activity){
        return activity.resultHandler;
    }

    static void sendResult(WXEntryActivity activity, int errcode,  String type,String result){
        activity.sendResultBroadcast(errcode,type,result);
    }
}
