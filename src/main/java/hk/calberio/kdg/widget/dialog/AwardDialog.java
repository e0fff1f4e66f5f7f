/*
 * Shows one dialog class that serves several layouts; the constructor used decides which layout
 * and which payload are set. onCreate switches on the layout id to fill in views, style buttons
 * and attach handlers. Most buttons go to one shared clickListener, which maps each button id to
 * an optional listener and then cancels. Slider and mood callbacks change the shared state
 * (resultStr, spentTime, moodId). That state is read later, when √ is pressed or when the homework
 * editor is launched. Cancelling by touching outside is switched off for every layout except
 * dialog_ability.
 */
package hk.calberio.kdg.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.message.AddNewActivity;
import hk.calberio.kdg.widget.MoodDialog;
import hk.calberio.kdg.widget.TimeSpentTypeView;
import hk.calberio.kdg.widget.TimeSpentView;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class AwardDialog extends AlertDialog {

    /**
     * This value picks the branch of onCreate that runs. Zero, as left by the one-argument
     * constructor, sets no content view and no listeners.
     */
    private int layoutId;
    private Context context;
    /**
     * Only the JSON constructor sets this. The dialog_ability branch reads it directly, so that
     * layout must be built with a JSON payload that includes an abilitys array. The homework
     * editor gets it as a string, or "" when it is null.
     */
    private JSONObject data;
    /**
     * resultStr is the value √ reports. finishText and awardText are shown only by dialog_award.
     * moodId stays null until the mood picker returns a choice.
     */
    private String resultStr,finishText,awardText, moodId;
    /**
     * This is passed on as the "spendTime" extra. It stays "0" until the homework slider first
     * moves, even though the label already shows the first entry.
     */
    private String spentTime = "0";

    private OnCloseListener closeListener;
    private OnFinishListener finishListener;
    private OnChoiceListener choiceListener;
    private OnMoodSelectedListener moodListener;
    private TimeSpentView.OnTimeSpentChangeListener timeSpentListener;
    private TimeSpentTypeView.OnTimeSpentTypeChangeListener timeSpentTypeListener;

    /**
     * The string becomes resultStr. The dialog_award_parent layout overwrites it in onCreate, so
     * there it has no effect.
     */
    public AwardDialog(Context context, int layoutId, String str) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        resultStr = str;
    }

    /**
     * Returns null until a mood has been picked in the dialog_homework layout.
     */
    public String getMoodId() {
        return moodId;
    }

    public void setFinishListener(OnFinishListener listener){
        finishListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(layoutId != 0){
            setContentView(layoutId);
        }

        // Each case looks up only ids from its own layout, so a layoutId that doesn't match the
        // chosen constructor's payload leaves fields such as data or awardText unset.
        switch (layoutId){
            case R.layout.dialog_award:     // 提示式奖励弹框
                TextView award = (TextView) getWindow().findViewById(R.id.award);
                TextView btn = (TextView) getWindow().findViewById(R.id.award_finish_btn);

                award.setText(awardText);
                btn.setText(finishText);

                findViewById(R.id.award_finish_btn).setOnClickListener(clickListener);

                findViewById(R.id.content_layout).setBackground(
                        ShapeDrawables.createRoundedDrawable(
                                context,
                                Color.parseColor("#FFFFFF"),
                                3));

                findViewById(R.id.award_finish_btn).setBackground(
                        ShapeDrawables.createSolidDrawable(
                                Color.parseColor("#BFE4F4"),
                                ShapeDrawables.buildCornerRadii(
                                        context,
                                        3,
                                        ShapeDrawables.CornerStyle.BOTTOM_ALL)));

                break;
            case R.layout.dialog_award_parent:    // 获得奖励弹框(家长)
                TextView award_x = (TextView) getWindow().findViewById(R.id.award);
                // Any resultStr given to the constructor is discarded here. Until the slider
                // moves, √ reports "1", matching the label.
                resultStr = "1";
                award_x.setText("1");
                findViewById(R.id.award_x_btn).setOnClickListener(clickListener);
                findViewById(R.id.award_tick_btn).setOnClickListener(clickListener);
                ((TimeSpentView) findViewById(R.id.progress)).setOnTimeSpentChangeListener(new TimeSpentView.OnTimeSpentChangeListener() {
                    // The slider value is zero-based, while the label and resultStr are one-based.
                    // For example, value 2 shows "3", sets resultStr to "3" and picks star image
                    // 3. Values outside 0–4 change the text but leave the star image as it was.
                    @Override
                    public void onTimeSpentChanged(int value) {
                        ((TextView) findViewById(R.id.award)).setText((value + 1) +"");
                        resultStr = (value + 1) +"";
                        if(timeSpentListener != null){
                            // The outside listener gets the raw zero-based value, not the
                            // one-based number shown in the label.
                            timeSpentListener.onTimeSpentChanged(value);
                        }
                        switch (value){
                            case 0:
                                ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_1);
                                break;
                            case 1:
                                ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_2);
                                break;
                            case 2:
                                ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_3);
                                break;
                            case 3:
                                ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_4);
                                break;
                            case 4:
                                ((ImageView) findViewById(R.id.star_image)).setBackgroundResource(R.drawable.modal_lighting_star_5);
                                break;
                        }
                    }
                });
                findViewById(R.id.content_layout).setBackground(
                        ShapeDrawables.createRoundedDrawable(
                                context,
                                Color.parseColor("#FFFFFF"),
                                3));
                findViewById(R.id.award_x_btn).setBackground(
                        ShapeDrawables.createPressedDrawable(
                                Color.parseColor("#e5e5e5"),
                                Color.parseColor("#cccccc"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT)));
                findViewById(R.id.award_tick_btn).setBackground(
                        ShapeDrawables.createPressedDrawable(
                                Color.parseColor("#08B8BF"),
                                Color.parseColor("#049DA3"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT)));
                break;
            // In this layout, btn_submit reports "1" and btn_confim reports "0" through the choice
            // listener.
            case R.layout.visitor_bindstudent_tip:
                findViewById(R.id.btn_submit).setOnClickListener(clickListener);
                findViewById(R.id.btn_confim).setOnClickListener(clickListener);
                break;
            case R.layout.dialog_homework:
                findViewById(R.id.award_x_btn).setOnClickListener(clickListener);
                findViewById(R.id.award_tick_btn).setOnClickListener(clickListener);
                TimeSpentTypeView progress = (TimeSpentTypeView) findViewById(R.id.progress);
                progress.setWidth(DensityUtils.dpToPx(context, 220.0F));
                // timespent and time_lengths are indexed in parallel by the slider value, so both
                // arrays need at least as many entries as the slider has positions.
                final String[] timespent = context.getResources().getStringArray(R.array.timespent_ten);
                final String[] time_lengths = context.getResources().getStringArray(R.array.time_lengths_ten);
                final TextView spent_time = (TextView) findViewById(R.id.spent_time);
                // The first label is the raw array entry, while later moves wrap the entry in the
                // spent_time format string.
                spent_time.setText(timespent[0]);
                // This second call replaces the 220dp width set above, so the slider ends up 250dp
                // wide.
                progress.setWidth(DensityUtils.dpToPx(context, 250.0F));
                progress.setOnTimeSpentTypeChangeListener(new TimeSpentTypeView.OnTimeSpentTypeChangeListener() {
                    @Override
                    public void onValueChanged(int value) {
                        // The label and spentTime change on every slider move; a time-spent-type
                        // listener, if set, is told as well.
                        spent_time.setText(String.format(context.getString(R.string.spent_time), timespent[value]));
                        // Each move replaces spentTime with the matching length entry. For
                        // example, value 3 stores time_lengths[3], and that is what the editor
                        // receives as "spendTime".
                        spentTime = time_lengths[value];
                        if(timeSpentTypeListener != null){
                            timeSpentTypeListener.onValueChanged(value);
                        }
                    }
                });
                findViewById(R.id.view_homework_mood).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new picker is built on every tap. Its result is stored on this dialog,
                        // so the editor launched later receives the last mood chosen.
                        MoodDialog dialog = new MoodDialog(context);
                        dialog.setOnMoodSelectListener(new MoodDialog.OnMoodSelectListener() {
                            @Override
                            public void onMoodSelected(String moodId, String moodName, Drawable drawable) {
                                AwardDialog.this.moodId = moodId;      // 选中心情后取得心情值
                                ((TextView) findViewById(R.id.text_homework_mood)).setText(moodName);
                                findViewById(R.id.view_homework_mood).setBackgroundDrawable(drawable);
                                if(moodListener != null){
                                    moodListener.onMoodSelected(moodId, moodName, drawable);
                                }
                            }
                        });
                        dialog.showAtBottom();
                    }
                });
                // The extras carry the current mood (null if none was picked), the spent time and
                // the JSON payload. This dialog is cancelled after the activity starts.
                findViewById(R.id.btn_edit_homework).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, AddNewActivity.class);
                        intent.putExtra("moodId", moodId);
                        intent.putExtra("spendTime", spentTime);
                        intent.putExtra("homeworkData", data==null ? "" : data.toString());
                        intent.putExtra("isFromHomeWork", true);
                        context.startActivity(intent);
                        cancel();
                    }
                });
                progress.setProgressColor(Color.parseColor("#fc94ba"));
                progress.setType(1, 7);
                findViewById(R.id.content_layout).setBackground(
                        ShapeDrawables.createRoundedDrawable(
                                context,
                                Color.parseColor("#FFFFFF"),
                                3));
                findViewById(R.id.award_x_btn).setBackground(
                        ShapeDrawables.createPressedDrawable(
                                Color.parseColor("#e5e5e5"),
                                Color.parseColor("#cccccc"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_LEFT)));
                findViewById(R.id.award_tick_btn).setBackground(
                        ShapeDrawables.createPressedDrawable(
                                Color.parseColor("#08B8BF"),
                                Color.parseColor("#049DA3"),
                                ShapeDrawables.buildCornerRadii(context, 3, ShapeDrawables.CornerStyle.BOTTOM_RIGHT)));
                break;
            case R.layout.dialog_ability:   // 获得新的素养弹框
                // optInt gives 0 for a missing key. For example, activity_count 2 and comp_count 3
                // put 5 into the tips string.
                int count = data.optInt("activity_count") + data.optInt("comp_count");
                ((TextView) findViewById(R.id.award)).setText(String.format(context.getResources().getString(R.string.has_newability_tips), count));
                // The ability names are joined with "、" and nothing follows the last one. For
                // example, names A and B give "A、B", and an empty array gives "". A missing name
                // contributes "".
                String ability = "";
                for(int i=0; i<data.optJSONArray("abilitys").length(); i++){
                    ability += data.optJSONArray("abilitys").optJSONObject(i).optString("name").toString();
                    if(i < data.optJSONArray("abilitys").length()-1){
                        ability += "、";
                    }
                }
                ((TextView) findViewById(R.id.award_finish_btn)).setText(ability);
                break;
            default:
                break;
        }

        // dialog_ability keeps whatever outside-touch behaviour the dialog already had. Every
        // other layout, including none, switches it off.
        if(layoutId != R.layout.dialog_ability){
            setCanceledOnTouchOutside(false);
        }
    }

    public void setCloseListener(OnCloseListener listener){
        closeListener = listener;
    }

    public void setMoodListener(OnMoodSelectedListener listener){
        moodListener = listener;
    }
    public void setTimeSpentListener(TimeSpentView.OnTimeSpentChangeListener listener){
        timeSpentListener = listener;
    }
    public void setTimeSpentTypeListener(TimeSpentTypeView.OnTimeSpentTypeChangeListener listener){
        timeSpentTypeListener = listener;
    }
    public void setChoiceListener(OnChoiceListener listener){
        choiceListener = listener;
    }

    /**
     * Every case calls its listener only if one is set and then always cancels, so each of these
     * buttons closes the dialog. award_x_btn passes nothing back, √ passes the current resultStr,
     * and the bind-tip buttons pass fixed "1" or "0".
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.award_x_btn:          // 奖励弹框中：×
                    if(closeListener != null){
                        closeListener.onClick();
                    }
                    cancel();
                    break;
                case R.id.award_tick_btn:       // 奖励弹框中：√
                    if(choiceListener != null){
                        choiceListener.onClick(resultStr);
                    }
                    cancel();
                    break;
                case R.id.award_finish_btn:     // 完成奖励弹框
                    if(finishListener != null){
                        finishListener.onClick();
                    }
                    cancel();
                    break;
                case R.id.btn_submit:
                    if(choiceListener != null){
                        choiceListener.onClick("1");
                    }
                    cancel();
                    break;
                case R.id.btn_confim:
                    if(choiceListener != null){
                        choiceListener.onClick("0");
                    }
                    cancel();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On the first show, onCreate runs inside show() and, for layouts other than dialog_ability,
     * resets outside-touch cancelling to false after this true.
     */
    public void showCentered(){
        Window window = getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * This is the constructor dialog_ability needs, and it is the only one whose payload reaches
     * the homework editor.
     */
    public AwardDialog(Context context, int layoutId, JSONObject data) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.data = data;
    }

    /**
     * For dialog_award, finishText labels the finish button and award fills the award text.
     */
    public AwardDialog(Context context, int layoutId, String finishText, String award) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
        this.finishText = finishText;
        this.awardText = award;
    }

    public AwardDialog(Context context, int layoutId) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.layoutId = layoutId;
    }

    public AwardDialog(Context context) {
        super(context);
    }

    //--------------- 监听器接口 --------------//

    public interface OnFinishListener{
        public void onClick();
    }

    public interface OnCloseListener{
        public void onClick();
    }

    public interface OnMoodSelectedListener{
        public void onMoodSelected(String moodId, String text, Drawable drawable);
    }

    /**
     * value is resultStr from √, or the fixed "1"/"0" from the bind-tip buttons.
     */
    public interface OnChoiceListener{
        public void onClick(String value);
    }

}
