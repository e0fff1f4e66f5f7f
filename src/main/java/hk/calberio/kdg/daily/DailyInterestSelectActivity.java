/*
 * Two-step daily onboarding screen whose mode comes from ViewType: article mode loads tag groups
 * and lets the user toggle interest tags; user mode shows a grid of authors to follow. Selection
 * is stored as "checked" = "1" inside the loaded JSON, and btn_next joins the checked ids into a
 * comma-separated string for the submit request. A tag-submit result starts this activity again in
 * user mode with the same isLimited flag, marks has_tags in the cached current user and info,
 * saves info and finishes. A fav-user submit result finishes, and opens MainActivity first when
 * isLimited is true. Back-key down events are consumed, and onCreate clears isFirstUseDaily in the
 * stored AppVersion.
 */
package hk.calberio.kdg.daily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.AppVersion;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.FlowLayout;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.luck.picture.lib.utils.DensityUtil;

public class DailyInterestSelectActivity extends BaseActivity {

    /**
     * The "list" array of a tags result: groups with a "name" and a "tags" array of tag objects
     * carrying "id", "name" and "checked".
     */
    JSONArray tagGroups;
    /**
     * The "data" array of a fav-users result; each entry supplies head_img, name, identity, id and
     * checked.
     */
    JSONArray userList;
    /**
     * Created only in setupUserGrid, and the fav-users result calls notifyDataSetChanged on it, so
     * setupUserGrid must have run before that result is handled.
     */
    BaseListAdapter gridAdapter;
    ViewType viewType;
    /**
     * True only for user type 3; it selects the parent variants of titles, tips and toasts.
     */
    boolean isParent = false;
    /**
     * Read from the intent; when true, leaving the user step opens MainActivity instead of just
     * finishing.
     */
    boolean isLimited = false;

    /**
     * Adds no isLimited extra, so the new screen reads it as false.
     */
    public static Intent createIntent(Context ctx, ViewType viewType) {
        Intent intent = new Intent(ctx, DailyInterestSelectActivity.class);
        intent.putExtra("viewType", viewType);
        return intent;
    }

    public static Intent createIntentWithLimit(Context ctx, ViewType viewType, boolean isLimited) {
        Intent intent = new Intent(ctx, DailyInterestSelectActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("isLimited", isLimited);
        return intent;
    }

    /**
     * Adds no viewType extra, so onCreate falls back to article mode.
     */
    public static Intent createLimitIntent(Context ctx, boolean isLimited) {
        Intent intent = new Intent(ctx, DailyInterestSelectActivity.class);
        intent.putExtra("isLimited", isLimited);
        return intent;
    }

    /**
     * Prepares user mode: close button, parent-aware strings, next-button label and the grid. The
     * adapter reads userList on each bind, so it can be attached before the data arrives, with a
     * count of 0 while the list is null.
     */
    private void setupUserGrid() {
        findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
        TextView txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTitle.setText(getString(isParent ? R.string.daily_select_fav_user_parent : R.string.daily_select_fav_user));

        TextView txtSubTitle = (TextView) findViewById(R.id.tv_sub_title);
        txtSubTitle.setText(getString(isParent ? R.string.daily_select_fav_user_tip_parent : R.string.daily_select_fav_user_tip));

        Button btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setText(getString(R.string.daily_next_start));

        GridView gridview = (GridView) findViewById(R.id.gridView);
        gridview.setVisibility(View.VISIBLE);

        gridAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                return userList == null ? 0 : userList.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(activityContext, R.layout.listcell_daily_interest_user, null);
                }

                // Captured per bind, and the click listener is replaced on every bind, so a
                // recycled cell always toggles the user at its current position.
                final JSONObject user = userList.optJSONObject(position);

                if (user != null) {
                    ImageLoaderHelper.displayByType(user.optString("head_img"), (ImageView) convertView.findViewById(R.id.image_head), 2);
                    ((TextView) convertView.findViewById(R.id.tv_name)).setText(user.optString("name"));
                    ((TextView) convertView.findViewById(R.id.tv_identity)).setText(user.optString("identity"));
                }

                if (user.optString("checked").equalsIgnoreCase("1")) {
                    convertView.findViewById(R.id.icon_check).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.icon_check).setVisibility(View.GONE);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Same toggle rule as the tags: "1" becomes "2" and anything else becomes
                        // "1"; notifyDataSetChanged then redraws the check icons.
                        String check = "1";
                        if (user.optString("checked").equalsIgnoreCase("1")) {

                            check = "2";
                        }
                        try {
                            user.put("checked", check);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        notifyDataSetChanged();
                    }
                });

                return convertView;

            }
        };

        gridview.setAdapter(gridAdapter);
    }

    /**
     * Rebuilds layout_flow with one FlowLayout per tag group; null or empty data returns early and
     * leaves existing views untouched.
     */
    private void fillTagFlow() {
        if (tagGroups == null || tagGroups.length() == 0) {
            return;
        }

        LinearLayout layoutFlow = (LinearLayout) findViewById(R.id.layout_flow);
        // Clearing first keeps a reload from duplicating groups.
        layoutFlow.removeAllViews();

        for (int i = 0; i < tagGroups.length(); i++) {
            JSONObject tagGroup = tagGroups.optJSONObject(i);
            if (tagGroup == null) {
                continue;
            }

            View view = View.inflate(this, R.layout.layout_daily_interest_item, null);
            TextView txtTagType = (TextView) view.findViewById(R.id.tv_tag_type);
            txtTagType.setText(tagGroup.optString("name"));
            final FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.flowlayout);

            final JSONArray tags = tagGroup.optJSONArray("tags");
            flowLayout.setAdapter(new FlowLayout.FlowAdapter() {
                @Override
                public void onItemClick(int position) {
                    // Guards against an entry in the tag array that is not an object.
                    JSONObject tagObject = tags.optJSONObject(position);
                    if (tagObject == null) {
                        return;
                    }

                    String checked = "1";
                    if (tagObject.optString("checked").equalsIgnoreCase("1")) {
                        checked = "2";
                    }

                    try {
                        tagObject.put("checked", checked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    flowLayout.populateItems();
                }

                @Override
                public FlowLayout.FlowItem getItem(int position) {
                    JSONObject tagObject = tags.optJSONObject(position);
                    FlowLayout.FlowItem item = new FlowLayout.FlowItem();
                    // If parsing throws, the colours stay 0, which is fully transparent.
                    int txtColorNormal = 0;
                    int txtColorHighlight = 0;
                    int bgColorNormal = 0;
                    int bgColorHighlight = 0;
                    try {
                        txtColorNormal = Color.parseColor("#969696");
                        txtColorHighlight = Color.parseColor("#FFFFFF");
                        bgColorNormal = Color.parseColor("#E8E9E8");
                        bgColorHighlight = Color.parseColor("#8EC03C");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A missing "checked" field reads as an empty string and draws as unselected.
                    boolean checked = tagObject.optString("checked").equalsIgnoreCase("1");
                    item.textColor = checked ? txtColorHighlight : txtColorNormal;
                    item.backgroundColor = checked ? bgColorHighlight : bgColorNormal;
                    item.text = tagObject.optString("name");
                    return item;
                }

                @Override
                public int getCount() {
                    return tags == null ? 0 : tags.length();
                }
            });

            flowLayout.setCornerRadius(DensityUtil.dip2px(this, 10));
            flowLayout.setPadding(DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 5), DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 5));
            // Builds the chips before the group view is added to the page.
            flowLayout.populateItems();
            layoutFlow.addView(view);

        }
    }

    /**
     * The loading dialog stays up until onTaskResult removes it.
     */
    private void loadFavUsers() {
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.dailyFavUsersParams();
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Sets the article-mode title and tip before sending the request. It is also called again from
     * the retry dialog when loading tags fails.
     */
    private void loadInterestTags() {
        showLoadingDialog(DIALOG_LOADING);

        TextView txtTitle = (TextView) findViewById(R.id.tv_title);
        txtTitle.setText(getString(isParent ? R.string.daily_select_interest_parent : R.string.daily_select_interest));

        TextView txtSubTitle = (TextView) findViewById(R.id.tv_sub_title);
        txtSubTitle.setText(getString(isParent ? R.string.daily_select_interest_tip_parent : R.string.daily_select_interest_tip));

        HashMap<String, Object> params = TaskParams.buildDailyTagsParams(false, true);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Joins the ids of checked users: for ids 4 (checked), 9 (unchecked) and 12 (checked), the
     * loop builds "4,12," and the trim below leaves "4,12".
     */
    private void submitFavUsers() {

        String id = "";

        if (userList != null && userList.length() > 0) {
            for (int i = 0; i < userList.length(); i++) {
                JSONObject user = userList.optJSONObject(i);
                if (user == null || !user.optString("checked").equalsIgnoreCase("1")) {
                    continue;
                }

                id += user.optString("id") + ",";

            }
        }

        // An empty string means nothing was checked, so a prompt is shown and no request is sent.
        if (id.equalsIgnoreCase("")) {
            showToast(getString(isParent ? R.string.daily_select_fav_author_parent : R.string.daily_select_fav_author));
            return;
        }

        if (id.endsWith(",")) {
            id = id.substring(0, id.length() - 1);
        }

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.buildFavUsersParams(id);
        TaskParams.getInstance(this).executeTask(params, this);
    }

    /**
     * Gathers checked tag ids across every group into one list: a group holding 3 (checked) and
     * another holding 7 (checked) give "3,7," and then "3,7".
     */
    private void submitInterestTags() {

        String id = "";

        if (tagGroups != null && tagGroups.length() > 0) {
            for (int i = 0; i < tagGroups.length(); i++) {
                JSONObject tagGroup = tagGroups.optJSONObject(i);

                if (tagGroup == null) {
                    continue;
                }

                JSONArray tags = tagGroup.optJSONArray("tags");
                if (tags == null || tags.length() == 0) {
                    continue;
                }

                for (int j = 0; j < tags.length(); j++) {
                    JSONObject tag = tags.optJSONObject(j);
                    if (tag != null && tag.optString("checked").equalsIgnoreCase("1")) {
                        id += tag.optString("id") + ",";
                    }
                }
            }
        }

        if (id.equalsIgnoreCase("")) {
            // The prompt reuses the title string for this step.
            showToast(getString(isParent ? R.string.daily_select_interest_parent : R.string.daily_select_interest));
            return;
        }

        if (id.endsWith(",")) {
            id = id.substring(0, id.length() - 1);
        }

        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.buildSubmitTagsParams(id);
        TaskParams.getInstance(this).executeTask(params, this);

    }

    /**
     * Only the back key's down event is consumed here; the up event and all other keys go to
     * super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType resultType, Object result) {
        super.onTaskResult(resultType, result);
        removeDialog(DIALOG_LOADING);

        // An error on the tags load offers a dialog that retries through reloadInterestTags; other
        // errors are toasted. Either way the switch below is skipped.
        if (result instanceof Error) {
            if (resultType == ApiTask.TaskType.TaskType_GetDailyTagsParams) {
                showMsgDialog(((Error) result).getMessage() + "\n是否刷新", new MsgDialog.ConfirmCallback() {

                    @Override
                    public void onClick() {
                        reloadInterestTags(DailyInterestSelectActivity.this);
                    }
                }, null);
            } else {
                showToast(((Error) result).getMessage());
            }

            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        switch (resultType) {
            case TaskType_GetDailyTagsParams:
                if (json != null) {
                    tagGroups = json.optJSONArray("list");
                    fillTagFlow();
                }

                break;
            case TaskType_GetDailySubmitTagsParams: {
                // Starts the user step, keeping isLimited, before updating the cached data; this
                // screen finishes only after the save.
                Intent intent = createIntentWithLimit(this, ViewType.TYPE_INTEREST_USER, isLimited);
                startActivity(intent);

                // Updates the cached current-user object in place so that has_tags reads as "1"
                // without a fresh fetch.
                JSONObject user = TaskParams.getInstance(this).getCurrentUser();
                try {
                    user.put("has_tags", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject info = TaskParams.getInstance(this).getInfo();
                try {

                    int userType = TaskParams.getInstance(this).getUserType();
                    // Types 1 and 2 flag the user and the first student; type 3 flags each student
                    // whose "default" is 1 and sets has_daily on the user; type 5 flags only the
                    // user. Other types change nothing, but info is still saved.
                    switch (userType) {
                        case 1:
                            info.optJSONObject("user").put("has_tags", "1");
                            info.optJSONArray("students").optJSONObject(0).put("has_tags", "1");
                            break;
                        case 2:
                            info.optJSONObject("user").put("has_tags", "1");
                            info.optJSONArray("students").optJSONObject(0).put("has_tags", "1");
                            break;
                        case 3:
                            JSONArray students = info.optJSONArray("students");
                            // The students are copied into a new array holding the same objects,
                            // which then replaces "students" in info.
                            JSONArray newStudents = new JSONArray();

                            if (students != null) {
                                for (int i = 0; i < students.length(); i++) {
                                    JSONObject student = students.optJSONObject(i);
                                    if (student.optInt("default") == 1) {
                                        student.put("has_tags", "1");
                                        info.optJSONObject("user").put("has_daily", "1");
                                    }
                                    newStudents.put(student);
                                }
                                info.put("students", newStudents);
                            }
                            break;
                        case 5:
                            info.optJSONObject("user").put("has_tags", "1");
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Writes the updated info back through TaskParams.
                TaskParams.getInstance(this).saveUserInfo(info);

                finish();
            }
            break;
            case TaskType_GetDailyFavUsersParams:
                if (json != null) {
                    // The grid adapter reads userList directly, so a refresh is enough to show the
                    // new list.
                    userList = json.optJSONArray("data");
                    gridAdapter.notifyDataSetChanged();
                }
                break;
            case TaskType_GetDailySubmitFavUsersParams:
                if (isLimited) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                break;

        }
    }

    /**
     * Button handler for btn_close and btn_next.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:

                // Closing the tag step skips ahead to the user step and keeps isLimited. Closing
                // the user step in limited mode opens MainActivity and finishes this screen.
                if (viewType == ViewType.TYPE_INTEREST_ARTICLE) {
                    Intent intent = createIntentWithLimit(this, ViewType.TYPE_INTEREST_USER, isLimited);
                    startActivity(intent);

                    finish();
                } else {

                    if (isLimited) {
                        Intent intent = new Intent(this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                }

                break;
            case R.id.btn_next:

                // The mode decides which selection is submitted; the submit result then drives the
                // navigation.
                if (viewType == ViewType.TYPE_INTEREST_ARTICLE) {
                    submitInterestTags();
                } else {
                    submitFavUsers();
                }
                break;
        }
    }

    /**
     * Static entry point used by the retry dialog's anonymous callback to reload the tags on the
     * given activity.
     */
    static void reloadInterestTags(DailyInterestSelectActivity activity) {
        activity.loadInterestTags();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_daily_interest_select);
        // User type 3 switches all texts to their parent variants.
        int userType = TaskParams.getInstance(this).getUserType();
        if (userType == 3) {
            isParent = true;
        }

        if (getIntent().hasExtra("viewType")) {
            // Any Intent extra passed under "viewType" must be a ViewType; without one the screen
            // starts in article mode.
            viewType = (ViewType) getIntent().getSerializableExtra("viewType");
        } else {
            viewType = ViewType.TYPE_INTEREST_ARTICLE;
        }

        isLimited = getIntent().getBooleanExtra("isLimited", false);

        // Article mode fetches the tag groups; user mode fetches the users and sets up the grid
        // that will show them.
        if (viewType == ViewType.TYPE_INTEREST_ARTICLE) {
            loadInterestTags();
        } else {
            loadFavUsers();
            setupUserGrid();
        }

        // Runs on every creation, clearing isFirstUseDaily and storing the AppVersion again.
        AppVersion appVersion = AppPrefsCache.getAppVersion(CalberioApp.getInstance());
        appVersion.isFirstUseDaily = false;
        AppPrefsCache.saveAppVersion(CalberioApp.getInstance(), appVersion);
    }

    /**
     * The two steps: interest tags first, then followed authors.
     */
    public enum ViewType implements Serializable {
        TYPE_INTEREST_ARTICLE,//兴趣标签选择
        TYPE_INTEREST_USER,//关注作者选择
    }
}
