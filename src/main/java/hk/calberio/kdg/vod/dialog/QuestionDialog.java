/*
 * Presents one quiz question, parsed from a JSON string, as a full-screen dialog fragment that
 * slides in from the bottom in portrait or from the right in landscape. newInstance stores the
 * JSON and orientation as arguments. onCreateDialog then reads the orientation, builds the window
 * and layout, and parses the JSON and binds views in that order. The first tap on an option marks
 * it as checked inside the shared JSON and reports the result through QuestionListener; reset and
 * skip buttons also call the listener. Back and outside touches cannot close it, and onStart and
 * onStop swap window animations around visibility changes.
 */
package hk.calberio.kdg.vod.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.tencent.liteav.demo.play.utils.TCTimeUtil;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.welrolor.UserSession;
import hk.beldelix.widget.RoundCornerImageView;
import hk.beldelix.widget.ShapeDrawables;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDialog extends DialogFragment {

    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    /**
     * 屏幕方向
     */
    private int orientation = PORTRAIT;

    /**
     * Parsed from the "data" argument; the option list writes its checked flags back into the
     * option objects inside it, so answer state lives here.
     */
    private JSONObject questionData;
    private QuestionListener listener;
    private TextView skipTv;
    private TextView timeTv;
    private TextView resetTv;
    private TextView questionTv;
    private RoundCornerImageView questionImg;

    private LinearLayout errorTipLayout;
    private ImageView errorTipImg;
    private ImageView errorTopImg;
    private ListView optionList;

    private LoadingDialog loadingDialog;
    /**
     * Assigned in onCreateDialog and used later by onStart and onStop, which run after the dialog
     * has been created.
     */
    private Window window;

    /**
     * The JSON string and orientation go into the arguments bundle, which the fragment keeps when
     * it is re-created, rather than into fields.
     */
    public static QuestionDialog newInstance(String questionStr, int orientation) {
        QuestionDialog questionDialog = new QuestionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("data", questionStr);
        bundle.putInt("orientation", orientation);
        questionDialog.setArguments(bundle);
        return questionDialog;
    }

    private void parseArguments() {
        try {
            // A parse failure is only printed; no exception leaves this method.
            questionData = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews(final Dialog dialog) {

        loadingDialog = new LoadingDialog(getActivity());

        timeTv = dialog.findViewById(R.id.vod_time_tv);
        resetTv = dialog.findViewById(R.id.reset_tv);
        skipTv = dialog.findViewById(R.id.skip_tv);
        questionTv = dialog.findViewById(R.id.question_tv);
        questionImg = dialog.findViewById(R.id.question_img);
        questionImg.setRounds(DensityUtils.dipToPx(getContext(), 5));
        questionImg.setAllRounds(true);
        errorTipLayout = dialog.findViewById(R.id.error_tip_layout);
        errorTipImg = dialog.findViewById(R.id.error_tip_img);
        errorTopImg = dialog.findViewById(R.id.error_top_img);

        // The locale decides between the Chinese and English header images for the error tip.
        if (UserSession.isChineseLocale(getContext())) {
            errorTopImg.setImageResource(R.drawable.bg_question_tips);
        } else {
            errorTopImg.setImageResource(R.drawable.bg_question_tips_en);
        }

        int cornerRadius;
        String bgColor;
        // Portrait uses larger button corners and a translucent background. Landscape uses smaller
        // corners and a light grey background, and also fills a second time label with the same
        // formatted playTime.
        if (orientation == PORTRAIT) {
            cornerRadius = DensityUtils.dipToPx(getContext(), 10);
            timeTv.setTextColor(Color.parseColor("#646464"));
            bgColor = "#336f90a2";
        } else {
            cornerRadius = DensityUtils.dipToPx(getContext(), 3);
            timeTv.setTextColor(Color.parseColor("#6f90a2"));
            ((TextView) dialog.findViewById(R.id.vod_time2_tv)).setText(TCTimeUtil.formattedTime(questionData.optInt("playTime")));
            bgColor = "#f1f3f5";
        }

        // Both buttons share one drawable style; "#0015b7e8" has a zero alpha byte, so that colour
        // is fully transparent.
        resetTv.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), cornerRadius, Color.parseColor(bgColor), Color.parseColor("#0015b7e8"), 0));
        skipTv.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), cornerRadius, Color.parseColor(bgColor), Color.parseColor("#0015b7e8"), 0));

        questionTv.setText(questionData.optString("question"));
        ImageLoaderHelper.displayRoundedCorner(questionData.optString("img"), questionImg, 0, R.drawable.bg_topic_hor_null);
        // playTime is read with optInt, so a missing value formats as 0.
        timeTv.setText(TCTimeUtil.formattedTime(questionData.optInt("playTime")));

        // Reset and skip only notify the listener; while no listener is set, tapping them does
        // nothing.
        resetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onReset();
                }
            }
        });

        skipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSkip();
                }
            }
        });

        // optJSONArray yields null when "optionList" is missing or not an array; getCount then
        // reports zero rows, so getView never reads from a null array.
        final JSONArray optionArray = questionData.optJSONArray("optionList");
        optionList = dialog.findViewById(R.id.question_list);
        optionList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return (null == optionArray) ? 0 : optionArray.length();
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
                // Rows are recycled, so every branch below sets both the flag visibility and the
                // background, leaving nothing over from a previous option.
                if (null == convertView) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_vod_question_option, null);
                }
                final JSONObject option = optionArray.optJSONObject(position);

                TextView titleTv = convertView.findViewById(R.id.title_tv);
                TextView contextTv = convertView.findViewById(R.id.context_tv);
                ImageView flagImg = convertView.findViewById(R.id.flag_img);
                titleTv.setText(option.optString("title"));
                contextTv.setText(option.optString("optionContext"));
                final View contextLayout = convertView.findViewById(R.id.context_layout);
                // Portrait rows have a fixed 60 dp height.
                if (orientation == PORTRAIT) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contextLayout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = DensityUtils.dipToPx(getActivity(), 60);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contextLayout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Landscape rows share the screen height minus dipToPx(153) four ways. For
                    // example, on a 1080-pixel-high display where that call gives 306, each row is
                    // (1080 - 306) / 4 = 193 pixels after integer division.
                    int totalHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() - DensityUtils.dipToPx(getActivity(), 99 + 54);
                    params.height = (totalHeight / 4);
                }

                StateListDrawable correctDrawable = ShapeDrawables.createStrokedDrawable(getActivity(), 3, Color.parseColor("#f1fcff"), Color.parseColor("#5000ade1"), DensityUtils.dipToPx(getActivity(), 1));
                StateListDrawable wrongDrawable = ShapeDrawables.createStrokedDrawable(getActivity(), 3, Color.parseColor("#fffbfc"), Color.parseColor("#50ff6a95"), DensityUtils.dipToPx(getActivity(), 1));

                // A row is drawn as answered from the isCheck flag stored in its option JSON.
                // Among checked rows, hasCorrectAnswer equal to 1 gives the tick and blue border;
                // any other value gives the cross and red border.
                if (option.optBoolean("isCheck")) {
                    flagImg.setVisibility(View.VISIBLE);
                    if (option.optInt("hasCorrectAnswer") == 1) {
                        flagImg.setImageResource(R.drawable.icon_question_reply_yes_b);
                        contextLayout.setBackground(correctDrawable);
                    } else {
                        flagImg.setImageResource(R.drawable.icon_question_reply_no_b);
                        contextLayout.setBackground(wrongDrawable);
                    }
                } else {
                    flagImg.setVisibility(View.GONE);
                    contextLayout.setBackground(ShapeDrawables.createStrokedDrawable(getActivity(), 3, Color.WHITE, Color.parseColor("#dde4ea"), DensityUtils.dipToPx(getActivity(), 1)));
                }

                contextLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The isCheck guard makes each option report at most once; other options
                        // stay tappable, so several answers can be sent for the same question.
                        if (!option.optBoolean("isCheck")) {
                            try {
                                // The flag is written into the option object held by
                                // questionData's array, so it survives rebinds;
                                // notifyDataSetChanged redraws the row with its flag and coloured
                                // border.
                                option.put("isCheck", true);
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (option.optInt("hasCorrectAnswer") == 1) {
                                if (null != listener) {
                                    listener.onAnswer(questionData.optString("id"), option.optString("id"), true);
                                }
                                // A correct answer hides the retry tip with INVISIBLE, which keeps
                                // its layout space, and a wrong answer shows it.
                                errorTipLayout.setVisibility(View.INVISIBLE);
                            } else {
                                if (null != listener) {
                                    listener.onAnswer(questionData.optString("id"), option.optString("id"), false);
                                }
                                errorTipLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                return convertView;
            }
        });

        // The animated retry image is loaded from assets only in portrait.
        if (orientation == PORTRAIT) {
            APNGDrawable apngDrawable = new APNGDrawable(new AssetStreamLoader(getContext(), "vod_tryagain.png"));
            errorTipImg.setImageDrawable(apngDrawable);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Orientation is read first because it decides the layout, system UI flags, animation and
        // gravity below.
        orientation = getArguments().getInt("orientation", PORTRAIT);

        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = dialog.getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams params = window.getAttributes();

        if (orientation == PORTRAIT) {
            dialog.setContentView(R.layout.fragment_question_dialog);
            window.getDecorView().setSystemUiVisibility(View.VISIBLE);
            window.setWindowAnimations(R.style.AnimBottom);
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        } else {
            dialog.setContentView(R.layout.fragment_question_dialog_hor);
            // Landscape hides the status and navigation bars with sticky immersive mode and
            // anchors the window to the right.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.setWindowAnimations(R.style.AnimRight);
            params.gravity = Gravity.RIGHT;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }

        // Together with the key listener, which consumes Back by returning true, these keep the
        // dialog open until code removes it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        // initViews reads questionData, so parsing must come first.
        parseArguments();
        initViews(dialog);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Handler() uses the current thread's looper, the main thread here. After 200 ms the slide
        // style is restored, replacing the AnimBottomNone style that onStop sets. A window shown
        // again after a stop therefore uses AnimBottomNone first, and the slide style applies 200
        // ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orientation == PORTRAIT) {
                    window.setWindowAnimations(R.style.AnimBottom);
                } else {
                    window.setWindowAnimations(R.style.AnimRight);
                }
            }
        }, 200);
    }

    @Override
    public void onStop() {
        window.setWindowAnimations(R.style.AnimBottomNone);
        // A loading dialog that is still showing is closed so it does not stay on screen after the
        // fragment stops.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Sets the dismiss flags of this dialog to false via reflection
        try {
            // The fields are looked up by name on the androidx DialogFragment class. Any lookup or
            // access failure is only printed, any flag not yet reached keeps its value, and the
            // fragment is still added below.
            Class mClass = Class.forName("androidx.fragment.app.DialogFragment");
            Constructor constructor = mClass.getConstructor(new Class[]{});
            Object obj = this;
            Field dismissed = mClass.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(obj, false);
            Field showByMe = mClass.getDeclaredField("mShownByMe");
            showByMe.setAccessible(true);
            showByMe.set(obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Adding the fragment under the tag is what makes DialogFragment create and show its
        // dialog; commit runs later on the main thread and throws if the manager has already saved
        // its state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    /**
     * Must be set before the user acts; reset, skip and answer callbacks are skipped while it is
     * null.
     */
    public void setListener(QuestionListener listener) {
        this.listener = listener;
    }

    /**
     * onAnswer receives the question and option ids read with optString, and whether the option's
     * hasCorrectAnswer was 1.
     */
    public interface QuestionListener {
        /**
         * 重置
         */
        void onReset();

        /**
         * 跳过答题
         */
        void onSkip();

        /**
         * 提交答案
         */
        void onAnswer(String questionId, String optionId, Boolean isCorrect);
    }

}
