/*
 * Shows a user's code image. newInstance stores the user id and type as arguments, and onCreate
 * inflates the layout, finds the image view and requests the code at once, under a loading dialog.
 * onTaskResult dismisses the dialog and shows the error text on failure. For a TaskType_User_Code
 * reply, it loads the image whose location is the "data" string into the view. Non-JSON replies
 * and other task types change nothing.
 */
package hk.calberio.kdg.attendance;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.TaskParams;

import java.util.HashMap;

import org.json.JSONObject;

public class QrCodeFragment extends BaseFragment2 {

	private ImageView qrImage;
	
	private void loadUserCode() {
		// The loading dialog stays up until onTaskResult dismisses it.
		this.forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
		int userType = getArguments().getInt("userType");
		String userId = getArguments().getString("userId");
		
		HashMap<String, Object> params = TaskParams.buildUserCodeParams(userType, userId);
		TaskParams.getInstance(activity).executeTask(params, this);
	}
	
	public static QrCodeFragment newInstance(String userId, int userType) {
		QrCodeFragment f = new QrCodeFragment();
		Bundle b = new Bundle();
		b.putString("userId", userId);
		b.putInt("userType", userType);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onTaskResult(TaskType type, Object resp) {
		super.onTaskResult(type, resp);

		// Stops when no activity is set, before the dialog is dismissed or anything is shown.
		if (activity == null) {
			return;
		}
		
		this.dismissDialog(BaseActivity.DIALOG_LOADING);
		
        if (resp instanceof Error) {
        	String m = ((Error)resp).getMessage();
        	showDialogMessage(m, null, null);
        	return;
        }
        
        JSONObject json = null;
        if (resp instanceof JSONObject) {
        	json = (JSONObject)resp;
        }
        
        if (json == null) {
            return;
        }
        
		switch (type) {
		case TaskType_User_Code: {
			ImageLoaderHelper.displayDefault(json.optString("data"), qrImage);
			break;
		}
		default: {
			
		}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = (ViewGroup)View.inflate(activity, R.layout.fragment_qr_code, null);
		
		// qrImage must be set before loadUserCode, because the result is drawn into it.
		qrImage = (ImageView)rootView.findViewById(R.id.qrcode_img);
		
		loadUserCode();
	}
	
}
