/*
 * Handles taps on detail rows of the account list. AccountItemHolder attaches one per row with
 * that row's JSON, and onClick picks an action from the row's type: open an editing page of
 * BlankActivity, open a web page or the device log list, ask for a relation in a list dialog, or
 * prompt to clear the cache. Rows that reach the end of the switch are started for result with
 * request 1014, which MyAccountActivity.onActivityResult answers by rebuilding the rows.
 */
package hk.calberio.kdg.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.ListViewActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.welrolor.AppConfig;
import hk.welrolor.UserSession;

import org.json.JSONObject;

class ItemActionClickListener implements View.OnClickListener {
    final MyAccountActivity.AccountItemHolder holder;
    final JSONObject item;

    ItemActionClickListener(MyAccountActivity.AccountItemHolder holder, JSONObject item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Gender rows open nothing.
        if (item.optInt("type") == MyAccountActivity.ItemType.TYPE_GENDER)
            return;
        // For a user of type 3 whose phone is verified (valid_phone 2) the phone row is read-only;
        // bindItem blanks its action text in the same case.
        if (UserSession.getInstance(holder.context).getUserType() == 3 && item.optInt("type") == MyAccountActivity.ItemType.TYPE_PHONE && item.optInt("valid_phone") == 2)
            return;
        // Only cases that break out of the switch use this intent; the cases that return build
        // their own intent or none.
        Intent intent = new Intent(holder.activity, BlankActivity.class);
        switch (item.optInt(MyAccountActivity.ItemType.KEY_TYPE)) {
            case MyAccountActivity.ItemType.TYPE_EMAIL:
                intent.putExtra("type", BlankActivity.TYPE_LOGIN_PAGE4);
                break;
            case MyAccountActivity.ItemType.TYPE_PHONE:
                intent.putExtra("type", BlankActivity.TYPE_LOGIN_PAGE3);
                break;
            case MyAccountActivity.ItemType.TYPE_PASSWORD:
                intent.putExtra("type", BlankActivity.TYPE_LOGIN_PAGE2);
                break;
            // Social-account and left-only rows take no action.
            case MyAccountActivity.ItemType.TYPE_SOCIAL_ACCOUNT:
                return;
            case MyAccountActivity.ItemType.TYPE_LEFT_ONLY:
                return;
            // The picked index goes to RelationSelectListener, which maps it to a relation code
            // and sends the update.
            case MyAccountActivity.ItemType.TYPE_RELATION:
                String[] relations = holder.activity.getResources().getStringArray(R.array.relationTypes);
                new AlertDialog.Builder(holder.context)
                        .setTitle(holder.activity.getString(R.string.bind_parent_select_identify))
                        .setItems(relations, new RelationSelectListener(this)).create().show();

                return;
            // Opens the account-removal page with the session token and locale tag appended as
            // query parameters.
            case MyAccountActivity.ItemType.TYPE_REMOVE:
                String url = AppConfig.deleteApplicationUrl + "?token=" + UserSession.getInstance(holder.context).getToken()
                        + "&Accept-Language=" + UserSession.getInstance(holder.context).getLocaleTag();
                Intent webIntent = new Intent(holder.context, WebViewActivity.class);
                webIntent.putExtra("url", url);
                webIntent.putExtra("title", holder.activity.getString(R.string.account_remove));
                holder.activity.startActivity(webIntent);
                return;

            case MyAccountActivity.ItemType.TYPE_DEVICE_LOG:
                Intent listIntent = new Intent(holder.activity, ListViewActivity.class);
                listIntent.putExtra("type", ListViewActivity.TYPE_DEVICE_LOG);
                // When viewing a child, the log list is for the child's userid taken from this
                // activity's intent.
                if (holder.activity.getIntent().getBooleanExtra("isCheckChild", false)) {
                    listIntent.putExtra("studentId", "" + holder.activity.getIntent().getIntExtra("userid", 0));
                }
                holder.activity.startActivity(listIntent);
                return;
            case MyAccountActivity.ItemType.TYPE_FORGET_PASSWORD:
                Intent forgetIntent = new Intent(holder.context, ForgetPwdActivity.class);
                forgetIntent.putExtra("userType", holder.activity.userRole);
                forgetIntent.putExtra("pageType", ForgetPwdActivity.PAGE_FORGET);
                forgetIntent.putExtra("isLogin", true);
                // The current user travels as a JSON string, because Intent extras hold strings,
                // not JSONObject.
                forgetIntent.putExtra("userInfo", holder.activity.getCurrentUser().toString());
                holder.activity.startActivity(forgetIntent);
                return;

            case MyAccountActivity.ItemType.TYPE_HELP:
                intent = new Intent(holder.context, WebViewActivity.class);
                intent.putExtra("url", "http://www.kindergarten-app.example/help/");
                intent.putExtra("title", item.optString("leftText"));
                holder.activity.startActivity(intent);
                return;

            // Type 10 (TYPE_NO_ARROW) opens the clear-cache prompt; ConfirmCleanCacheListener
            // deletes the file, CancelCleanCacheListener does nothing.
            case 10:
                holder.activity.showMsgDialog(holder.context.getString(R.string.account_set_clean_confirm),
                        new ConfirmCleanCacheListener(this), new CancelCleanCacheListener(this));
                return;

            case 12:
                intent = new Intent(holder.context, WebViewActivity.class);
                intent.putExtra("url", "https://fb.com/kindergarten.app.example");
                intent.putExtra("title", item.optString("leftText"));
                holder.activity.startActivity(intent);
                return;

            // Types with no case, such as birthday (3), land here and launch BlankActivity with no
            // type extra.
            default:
                break;
        }


        // Email, phone and password rows arrive here; the result code is ignored, and request 1014
        // alone triggers the refresh.
        holder.activity.startActivityForResult(intent, 1014);

    }
}
