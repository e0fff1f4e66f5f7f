/*
 * Binds each question JSONObject of a video to a row that shows either answer statistics or the
 * viewer's own reply state. OnCreateViewHolder makes a QuestionViewHolder for every row, and its
 * setData picks the mode from the session's user type and the showAnswer flag. In the statistics
 * mode, a nested BaseAdapter fills a NoScrollListView with one bar per option, sized by that
 * option's share of all first choices. In the reply mode, the row shows correct, wrong or pending
 * and wires the reply buttons to OnQuestionClickListener, which receives the object and its
 * adapter position.
 */
package hk.calberio.kdg.vod.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.liteav.demo.play.utils.TCTimeUtil;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class VodQuestionAdapter extends RecyclerArrayAdapter<JSONObject> {

    /**
     * Read by every setData call; setting it does not redraw rows already bound, so a new value
     * shows only on rows bound afterwards or after the adapter is refreshed.
     */
    private boolean showAnswer;
    /**
     * Optional; while it is null, taps on the reply buttons do nothing because both click handlers
     * check it first.
     */
    private OnQuestionClickListener onQuestionClickListener;

    public VodQuestionAdapter(Context context) {
        super(context);
    }

    public void setOnQuestionClickListener(OnQuestionClickListener onQuestionClickListener) {
        this.onQuestionClickListener = onQuestionClickListener;
    }

    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int position) {
        // Every row uses the same holder and layout, whatever the position.
        return new QuestionViewHolder(parent, R.layout.item_vod_question);
    }

    /**
     * Holds the views of one row and rebinds them on each setData; each branch sets the visibility
     * of resultImage, replyInTextView, replyOutLayout and answerLayout, so a reused holder does
     * not keep the previous row's layout.
     */
    public class QuestionViewHolder extends BaseViewHolder<JSONObject> {

        private ImageView questionImage;
        private TextView resultTextView,answerTextView,tryTextView,replyInTextView,replyOutTextView,vodTimeTextView,replyTimeTextView;
        private ImageView resultImage;
        private LinearLayout replyOutLayout, answerLayout;
        private NoScrollListView answerListView;

        public QuestionViewHolder(ViewGroup itemView, int res) {
            super(itemView, res);
            // These lookups store the views in this holder's fields, which setData writes to.
            questionImage = $(R.id.question_img);//题目图片
            resultTextView = $(R.id.result_tv);//回复正确或回复错误
            resultImage = $(R.id.result_img);//回复结果图片
            answerTextView = $(R.id.answer_tv);//回答了多少次共计或正确答案
            tryTextView = $(R.id.try_tv);//答题了多少次/视频第 05:26 秒时或问之前做了：A、B
            replyInTextView = $(R.id.reply_in_tv);//未回复提示文字
            replyOutLayout = $(R.id.reply_out_layout);//已回复提示布局
            replyOutTextView = $(R.id.reply_out_tv);//已回复提示按钮
            vodTimeTextView = $(R.id.vod_time_tv);//视频第 05:26 秒时提示
            replyTimeTextView = $(R.id.reply_time_tv);//10秒前回复提示
            answerLayout = $(R.id.answer_layout);//答题统计布局
            answerListView = $(R.id.answer_list);//答题统计
        }

        @Override
        public void setData(final JSONObject object) {
            Glide.with(getContext()).load(object.optString("img")).placeholder(R.drawable.bg_banner_null).error(R.drawable.bg_banner_null).into(questionImage);

            // Statistics are shown only when the user type is 1 and showAnswer is set; any other
            // combination falls to the reply-state branch.
            int userType = UserSession.getInstance(getContext()).getUserType();

            //展示答题统计
            if(userType == 1 && showAnswer){
                resultTextView.setTextColor(Color.parseColor("#000000"));
                resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                resultImage.setVisibility(View.GONE);
                answerTextView.setTextColor(Color.parseColor("#646464"));
                answerTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                tryTextView.setTextColor(Color.parseColor("#15b7e8"));
                tryTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                replyInTextView.setVisibility(View.GONE);
                replyOutLayout.setVisibility(View.GONE);

                // One pass over the options sums every option's firstCount into totalCount, the
                // denominator for each bar below, and collects the titles whose hasCorrectAnswer
                // is 1. A missing optionList leaves totalCount at 0 and correct empty.
                JSONArray optionList = object.optJSONArray("optionList");
                String correct = "";//正确答案
                int totalCount = 0;//所有人回复个数
                int firstCount = 0;//最大回复
                if(optionList != null){
                    for (int i = 0; i < optionList.length(); i++) {
                        totalCount += optionList.optJSONObject(i).optInt("firstCount");
                        if(optionList.optJSONObject(i).optInt("hasCorrectAnswer") == 1){
                            correct = correct + optionList.optJSONObject(i).optString("title") + "，";
                        }
                        if(optionList.optJSONObject(i).optInt("firstCount") > firstCount){
                            firstCount = optionList.optJSONObject(i).optInt("firstCount");
                        }
                    }
                }
                // Each correct title is followed by a full-width comma, so the substring drops the
                // last one; titles A and C give "A，C，" and then "A，C". With no correct option the
                // result text is not set here.
                if(!TextUtils.isEmpty(correct)){
                    resultTextView.setText(getContext().getString(R.string.vod_correct_answer)+"："+correct.substring(0,correct.length()-1));
                }
                // Joins replyUserCount and replyTotalCount from the object with resource strings;
                // optString yields an empty string when a key is missing.
                answerTextView.setText(object.optString("replyUserCount")+" "+getContext().getString(R.string.vod_replyed_num)+","
                        + getContext().getString(R.string.vod_common_try)+" "+object.optString("replyTotalCount")+" "+getContext().getString(R.string.vod_ci));
                // playTime, read as an int, is formatted by TCTimeUtil.formattedTime, and the
                // following lines add the left icon with a 3dp gap and a 20dp top padding.
                tryTextView.setText(getContext().getString(R.string.vod_video_time)+" "+ TCTimeUtil.formattedTime(object.optInt("playTime")));
                Drawable drawable1 = getContext().getResources().getDrawable(R.drawable.icon_barrage_time);
                tryTextView.setCompoundDrawablesWithIntrinsicBounds(drawable1, null,null,null);
                tryTextView.setCompoundDrawablePadding(DensityUtils.dp2px(getContext(), 3));
                tryTextView.setPadding(0, DensityUtils.dp2px(getContext(), 20),0,0);
                answerLayout.setVisibility(View.VISIBLE);
                answerLayout.setBackground(ShapeDrawables.createRoundedDrawable(getContext(), 0xfff3f4f5,4));
                // A copy is needed because totalCount changes inside the loop above, and the
                // anonymous adapter can only capture effectively final locals.
                int finalTotalCount = totalCount;
                // A new adapter is set on every bind, so the list always reflects this row's
                // optionList and finalTotalCount.
                answerListView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        // A null optionList gives an empty list, so getView never runs without
                        // options.
                        return optionList == null ? 0 : optionList.length();
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Cells are inflated once and reused; every view below is rewritten on
                        // each call.
                        if(convertView == null){
                            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_questio_answer_rate, null);
                        }
                        JSONObject jsonObject = optionList.optJSONObject(position);
                        // This option's own totalCount and firstCount shadow the outer variables:
                        // totalCount feeds the try-count text, firstCount the share.
                        int totalCount = jsonObject.optInt("totalCount");
                        int firstCount = jsonObject.optInt("firstCount");
                        TextView titleTextView = convertView.findViewById(R.id.title_tv);
                        TextView triTextView = convertView.findViewById(R.id.try_tv);
                        TextView rateTextView = convertView.findViewById(R.id.rate_tv);
                        titleTextView.setText(jsonObject.optString("title"));
                        triTextView.setText(getContext().getString(R.string.vod_common_try)+" "+totalCount + " "+getContext().getString(R.string.vod_ci));
                        ProgressBar progressBar = convertView.findViewById(R.id.progressbar);
                        // Options whose hasCorrectAnswer is 1 get the green progress drawable and
                        // one text colour; all others get the purple drawable and another colour.
                        if(jsonObject.optInt("hasCorrectAnswer") == 1){
                            //正确答案
                            progressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.layer_list_progress_green));
                            rateTextView.setTextColor(Color.parseColor("#31bea2"));
                        }else{
                            progressBar.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.layer_list_progress_purple));
                            rateTextView.setTextColor(Color.parseColor("#ff6a95"));
                        }
                        // A zero sum means no option has a first choice, so the else branch shows
                        // an empty bar instead of dividing by zero.
                        if(finalTotalCount != 0){
                            // share is this option's part of the first choices, and permille the
                            // same in tenths of a percent (0 to 1000). For example, 7 of 30 gives
                            // share ≈ 0.2333, permille = 233, and the text "23.3%".
                            float share = (float) firstCount/finalTotalCount;
                            int permille = (int) (share * 1000);
                            progressBar.setProgress(permille);

                            // The share is rounded half up to three decimals before formatting, so
                            // the text can differ from the truncated permille; 0.2336 gives
                            // permille 233 but the text 23.4%.
                            BigDecimal b = new BigDecimal(share);
                            float roundedShare = b.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                            DecimalFormat df = new DecimalFormat(
                                    "#.0");
                            // v is zero only when the share rounds below 0.001, as with 1 first
                            // choice of 3000 (0.000333 becomes 0.000), which then reads 0.0%.
                            float v = (int) (1000 * roundedShare);
                            if(v == 0){
                                rateTextView.setText("0.0%"+getContext().getString(R.string.vod_first_choose));
                            }else{
                                // "#.0" drops the leading zero below 1. For example, 1 of 300
                                // gives roundedShare = 0.003, formatted as ".3", which the prefix turns into
                                // "0.3%".
                                if((roundedShare*100)<1){
                                    rateTextView.setText("0"+df.format(roundedShare*100)+"%"+getContext().getString(R.string.vod_first_choose));
                                }else{
                                    rateTextView.setText(df.format(roundedShare*100)+"%"+getContext().getString(R.string.vod_first_choose));
                                }
                            }
                            //当前屏幕的宽度
                            int screenWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();
                            // The filled length is the screen width less 167dp, scaled by the
                            // share.
                            float fillLength = (screenWidth - DensityUtils.dp2px(getContext(),167)) * share;
                            // Below a threshold (333 permille on tablets, 600 on phones) the label
                            // sits 3dp past the end of the filled part; at or above it, the label
                            // is pulled left into the fill by 65dp or 95dp and turned white. A
                            // zero share keeps the label at the start.
                            if(UserSession.isTablet(getContext())){
                                if(permille < 333){
                                    if(permille == 0){
                                        rateTextView.setPadding(0,0,0,0);
                                    }else{
                                        rateTextView.setPadding((int) fillLength + DensityUtils.dp2px(getContext(),3),0,0,0);
                                    }
                                }else{
                                    float labelX = 0;
                                    // A full bar pulls the label 8dp further left, and on tablets
                                    // shares from 333 to 400 permille push it 5dp right.
                                    if(permille == 1000){
                                        labelX = fillLength - DensityUtils.dp2px(getContext(),8);
                                    }else if((permille>=333)&&(permille<=400)){
                                        labelX = fillLength + DensityUtils.dp2px(getContext(),5);
                                    }else{
                                        labelX = fillLength;
                                    }
                                    rateTextView.setPadding((int) labelX - DensityUtils.dp2px(getContext(),65),0,0,0);
                                    rateTextView.setTextColor(Color.parseColor("#ffffff"));
                                }
                            }else{
                                if(permille < 600){
                                    if(permille == 0){
                                        rateTextView.setPadding(0,0,0,0);
                                    }else{
                                        rateTextView.setPadding((int) fillLength + DensityUtils.dp2px(getContext(),3),0,0,0);
                                    }
                                }else{
                                    float labelX = 0;
                                    if(permille == 1000){
                                        labelX = fillLength - DensityUtils.dp2px(getContext(),8);
                                    }else{
                                        labelX = fillLength;
                                    }
                                    // Trace on a 1080px-wide phone where 1dp is 3px: the track is
                                    // 1080 − 501 = 579px, a 0.7 share fills 405.3px, permille 700
                                    // is at least 600, and the left padding is 405 − 285 = 120px.
                                    rateTextView.setPadding((int) labelX - DensityUtils.dp2px(getContext(),95),0,0,0);
                                    rateTextView.setTextColor(Color.parseColor("#ffffff"));
                                }
                            }
                        }else{
                            progressBar.setProgress(0);
                            rateTextView.setText("0.0%"+getContext().getString(R.string.vod_first_choose));
                        }

                        return convertView;
                    }
                });
            }else{
                // Radius 3dp and stroke 1dp are shared by the stroked backgrounds of both reply
                // buttons.
                int radius = DensityUtils.dp2px(getContext(), 3);
                int strokeWidth = DensityUtils.dp2px(getContext(), 1);
                answerLayout.setVisibility(View.GONE);
                // hasReply equal to 1 shows the result icon, the play time, the reply time and the
                // stroked reply-out button; any other value shows the pending text and the
                // reply-in button instead.
                if(object.optInt("hasReply") == 1){
                    resultImage.setVisibility(View.VISIBLE);
                    replyOutLayout.setVisibility(View.VISIBLE);
                    replyInTextView.setVisibility(View.GONE);
                    vodTimeTextView.setText(getContext().getString(R.string.vod_video_time) + " "+ TCTimeUtil.formattedTime(object.optInt("playTime")));
                    replyTimeTextView.setText(MiscUtils.formatTime(getContext(),object.optString("replyTime")) + " " + getContext().getString(R.string.vod_reply));
                    replyOutTextView.setTextColor(Color.parseColor("#6f90a2"));
                    replyOutTextView.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), radius, Color.parseColor("#336f90a2"), Color.parseColor("#0015b7e8"), strokeWidth));
                    if(object.optInt("hasRight") == 1){
                        //回复正确
                        resultTextView.setText(R.string.vod_reply_correct);
                        resultTextView.setTextColor(Color.parseColor("#15b7e8"));
                        resultImage.setImageResource(R.drawable.icon_question_reply_yes_b);
                        answerTextView.setText("");
                        tryTextView.setText("");

                        // For a correct reply, answerTextView lists the correct titles and
                        // tryTextView the titles from answerList, each joined and trimmed as in
                        // the statistics branch; both were cleared just above, so empty lists
                        // leave them blank.
                        JSONArray optionList = object.optJSONArray("optionList");
                        String correct = "";//正确答案
                        if(optionList != null){
                            for (int i = 0; i < optionList.length(); i++) {
                                JSONObject jsonObject = optionList.optJSONObject(i);
                                if(jsonObject.optInt("hasCorrectAnswer") == 1){
                                    correct = correct + jsonObject.optString("title") + "，";
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(correct)){
                            answerTextView.setText(getContext().getString(R.string.vod_correct_answer)+"："+correct.substring(0,correct.length()-1));
                        }

                        JSONArray user = object.optJSONArray("answerList");
                        if(user != null){
                            String user_answer = "";//回答答案
                            for (int j = 0; j < user.length(); j++) {
                                JSONObject jsonObject = user.optJSONObject(j);
                                user_answer = user_answer + jsonObject.optString("title") + "，";
                            }
                            if(!TextUtils.isEmpty(user_answer)){
                                tryTextView.setText(getContext().getString(R.string.vod_before_try)+"："+user_answer.substring(0,user_answer.length()-1));
                            }
                        }
                    }else{
                        //回复错误
                        resultTextView.setText(R.string.vod_reply_error);
                        resultTextView.setTextColor(Color.parseColor("#6f90a2"));
                        // A wrong reply clears both detail lines and shows no answers.
                        answerTextView.setText("");
                        tryTextView.setText("");
                        resultImage.setImageResource(R.drawable.icon_question_reply_no_b);
                    }
                }else{
                    replyOutLayout.setVisibility(View.GONE);
                    resultTextView.setText(R.string.vod_reply_wait);
                    resultImage.setVisibility(View.GONE);
                    answerTextView.setText("");
                    tryTextView.setText("");

                    replyInTextView.setVisibility(View.VISIBLE);
                    replyInTextView.setText(R.string.vod_reply);
                    replyInTextView.setBackground(ShapeDrawables.createStrokedDrawable(getContext(),radius,Color.parseColor("#ffffff"), Color.parseColor("#15b7e8"), strokeWidth));
                }
                // Both reply buttons report the same object; these listeners replace the ones set
                // by earlier binds of the reused holder.
                replyOutTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onQuestionClickListener != null){
                            // The position is looked up when the button is tapped, not stored at
                            // bind time.
                            onQuestionClickListener.onItemClick(object, VodQuestionAdapter.this.getPosition(object));
                        }
                    }
                });

                replyInTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(onQuestionClickListener != null){
                            onQuestionClickListener.onItemClick(object, VodQuestionAdapter.this.getPosition(object));
                        }
                    }
                });
            }

            super.setData(object);
        }
    }

    /**
     * Receives the bound question JSONObject and its position when either reply button is tapped.
     */
    public interface OnQuestionClickListener{
        void onItemClick(JSONObject data, int position);
    }
}
