/*
 * Base fragment that returns a root view its subclass has already built, keeps a reference to its
 * host activity, and receives API task callbacks and EventBus events on behalf of subclasses. The
 * activity field is set in onAttach and onCreate and cleared in onDetach, and most helpers check
 * it before touching the UI. onTaskResult handles shared failures: a null result shows either a
 * maintenance dialog or a generic error, and certain JSON codes show a notice whose cancel action
 * sends the user to the login screen after wiping the stored session. onTaskSuccess forwards to
 * onTaskUpdate, which subclasses override. EventBus registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package hk.calberio.kdg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.account.LoginActivity;
import hk.calberio.kdg.widget.dialog.CustomerMsgDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppConfig;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.EventMessage;
import hk.welrolor.TaskParams;
import hk.beldelix.MsgDialogHelper;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseFragment2 extends Fragment implements ApiTask.ResponseListener {
    public static final int REQUEST_CODE_FIRST = 1000;
    /**
     * Evaluates to 1002, and the next constant to 1003; no constant here holds 1001.
     */
    public static final int REQUEST_CODE_SECOND = REQUEST_CODE_FIRST + 2;
    public static final int REQUEST_CODE_THIRD = REQUEST_CODE_FIRST + 3;
    
    protected ProgressDialog progressDialog;
    protected AlertDialog alertDialog;
    /**
     * Subclasses must assign this before onCreateView runs, because that method returns it
     * directly and does not inflate anything itself.
     */
    protected ViewGroup rootView;
    protected JSONArray dataArray;
    /**
     * Host activity: assigned in onAttach and again in onCreate, set to null in onDetach;
     * callbacks test it so they do nothing once the fragment is detached.
     */
    protected FragmentActivity activity;
    
    /**
     * Stored by setIntent and returned by getIntent; this class never reads it itself.
     */
    private Intent intent;
    /**
     * User type copied from TaskParams in onCreate; it stays 0 until then.
     */
    protected int accountState = 0;

    /**
     * Shows msg in a dialog whose single button ends the app; the work is posted through
     * runOnUiThread, so callers need not be on the UI thread.
     */
    private void showSystemMaintenance(final String msg) {
        if (this.activity == null && !isAdded()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View layout = inflater.inflate(R.layout.dialog_system_maintenance, null);
                TextView tvMsg = (TextView) layout.findViewById(R.id.system_msg_text);
                tvMsg.setText(msg);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CalberioApp.getInstance().finishAllActivities();
                        // Finishes every tracked activity first, then terminates the process with
                        // status 0.
                        System.exit(0);
                    }
                };
                TextView confirmButton = (TextView) layout.findViewById(R.id.system_msg_certain_button);
                confirmButton.setText(activity.getString(R.string.system_single_msg));
                confirmButton.setOnClickListener(clickListener);
                TextView knowButton = (TextView) layout.findViewById(R.id.system_msg_know_button);
                // Only the confirm button is shown; the second button of the layout is hidden.
                knowButton.setVisibility(View.GONE);

                final Dialog dialog = new Dialog(activity, R.style.AwardDialog);
                dialog.setContentView(layout);
                // Tapping outside the dialog does not close it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // Sizes the window to 260dp, converted to pixels for the screen density, centered
                // on screen.
                AndroidUtils.setDialogWindowParams(dialog, activity, DensityUtils.dipToPx(activity, 260.0F), Gravity.CENTER);
            }
        });
    }

    /**
     * No-op task hooks; subclasses override the ones they need.
     */
    @Override
    public void onTaskStart(ApiTask.TaskType taskType) {

    }

    @Override
    public void onTaskEnd(ApiTask.TaskType taskType) {

    }

    @Override
    public void onTaskProgress(ApiTask.TaskType taskType, int progressCompleted, int totalProgress) {

    }

    /**
     * Shared result handling that runs for every task; it returns at once when the fragment is
     * detached.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        if (this.activity == null) {
            return;
        }
        // A null result is treated as a failed request.
        if (result == null) {
            // Background analytics tasks fail silently
            if (taskType == ApiTask.TaskType.TaskType_Plat_Analysis_Api_Collection
                    || taskType == ApiTask.TaskType.TaskType_Api_Advertising_SaveAdvertisingClickCount) {
                return;
            }
            // When TaskParams reports maintenance, its last server message goes into the exit-only
            // dialog instead of the generic error.
            if (TaskParams.getInstance(this.activity).isMaintenance()) {
                showSystemMaintenance(TaskParams.getInstance(this.activity).getLastMessage());
                return;
            }
            // Any other failure shows the generic cannot-reach message, with no confirm or cancel
            // callbacks.
            showDialogMessage(getString(R.string.message_not_visit), null, null);
        } else if (result instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) result;
            // Codes 310, 311 and 604 trigger the forced-logout notice; optInt returns 0 for a
            // missing code, so such objects, other codes and non-JSON results pass through without
            // any action here.
            if (jsonObject.optInt("code") == 310 || jsonObject.optInt("code") == 604 || jsonObject.optInt("code") == 311) {
                
                // msg is used as a format pattern with the user's name as its single argument,
                // e.g. "%s, please log in again" becomes that sentence with the stored name filled
                // in.
                final String message = jsonObject.optString("msg");
                if (this.activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        JSONObject currentUser = TaskParams.getInstance(activity).getCurrentUser();
                        // Stays empty when no user is stored, so the dialog receives an empty
                        // string.
                        String userName = "";
                        if (currentUser != null) {
                            userName = String.format(message, currentUser.optString("name"));
                        }
                        CustomerMsgDialog customerMsgDialog = new CustomerMsgDialog(activity,
                                null,
                                null, null, userName);
                        customerMsgDialog.setCancelListener(new CustomerMsgDialog.CancelListener() {
                            @Override
                            public void onClick() {

                                ((CalberioApp) activity.getApplication()).finishAllActivities();

                                // Runs after every activity has been finished: it opens login,
                                // then clears the school id, user info, channel and last-user
                                // record so the next session starts without them.
                                Intent intent = new Intent(activity, LoginActivity.class);
                                activity.startActivity(intent);
                                TaskParams.getInstance(activity).setSchoolId(null);
                                TaskParams.getInstance(activity).saveUserInfo(null);
                                TaskParams.getInstance(activity).setChannel(null);
                                new AppPrefsCache().saveLastUser(activity, null);
                            }
                        });
                        customerMsgDialog.showCentered();
                    }
                });
            }
        }
    }

    /**
     * Every success is routed to onTaskUpdate, with result passed as key and tag passed as data.
     */
    @Override
    public void onTaskSuccess(ApiTask.TaskType taskType, Object result, Object tag) {
        onTaskUpdate(taskType, result, tag);
    }

    /** This family's name for onTaskSuccess. */
    public void onTaskUpdate(ApiTask.TaskType taskType, Object key, Object data) {

    }

    /**
     * EventBus calls this on the main thread for each EventMessage; because onCreate registers
     * with registerSticky, the most recent sticky event is also delivered as soon as registration
     * happens.
     */
    public void onEventMainThread(EventMessage message) {

    }

    
    /**
     * Maps a lowercase hex color string to a nav line drawable, e.g. "#9ec84d" gives
     * nav_nav_line_c8; any other string, including uppercase spellings, keeps the c1 default, and
     * a null color throws NullPointerException from the string switch.
     */
    public int getNavLineDrawable(String color) {
        int nav_line_bg_drawable = R.drawable.nav_nav_line_c1;
        switch (color) {
            case "#64a5f4":
                nav_line_bg_drawable = R.drawable.nav_nav_line_c1;
                break;
            case "#c877c1":
                nav_line_bg_drawable = R.drawable.nav_nav_line_c2;
                break;
            case "#2fc4cb":
                nav_line_bg_drawable = R.drawable.nav_nav_line_c3;
                break;
            case "#eda103":
                nav_line_bg_drawable = R.drawable.nav_nav_line_c4;
                break;
            case "#faadbc":
                nav_line_bg_drawable =R.drawable.nav_nav_line_c5;
                break;
            case "#fed201":
                nav_line_bg_drawable =R.drawable.nav_nav_line_c6;
                break;
            case "#9ec84d":
                nav_line_bg_drawable = R.drawable.nav_nav_line_c8;
                break;
            case "#7ea1c5":
                nav_line_bg_drawable = R.drawable.nav_nav_line_c9;
                break;
        }
        return nav_line_bg_drawable;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a FragmentActivity; storing it here makes it available
        // before onCreate.
        this.activity = (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reassigned from getActivity(), which returns the same host.
        this.activity = getActivity();
        // Guarded because EventBus refuses a second registration of the same subscriber and
        // throws.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().registerSticky(this);
        }
        accountState = TaskParams.getInstance(getActivity()).getUserType();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // A view can have only one parent, so when the view is recreated, rootView is removed from
        // its previous container before being returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Makes the root fill the container in both directions; the passed inflater and container
        // are not used.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the bus no longer delivers events to a
        // destroyed fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * Delegates to the activity's managed-dialog removal; does nothing while detached.
     */
    protected void dismissDialog(int id) {
        if (activity != null) {
            activity.removeDialog(id);
        }
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void checkDebugFlags(String header) {
        if (AppConfig.isAlternateEnvironment) {
            
        } else if (AppConfig.isStagingEnvironment) {
            
        }
    }

    
    protected void forwardProgressToActivity(int dialogId) {
        // Passes the request on only to hosts of these two activity types; any other host is
        // ignored.
        if (this.activity instanceof BaseActivity) ((BaseActivity) this.activity).showLoadingDialog(dialogId);
        if (this.activity instanceof AppCompatBaseActivity) ((AppCompatBaseActivity) this.activity).showLoadingDialog(dialogId);
    }

    protected void showMessage(final String message) {
        // Null or empty messages are skipped; otherwise the dialog gets a no-op confirm and no
        // cancel callback.
        if (message == null || message.length() <= 0) return;
        showDialogMessage(message, new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {

            }
        }, null);
    }

    protected void showDialogMessage(String message, MsgDialog.ConfirmCallback actionOk, MsgDialog.CancelCallback actionCancel) {
        // Uses the activity field, so the result depends on MsgDialogHelper when the fragment is
        // detached and the field is null.
        MsgDialogHelper.showMsgDialog(this.activity, message, actionOk, actionCancel);
    }

    /**
     * Login prompt that closes on an outside tap; its login button opens LoginActivity and then
     * dismisses, and its close button only dismisses.
     */
    protected void showLoginDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.AwardDialog);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_desc_tologin, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        layout.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Sizes the window to 320dp converted to pixels, centered.
        AndroidUtils.setDialogWindowParams(dialog, getActivity(), DensityUtils.dipToPx(getActivity(), 320.0F), Gravity.CENTER);
    }

    public void showToast(String text) {
        // Null text is ignored, but an empty string still shows an empty toast.
        if (text != null) {
            Toast toast = Toast.makeText(this.activity, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
