/*
 * Lets staff check a person in for attendance by entering a code or by opening a QR scanner. The
 * entry tab, stored in defaultIndex and first taken from an intent extra, decides which request
 * the submit button sends. A bottom dialog sets checkType to barcode (1), account (2) or student
 * number (3) and changes the input hint to match. Input is checked for emptiness, emoji-like
 * characters and Chinese characters before a loading dialog is shown and the request runs.
 * onTaskResult then opens a success screen for a sign-in result. For a user lookup it opens a
 * student profile when userType is 2 and a teacher attendance screen otherwise. onCreate must run
 * initTypeOptions first, because it sets the values that initView and initTabBar rely on.
 */
package hk.calberio.kdg.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.CustomBottomDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.galtevik.camera.MipcaActivityCapture;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendacceCheckInActivity extends BaseActivity implements View.OnClickListener {
    private TabBarView tabBarView;
    /**
     * Index of the selected tab. It starts from the intent's "defaultIndex" string extra, or 0 if
     * that is missing or not a number. It decides which request submit sends and is passed to the
     * scanner.
     */
    private int defaultIndex;
    private ImageView backBtn;
    private LinearLayout contentLayout;
    private TextView typeTv;
    private LinearLayout inputLayout;
    private EditText inputEdit;
    private ImageView qrCodeImg;
    private TextView submitBtn;

    /**
     * Identifier kind picked in the type dialog: 1 barcode, 2 account, 3 student number; it is
     * sent with either submit request.
     */
    private int checkType;
    /**
     * Rows of the type dialog in display order. Type 0 marks cancel, which sits last because the
     * dialog adapter gives the last row its own top margin.
     */
    private JSONArray typeOptions;

    private void initTypeOptions(){
        typeOptions = new JSONArray();
        try {
            JSONObject item1 = new JSONObject();
            item1.put("type",1);
            item1.put("title",getString(R.string.atte_barcode));
            JSONObject item2 = new JSONObject();
            item2.put("type",2);
            item2.put("title",getString(R.string.atte_account));
            JSONObject item3 = new JSONObject();
            item3.put("type",3);
            item3.put("title",getString(R.string.atte_student_number));
            JSONObject item4 = new JSONObject();
            item4.put("type",0);
            item4.put("title",getString(R.string.cancel));
            typeOptions.put(item1);
            typeOptions.put(item2);
            typeOptions.put(item3);
            typeOptions.put(item4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Starts as barcode, the first dialog option, so a submit before any choice sends type 1.
        checkType = 1;
        try {
            // parseInt throws on a null or non-numeric extra; the catch leaves defaultIndex at 0.
            // For example, "1" selects the second tab.
            defaultIndex = Integer.parseInt(getIntent().getStringExtra("defaultIndex"));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initTabBar() {
        tabBarView = (TabBarView) findViewById(R.id.tabBarView);

        // Labels and tab count come from a string array; a tab's position becomes the defaultIndex
        // value used at submit.
        final String[] tabNames = getResources().getStringArray(R.array.attendance_checkin_tab_names);
        final int tabCount = tabNames.length;

        tabBarView = (TabBarView) findViewById(R.id.tabBarView);


        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabCount;
            }

            @Override
            public View getView(int position, View convertView) {
                return getTabCell(position, convertView, false);
            }

            @Override
            public View getSelectedView(int position, View convertView) {
                return getTabCell(position, convertView, true);
            }

            @Override
            public void onItemFocusChange(View v, boolean focusHasChanged) {

            }

            // Builds or reuses a tab cell; only the title and underline colors, and the
            // underline's visibility, depend on the selected state.
            public View getTabCell(int position, View convertView, boolean selected) {
                if (convertView == null) {
                    convertView = View.inflate(activityContext, R.layout.tabcell_daily_main, null);
                }
                TextView tv_title = (TextView) ViewFinder.findCachedView(convertView, R.id.tv_name);
                tv_title.setText(tabNames[position]);
                View view_line = ViewFinder.findCachedView(convertView, R.id.view_line);
                view_line.setBackgroundResource(R.color.common_orange);
                if (selected) {
                    view_line.setVisibility(View.VISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#03C2CA"));
                    tv_title.setTextColor(Color.parseColor("#03C2CA"));
                } else {
                    view_line.setVisibility(View.INVISIBLE);
                    view_line.setBackgroundColor(Color.parseColor("#262626"));
                    tv_title.setTextColor(Color.parseColor("#262626"));
                }

                return convertView;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Only records the index; no content changes here, since submit and the scanner
                // read defaultIndex when they run.
                defaultIndex = index;
            }
        });
        // Highlights the starting tab; defaultIndex must already be set by initTypeOptions.
        tabBarView.selectPosition(defaultIndex);
    }

    /**
     * Used on every tab except 0: sends the typed code with checkType through
     * getAttendanceUserIdParams, and the reply comes back to onTaskResult.
     */
    private void submitSignIn(){
        String userIdCode = inputEdit.getText().toString();
        // validateInput returns true when it rejects the value and has already shown the message,
        // so nothing is sent.
        if (validateInput(userIdCode)){
            return;
        }
        // onTaskResult removes this dialog before handling any result.
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getAttendanceUserIdParams(checkType,userIdCode);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Used on tab 0: sends the typed code with checkType through getAttendanceSignParams.
     */
    private void submitSignInByIndex() {
        String inputCode = inputEdit.getText().toString();
        if (validateInput(inputCode)){
            return;
        }
        showLoadingDialog(DIALOG_LOADING);
        HashMap<String, Object> params = UserSession.getAttendanceSignParams(checkType, inputCode);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.WHITE, 8));
        typeTv = (TextView) findViewById(R.id.type_tv);
        typeTv.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#F5F7F8"), 8));
        typeTv.setOnClickListener(this);
        inputLayout = (LinearLayout) findViewById(R.id.input_layout);
        inputLayout.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#F5F7F8"), 8));
        inputEdit = (EditText) findViewById(R.id.input_edit);
        // Installs the filter that drops single typed spaces from the code.
        setInputFilter(inputEdit);
        qrCodeImg = (ImageView) findViewById(R.id.qr_code_img);
        qrCodeImg.setOnClickListener(this);
        submitBtn = (TextView) findViewById(R.id.submit_btn);
        submitBtn.setBackground(ShapeDrawables.createRoundedDrawable(this, Color.parseColor("#1C84EC"), 25));
        submitBtn.setOnClickListener(this);
    }

    private void showTypeDialog(){
        final ListView listView = new ListView(activityContext);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#ededed"));
        // A transparent selector, so tapped rows show no highlight.
        listView.setSelector(new ColorDrawable(0));
        final CustomBottomDialog dialog = new CustomBottomDialog(activityContext, listView);
        BaseAdapter adapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView titleTv;
                if (convertView == null) {
                    FrameLayout layout = new FrameLayout(activityContext);
                    convertView = layout;
                    titleTv = new TextView(activityContext);
                    titleTv.setTextSize(16f);
                    titleTv.setTextColor(Color.parseColor("#282828"));
                    // Each row is 45dp high and fills the width.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(activityContext, 45f));
                    // the last entry (cancel) is set apart by a larger gap
                    if (position == data.length() - 1){
                        params.topMargin = DensityUtils.dp2px(activityContext,3);
                    }else {
                        params.topMargin = DensityUtils.dp2px(activityContext,0);
                        params.bottomMargin = DensityUtils.dp2px(activityContext,1);
                    }
                    params.gravity = Gravity.CENTER;
                    titleTv.setLayoutParams(params);
                    titleTv.setGravity(Gravity.CENTER);
                    titleTv.setBackgroundColor(Color.WHITE);
                    layout.addView(titleTv);
                    convertView.setBackgroundColor(0);
                } else {
                    FrameLayout layout = (FrameLayout)convertView;
                    titleTv = (TextView)layout.getChildAt(0);
                }
                // data is the adapter's array, filled by the setData(typeOptions) call below.
                titleTv.setText(data.optJSONObject(position).optString("title"));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        adapter.setData(typeOptions);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                JSONObject item = typeOptions.optJSONObject(position);
                // Cancel closes the dialog and leaves the type, label and hint unchanged.
                if (item.optInt("type") == 0){
                    return;
                }
                typeTv.setText(item.optString("title"));
                // The new type is used by the next submit; the hint switch covers only types 1 to
                // 3.
                checkType = item.optInt("type");
                switch (checkType){
                    case 1:
                        inputEdit.setHint(R.string.atte_input_tips_barcode);
                        break;
                    case 2:
                        inputEdit.setHint(R.string.atte_input_tips_account);
                        break;
                    case 3:
                        inputEdit.setHint(R.string.atte_input_tips_student_number);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns true to reject the value, checking in order: empty, emoji-like characters, Chinese
     * characters. Only the first failure is shown. For empty input the current hint is the
     * message, so it names the chosen type.
     */
    public boolean validateInput(String value){
        if (TextUtils.isEmpty(value)){
            showSimpleMessage(inputEdit.getHint()+"");
            return true;
        }
        if (containsEmoji(value)){
            showSimpleMessage(getString(R.string.atte_input_tips_emoji));
            return true;
        }
        if (containsChinese(value)){
            showSimpleMessage(getString(R.string.atte_input_tips_chinese));
            return true;
        }
        return false;
    }

    public  boolean containsChinese(String input )
    {
        // Matches any one character from U+4E00 to U+9FA5: "ab中" is rejected, "ab1" passes. The
        // pattern is compiled again on every call.
        Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()){
            return true;
        }
        return false;
    }

    public boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isValidChar(codePoint)) {
                return true;
            }
        }
        return false;
    }

    // surrogate halves (as used by emoji) fall outside these ranges
    private boolean isValidChar(char codePoint) {
        // Allowed chars are NUL, tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD; 0xFFFE and
        // 0xFFFF are rejected.
        return (codePoint == 0x0)
                || (codePoint == 0x9)
                || (codePoint == 0xA)
                || (codePoint == 0xD)
                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF))
                || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Removed before any branch, so the loading dialog never stays up after an error or an
        // ignored result.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }

        JSONObject itemObject = null;
        if (result instanceof JSONObject) {
            itemObject = (JSONObject) result;
        }
        // Results that are neither an Error nor a JSONObject are ignored without a message.
        if (itemObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_Atte_V2_Sign: {
                Intent intent = new Intent(this,AttendanceSuccessActivity.class);
                // The whole response is handed on as a JSON string, and the screen opens with a
                // bottom-up animation.
                intent.putExtra("data", itemObject.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_bottom,R.anim.activity_stay);
            }
            break;
            case TaskType_Atte_V2_GetUserId:
                // userType 2 opens the student profile from four copied fields. The break inside
                // keeps that case from falling through to the teacher screen, which every other
                // userType gets with the full response.
                if (itemObject.optInt("userType") == 2){
                    JSONObject object = new JSONObject();
                    try {
                        object.put("head_img", itemObject.optString("head_img"));
                        object.put("name",itemObject.optString("name"));
                        object.put("classno",itemObject.optString("classno"));
                        object.put("userId",itemObject.optString("userId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(StudentProfileActivity.createIntent(this, object.toString(), object.optString("userId"), 0));
                    break;
                }
                Intent intent = new Intent(AttendacceCheckInActivity.this, AttendanceTeacherActivity.class);
                intent.putExtra("isOrder", true);
                intent.putExtra("userInfo", itemObject.toString());
                intent.putExtra("userId", itemObject.optString("userId"));
                intent.putExtra("isAtte", true);
                startActivity(intent);
                break;
        }
    }

    public void setInputFilter(EditText editText){
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only text that is exactly one space is dropped: typing "a b" key by key gives
                // "ab", but pasting "a b" keeps the space. Returning null accepts the text
                // unchanged.
                if (source.equals(" ")){
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces any filters already on the field with this single one.
        editText.setFilters(new InputFilter[]{filter});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.submit_btn:
                // Tab 0 sends the sign request; every other tab sends the user lookup.
                if (defaultIndex == 0){
                    submitSignInByIndex();
                }else {
                    submitSignIn();
                }
                break;
            case R.id.type_tv:
                showTypeDialog();
                break;
            case R.id.qr_code_img: {
                Intent intent = new Intent(activityContext, MipcaActivityCapture.class);
                // If the scanner is already in the back stack, the activities above it are closed
                // and it is brought to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("getCheckin",true);
                // Passes the tab index, not the checkType field, under the "checkType" key.
                intent.putExtra("checkType",defaultIndex);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendacce_check_in);
        // Runs first so that typeOptions, checkType and defaultIndex exist before the views and
        // tab bar use them.
        initTypeOptions();
        initView();
        initTabBar();
    }
}
