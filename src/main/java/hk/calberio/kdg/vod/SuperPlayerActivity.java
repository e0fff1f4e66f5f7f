/*
 * Plays one video-on-demand item and builds the detail screen around it: title, tags, like and
 * bookmark buttons, a tab pager, a reply bar, timed barrages and timed quiz questions. Startup is
 * a chain of requests whose results are all handled in onTaskError. The file record comes first,
 * then the question list when the video has questions. Then the tabs are built, the first barrage
 * window is fetched and a play sign is requested, and that last result starts playback. During
 * playback onCurrentTime drives everything: it pushes barrages stored under the current time,
 * fetches the next barrage window when the position reaches barragePosition, and opens questions
 * whose playTime matches. Shared flags such as questionShowing, barrageDelayed and danmakuOn tie
 * the dialogs, player callbacks and lifecycle methods together.
 */
package hk.calberio.kdg.vod;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.github.penfeizhou.animation.FrameAnimationDrawable;
import com.github.penfeizhou.animation.apng.APNGDrawable;
import com.github.penfeizhou.animation.apng.decode.APNGDecoder;
import com.github.penfeizhou.animation.loader.AssetStreamLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.liteav.demo.play.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.play.SuperPlayerModel;
import com.tencent.liteav.demo.play.SuperPlayerVideoId;
import com.tencent.liteav.demo.play.SuperPlayerView;
import com.prirario.AndroidUtils;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.vod.dialog.QrCodeDialog;
import hk.calberio.kdg.vod.dialog.QuestionDialog;
import hk.calberio.kdg.vod.dialog.ReplyDialog;
import hk.calberio.kdg.vod.fragment.BarrageFragment;
import hk.calberio.kdg.vod.fragment.VodArticleFragment;
import hk.calberio.kdg.vod.fragment.VodDetailRelatedFragment;
import hk.calberio.kdg.vod.fragment.VodQuestionFragment;
import hk.calberio.kdg.vod.fragment.VodRelatedVideoFragment;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.KeyboardHeightWatcher;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ZFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuperPlayerActivity extends AppCompatBaseActivity implements View.OnClickListener, SuperPlayerView.OnSuperPlayerViewCallback {
    private static final String TAG = "SuperPlayerActivity";
    public SuperPlayerView playerView;
    /**
     * Last playback time reported by onCurrentTime; it is sent as the offset of each new reply and
     * is the base for the 15-step seeks in onProgressBack and onProgressGo.
     */
    public long currentTime;
    /**
     * Video record: first parsed from the "data" intent extra in onCreate, then replaced by the
     * server's file record. The like and bookmark handlers edit it in place so the buttons can
     * redraw before the server answers.
     */
    private JSONObject videoInfo;
    /**
     * One {"name": ...} object per tag, rebuilt by buildTagViews; the collapsed and expanded tag
     * views always take their entries from the start of this array.
     */
    private JSONArray tagArray;
    private List<View> tagViews;
    private ZFlowLayout tagLayout;
    private TextView resumeView;
    private TextView likeView;
    private TextView bookmarkView;
    private TextView shareView;
    /**
     * Barrages keyed by their pointTime string, each key holding an array. onCurrentTime looks up
     * the key equal to the current time, so a barrage at time 42 is found only under "42". A
     * successful list fetch replaces the whole object, and addBarrage appends to it.
     */
    private JSONObject barrageMap;
    private JSONObject userInfo;
    private AppBarLayout appBarLayout;
    /**
     * Read from the intent (default true) in onCreate and handed to the player view in initView,
     * so it must be set before initView runs.
     */
    private boolean isBackOpenWindows;
    private JSONArray questionArray;
    private boolean isManager;
    private LoadingDialog loadingDialog3;
    private TextView titleView;
    /**
     * Set from the record's hasBarrage value (1 means true); it decides whether the barrage tab
     * exists and therefore whether pager index 1 is that tab.
     */
    private boolean hasBarrage;
    private boolean hasQuestion;
    /**
     * True when the record's offSwitch is 2; onDanmuToggle flips it and sends 2 for on and 1 for
     * off, so the same mapping holds in both directions.
     */
    private boolean danmakuOn;
    private TextView barrageSendView;
    /**
     * Set while a question dialog or its success dialog is up; it blocks a second question and the
     * reply dialog, and it keeps onResume from restarting the player.
     */
    private boolean questionShowing;
    QuestionDialog questionDialog;
    ReplyDialog inputDialog;
    /**
     * Records whether the player was already in play state 2 when the reply dialog opened; sending
     * or dismissing resumes playback only when it was not.
     */
    private boolean inputDismissed;
    /**
     * Text drawn on the player for the user's own barrage once the send succeeds, built as a
     * space, the vod_my string, a full-width colon and the message.
     */
    private String barrageText;
    private int barrageCount;
    private XTabLayout tabLayout;
    private ViewPager viewPager;
    String[] tabTitles;
    private ArrayList<Fragment> fragments;
    /**
     * Start of the next barrage window; fetchBarrages asks for barragePosition up to
     * barragePosition + barrageInterval.
     */
    private int barragePosition = 0;
    /**
     * Window length taken from the record's barrageIntervalTime, 300 when absent.
     */
    private int barrageInterval;
    private List<String> tabTitleList;
    private KeyboardListener keyboardListener;
    private ImageView headImage;
    private LinearLayout replyLayout;
    private EditText replyEdit;
    private TextView sendView;
    /**
     * Unsent draft shared by the reply dialog, the reply bar and the player's barrage bar; every
     * successful send path clears it.
     */
    private String inputHint;
    /**
     * Set by onStartPlay; until then onCurrentTime only records the time and the reply dialog
     * refuses to send.
     */
    private boolean playStarted = false;
    /**
     * Last time value acted on by onCurrentTime; repeated callbacks with the same value are
     * skipped so barrages and questions fire once per value. Starting at -1 lets time 0 be
     * handled.
     */
    private long lastTime = -1;
    private String videoId;
    private String fileId;
    /**
     * Consecutive failed barrage list fetches; an error retries while this is under 3 and a
     * success resets it, so a run of failures gets at most three retries.
     */
    private int barrageRetries;
    private long duration;
    private EditText barrageEdit;
    /**
     * Set after a question closes; onCurrentTime then skips its work and clears the flag 1000 ms
     * later, so the seek or resume that closed the question is not acted on at once.
     */
    private boolean barrageDelayed;
    /**
     * play_record_id from the play sign result, sent with reportWatchRecord.
     */
    private String playRecordId;
    /**
     * Set by onPlayEnd so the watch record is not sent again from onDestroy.
     */
    private boolean playEnded;

    /**
     * Sends the text as a barrage at the given offset; the activity is the task callback, so the
     * outcome is handled in onTaskError, where the send-barrage result draws barrageText and
     * updates the count.
     */
    private void postReply(String text, String offset) {
        HashMap<String, Object> dict = UserSession.sendBarrageParams(videoId, text, offset);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    private void fetchVideoInfo() {
        if (videoInfo == null) return;
        HashMap<String, Object> dict = UserSession.videoInfoParams(videoId);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    /**
     * Builds the player model from the record's appId, fileId and fileName, with the play sign
     * from the server as pSign. Any exception while building or starting shows a short "Error"
     * toast instead of propagating.
     */
    private void playVideo(String code) {
        SuperPlayerModel model = new SuperPlayerModel();
        try {
            model.appId = videoInfo.optInt("appId");
            SuperPlayerVideoId videoId1 = new SuperPlayerVideoId();
            videoId1.fileId = videoInfo.optString("fileId");
            videoId1.pSign = code;
            model.videoId = videoId1;
            model.title = videoInfo.optString("fileName");
            playerView.playWithModel(model);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the first total tags followed by a "read more" link. Tapping it switches to
     * showExpandedTags with the same two counts, and the retract link there switches back. The
     * counts measured once at first layout are reused for every toggle, while the views are
     * recreated from tagArray each time.
     */
    private void showCollapsedTags(int total, int expanded) {
        tagViews.clear();
        for (int i = 0; i < total; i++) {
            TextView tagView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            tagView.setText(tagArray.optJSONObject(i).optString("name"));
            tagView.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(tagView);
        }
        TextView moreView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        moreView.setText(R.string.vod_read_more);
        moreView.setTextColor(Color.parseColor("#00ade1"));
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedTags(total, expanded);
            }
        });
        tagViews.add(moreView);
        tagLayout.setChildren(tagViews);
    }

    /**
     * Collects tags from phaseNames, courseName and the categoryList and unitList arrays, in that
     * order, skipping an empty phase or course name. For example, a phase, a course, two
     * categories and one unit give five tags. A JSON error stops collecting but keeps the tags
     * gathered so far.
     */
    private void buildTagViews() {
        tagArray = new JSONArray();
        try {
            if (!TextUtils.isEmpty(videoInfo.optString("phaseNames"))) {
                JSONObject tagObj = new JSONObject();
                tagObj.put("name", videoInfo.optString("phaseNames"));
                tagArray.put(tagObj);
            }
            if (!TextUtils.isEmpty(videoInfo.optString("courseName"))) {
                JSONObject tagObj = new JSONObject();
                tagObj.put("name", videoInfo.optString("courseName"));
                tagArray.put(tagObj);
            }
            if (videoInfo.optJSONArray("categoryList") != null && videoInfo.optJSONArray("categoryList").length() > 0) {
                for (int i = 0; i < videoInfo.optJSONArray("categoryList").length(); i++) {
                    JSONObject tagObj = new JSONObject();
                    tagObj.put("name", videoInfo.optJSONArray("categoryList").optString(i));
                    tagArray.put(tagObj);
                }
            }
            if (videoInfo.optJSONArray("unitList") != null && videoInfo.optJSONArray("unitList").length() > 0) {
                for (int i = 0; i < videoInfo.optJSONArray("unitList").length(); i++) {
                    JSONObject tagObj = new JSONObject();
                    tagObj.put("name", videoInfo.optJSONArray("unitList").optString(i));
                    tagArray.put(tagObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All tags are laid out first so the flow layout can measure how many lines they need.
        tagViews = new ArrayList<>();
        for (int i = 0; i < tagArray.length(); i++) {
            TextView tagView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            tagView.setText(tagArray.optJSONObject(i).optString("name"));
            tagView.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(tagView);
        }
        tagLayout.setChildren(tagViews);
        // The listener removes itself on its first call, so the line count is checked once. With
        // three or more lines the list collapses to the tags that fit in two lines plus a "more"
        // link; with one or two lines the full list stays as shown.
        tagLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tagLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int totalLines = tagLayout.getLineCount();
                int twoLines = tagLayout.getTwoLineViewCount();
                int expanded = tagLayout.getExpandLineViewCount();
                if (totalLines > 2) {
                    showCollapsedTags(twoLines, expanded);
                }
            }
        });
    }

    /**
     * Mirror of showCollapsedTags: shows the first expanded tags and a retract link that restores
     * the collapsed view.
     */
    private void showExpandedTags(int total, int expanded) {
        tagViews.clear();
        for (int i = 0; i < expanded; i++) {
            TextView tagView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
            tagView.setText(tagArray.optJSONObject(i).optString("name"));
            tagView.setBackground(ShapeDrawables.createStrokedDrawable(appContext, 25, Color.parseColor("#f3f4f5"), Color.parseColor("#f3f4f5"), 1));
            tagViews.add(tagView);
        }
        TextView lessView = (TextView) LayoutInflater.from(appContext).inflate(R.layout.layout_vod_flow_item, tagLayout, false);
        lessView.setText(R.string.vod_retract);
        lessView.setTextColor(Color.parseColor("#00ade1"));
        lessView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollapsedTags(total, expanded);
            }
        });
        tagViews.add(lessView);
        tagLayout.setChildren(tagViews);
    }

    /**
     * Used by the small return button: in play state 1 the player is asked for mode 3 and the
     * activity stays open; in any other state the player is reset and the activity finishes.
     */
    private void handleBackPress() {
        if (playerView.getPlayState() == 1) {
            playerView.requestPlayMode(3);
        } else {
            playerView.resetPlayer();
            finish();
        }
    }

    /**
     * Pauses playback and shows a question. Automatic triggers from onCurrentTime pause in place,
     * while manual ones from the question tab also seek to the question's playTime. Any earlier
     * question dialog and any reply dialog are closed first. A dialog is built only in play mode 1
     * (PORTRAIT layout) or mode 2 (LANDSCAPE layout); in other modes the player stays paused and
     * questionShowing stays false.
     */
    private void showQuestionDialog(final JSONObject question, boolean manual) {
        if (questionShowing) return;
        final long playTime = question.optLong("playTime");
        final long recapTime = question.optLong("replayTime");
        if (!manual) {
            playerView.onPause();
        } else {
            playerView.onPause();
            playerView.onSeekTo(playTime);
        }
        if (questionDialog != null) {
            questionDialog.dismiss();
            questionDialog = null;
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        if (playerView.getPlayMode() == 1) {
            questionDialog = QuestionDialog.newInstance(question.toString(), QuestionDialog.PORTRAIT);
            // Skip resumes where playback paused, and reset first seeks to replayTime. Both clear
            // questionShowing and set barrageDelayed, so time callbacks are ignored for about a
            // second afterwards. Every answer is sent to the server; only a submit closes the
            // dialog and shows the success animation, whose dismissal resumes playback.
            questionDialog.setListener(new QuestionDialog.QuestionListener() {
                @Override
                public void onSkip() {
                    questionDialog.dismiss();
                    playerView.onResume();
                    barrageDelayed = true;
                    questionShowing = false;
                }

                @Override
                public void onReset() {
                    questionDialog.dismiss();
                    playerView.onSeekTo(recapTime);
                    playerView.onResume();
                    barrageDelayed = true;
                    questionShowing = false;
                }

                @Override
                public void onAnswer(String correct, String my, Boolean submit) {
                    sendBarrageRequest(correct, my);
                    if (submit) {
                        questionDialog.dismiss();
                        showSuccessDialog(questionDialog, 1);
                    }
                }
            });
            questionDialog.show(getSupportFragmentManager(), "questionDialog");
            questionShowing = true;
        }
        if (playerView.getPlayMode() == 2) {
            questionDialog = QuestionDialog.newInstance(question.toString(), QuestionDialog.LANDSCAPE);
            // Same three actions as the mode 1 branch; only the dialog layout and the mode passed
            // to showSuccessDialog differ.
            questionDialog.setListener(new QuestionDialog.QuestionListener() {
                @Override
                public void onSkip() {
                    questionDialog.dismiss();
                    playerView.onResume();
                    barrageDelayed = true;
                    questionShowing = false;
                }

                @Override
                public void onReset() {
                    questionDialog.dismiss();
                    playerView.onSeekTo(recapTime);
                    playerView.onResume();
                    barrageDelayed = true;
                    questionShowing = false;
                }

                @Override
                public void onAnswer(String correct, String my, Boolean submit) {
                    sendBarrageRequest(correct, my);
                    if (submit) {
                        questionDialog.dismiss();
                        showSuccessDialog(questionDialog, 2);
                    }
                }
            });
            questionDialog.show(getSupportFragmentManager(), "questionDialog");
            questionShowing = true;
        }
    }

    /**
     * Shows a one-shot APNG congratulation, using the Chinese or the English asset, in a square
     * view. The side is the display width in mode 1 (1080 x 1080 on a 1080-wide screen) or the
     * display height in mode 2. It closes on an outside touch or after 3000 ms. Its dismiss
     * listener resumes the player and clears questionShowing, which is how a submitted question
     * hands control back to playback.
     */
    private void showSuccessDialog(QuestionDialog parentDialog, int mode) {
        final Dialog dialog = new Dialog(this, R.style.AwardDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_vod_question_success, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.question_success_img);
        FrameAnimationDrawable<APNGDecoder> source;
        if (UserSession.isChinese(this)) {
            source = new APNGDrawable(new AssetStreamLoader(this, "vod_congrat.png"));
        } else {
            source = new APNGDrawable(new AssetStreamLoader(this, "vod_congrat_en.png"));
        }
        source.setLoopLimit(1);
        imageView.setImageDrawable(source);
        if (mode == 1) {
            int width = getWindowManager().getDefaultDisplay().getWidth();
            imageView.setLayoutParams(new LinearLayout.LayoutParams(width, width));
        }
        if (mode == 2) {
            int height = getWindowManager().getDefaultDisplay().getHeight();
            imageView.setLayoutParams(new LinearLayout.LayoutParams(height, height));
        }
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        AndroidUtils.setDialogGravity(dialog, this, Gravity.CENTER);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (playerView != null) {
                    playerView.onResume();
                }
                barrageDelayed = true;
                questionShowing = false;
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }

    private void launchHome() {
        Intent home = new Intent();
        home.addCategory(Intent.CATEGORY_DEFAULT);
        home.setAction(Intent.ACTION_MAIN);
        startActivity(home);
    }

    /**
     * Binds views and click handling before any server data arrives. The title and its
     * public-video marker come from the intent record here and are set again when the file record
     * arrives. The method ends by writing the shared player configuration.
     */
    @SuppressLint("WrongViewCast")
    private void initView() {
        loadingDialog3 = new LoadingDialog(this);
        playerView = (SuperPlayerView) findViewById(R.id.superVodPlayerView);
        // Player height is 0.5625 of the display width: a 1080 px wide display gives 607.5, cast
        // to 607 px.
        final int playerHeight = (int) (getWindow().getWindowManager().getDefaultDisplay().getWidth() * 0.5625);
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, playerHeight));
        playerView.setIsBackOpenWindows(isBackOpenWindows);
        playerView.setPlayerViewCallback(this);
        headImage = (ImageView) findViewById(R.id.reply_head_img);
        // The avatar source depends on login type: type 3 reads the "user" object inside the login
        // info, and any other type uses the stored user info. Nothing is loaded when neither
        // exists. getUserHeadImg repeats the same choice.
        JSONObject userObj = null;
        if (UserSession.getInstance(this).getLoginType() == 3) {
            JSONObject profile = UserSession.getInstance(this).getLoginInfo();
            if (profile != null) userObj = profile.optJSONObject("user");
        } else {
            userObj = UserSession.getInstance(this).getUserInfo();
        }
        if (userObj != null) {
            ImageLoaderHelper.displayByType(userObj.optString("head_img"), headImage, 3);
        }
        replyLayout = (LinearLayout) findViewById(R.id.reply_layout);
        replyLayout.setBackground(ShapeDrawables.createStrokedDrawable(this, 50, Color.WHITE, Color.parseColor("#6f90a2"), 2));
        replyEdit = (EditText) findViewById(R.id.bar_edit);
        sendView = (TextView) findViewById(R.id.send_tv);
        replyEdit = (EditText) findViewById(R.id.bar_edit);
        // The field only looks like an input: it cannot take focus, shows no cursor and refuses
        // every selection action mode. Taps go to the click listener, which opens the reply dialog
        // where the text is typed.
        replyEdit.setFocusable(false);
        replyEdit.setCursorVisible(false);
        replyEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        replyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
        replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog();
            }
        });
        // With text present, the bar posts it straight away at currentTime, clears both this field
        // and the player's barrage field, and drops the draft. With no text it opens the reply
        // dialog instead.
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(replyEdit.getText().toString())) {
                    showInputDialog();
                } else {
                    String name = " " + getString(R.string.vod_my) + "：";
                    barrageText = name + replyEdit.getText().toString();
                    postReply(replyEdit.getText().toString(), currentTime + "");
                    replyEdit.setText("");
                    if (barrageEdit != null) {
                        barrageEdit.setText("");
                    }
                    inputHint = "";
                }
            }
        });
        appBarLayout = (AppBarLayout) findViewById(R.id.head_layout);
        titleView = (TextView) findViewById(R.id.title_tv);
        tagLayout = (ZFlowLayout) findViewById(R.id.tag_class_layout);
        resumeView = (TextView) findViewById(R.id.resume_tv);
        likeView = (TextView) findViewById(R.id.like_tv);
        bookmarkView = (TextView) findViewById(R.id.bookmark_tv);
        shareView = (TextView) findViewById(R.id.share_tv);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QrCodeDialog qrCodeDialog = new QrCodeDialog(appContext, videoInfo.optString("qrcode"), titleView.getText().toString(), 1);
                qrCodeDialog.show();
            }
        });
        if (videoInfo != null) titleView.setText(videoInfo.optString("fileName"));
        // The title's end drawable is cleared unless isPublicVideo is "1"; the file record result
        // sets or clears it again.
        if (videoInfo == null || !"1".equals(videoInfo.optString("isPublicVideo"))) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        tabLayout = (XTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        configFloatWindow();
    }

    private void requestPermissions() {
        List<String> permissions = new ArrayList<>();
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.CAMERA);
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissions.size() != 0)
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 100);
    }

    private int getTaskCount() {
        return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10).size();
    }

    /**
     * Same login-type choice as in initView; returns an empty string when no profile exists, and
     * callers pass the result to the image loader as-is.
     */
    private String getUserHeadImg() {
        JSONObject profile = null;
        if (UserSession.getInstance(this).getLoginType() == 3) {
            JSONObject loginInfo = UserSession.getInstance(this).getLoginInfo();
            if (loginInfo != null) profile = loginInfo.optJSONObject("user");
        } else {
            profile = UserSession.getInstance(this).getUserInfo();
        }
        if (profile != null) return profile.optString("head_img");
        return "";
    }

    /**
     * Builds the header and pager once the record, and the question list if any, are known. Pages
     * go in a fixed order: related detail, barrages if hasBarrage, questions if hasQuestion,
     * related videos, articles. tabTitleList is filled alongside, so both lists share indexes for
     * PageAdapter. Titles come from fixed slots 0 to 4 of vod_detail_tabs, so with neither
     * optional page there are three tabs titled from slots 0, 3 and 4.
     */
    private void setupTabs() {
        appBarLayout.setVisibility(View.VISIBLE);
        // The header reads as the view count, the vod_seen_num string, a "．" separator and a
        // relative time built from createTime, e.g. "1200" followed by the label and the time.
        resumeView.setText(videoInfo.optString("pvCount") + getString(R.string.vod_seen_num) + "．" + MiscUtils.formatRelativeTimestamp(this, videoInfo.optString("createTime")));
        buildTagViews();
        updateLikeButton();
        updateBookmarkButton();
        playerView.setDanmakuSwitchShow(hasBarrage);
        if (hasBarrage) {
            playerView.setDanmakuSwitchCheck(danmakuOn);
        }
        tabTitles = getResources().getStringArray(R.array.vod_detail_tabs);
        tabTitleList = new ArrayList<>();
        fragments = new ArrayList<>();
        fragments.add(VodDetailRelatedFragment.newInstance(videoInfo.toString(), videoId));
        tabTitleList.add(tabTitles[0]);
        if (hasBarrage) {
            BarrageFragment frag = BarrageFragment.newInstance(videoId, videoInfo.optString("createUserId"));
            frag.setIsMe(isManager);
            // The barrage fragment receives the keyboard show and hide events from the watcher set
            // up in onCreate.
            setKeyboardListener(frag);
            fragments.add(frag);
            tabTitleList.add(tabTitles[1] + " " + barrageCount);
        }
        if (hasQuestion) {
            VodQuestionFragment frag = VodQuestionFragment.newInstance(videoId);
            frag.setClickListener(new VodQuestionFragment.OnQuestionClickListener() {
                @Override
                public void onClick(JSONObject question) {
                    showQuestionDialog(question, true);
                }
            });
            frag.setAnswerMode(isManager);
            fragments.add(frag);
            // The count suffix is added only when a question list was received; after a failed
            // fetch the title has no number.
            if (questionArray == null) {
                tabTitleList.add(tabTitles[2]);
            } else {
                tabTitleList.add(tabTitles[2] + " " + questionArray.length());
            }
        }
        fragments.add(VodRelatedVideoFragment.newInstance(videoId));
        tabTitleList.add(tabTitles[3]);
        fragments.add(VodArticleFragment.newInstance(videoId));
        tabTitleList.add(tabTitles[4]);
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // Index 1 is the barrage page only when hasBarrage is true, which is why the reply bar is
        // toggled only then: shown on the barrage page, hidden elsewhere.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (hasBarrage) {
                    if (position == 1) {
                        setReplyVisible(true);
                    } else {
                        setReplyVisible(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Writes the player library's global config object rather than this view. It turns the
     * floating window on with an 810 x 540 rectangle at the origin, sets five cached items and
     * hardware acceleration, and sets the render mode and time-shift domain.
     */
    private void configFloatWindow() {
        SuperPlayerGlobalConfig cfg = SuperPlayerGlobalConfig.getInstance();
        cfg.enableFloatWindow = true;
        SuperPlayerGlobalConfig.TXRect rect = new SuperPlayerGlobalConfig.TXRect();
        rect.x = 0;
        rect.y = 0;
        rect.width = 810;
        rect.height = 540;
        cfg.floatViewRect = rect;
        cfg.maxCacheItem = 5;
        cfg.enableHWAcceleration = true;
        cfg.renderMode = 1;
        cfg.playShiftDomain = "liteavapp.timeshift.qcloud.com";
    }

    /**
     * Skipped while either the position or the length is still 0, i.e. before a time callback has
     * reported both. No callback is passed, so the outcome is not handled here.
     */
    private void reportWatchRecord() {
        if (currentTime == 0 || duration == 0) return;
        HashMap<String, Object> dict = UserSession.playRecordParams(playRecordId, currentTime + "", duration + "");
        UserSession.getInstance(this).executeTask(dict, null);
    }

    /**
     * Asks for barrages between barragePosition and barragePosition + barrageInterval, e.g. 0 to
     * 300 on first load with the default interval.
     */
    private void fetchBarrages() {
        HashMap<String, Object> dict = UserSession.barrageListParams(videoId, barragePosition, barragePosition + barrageInterval);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    /**
     * Requests the play sign for the record's fileId, passing the intent's isPublicVideo extra;
     * its result starts playback in onTaskError. Does nothing without a record.
     */
    private void fetchQuestions(String isPublic) {
        if (videoInfo == null) return;
        fileId = videoInfo.optString("fileId");
        HashMap<String, Object> dict = UserSession.playSignParams(fileId, isPublic);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    private void fetchVideoDetail() {
        HashMap<String, Object> dict = UserSession.videoFileParams(videoId);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    /**
     * Sends 2 when barrages are switched on and 1 when off, matching how offSwitch is read from
     * the record.
     */
    private void requestDanmakuSwitch() {
        HashMap<String, Object> dict = UserSession.offSwitchParams(videoId, danmakuOn ? 2 : 1);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    private void fetchQuestionList() {
        HashMap<String, Object> dict = UserSession.questionListParams(videoId);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    /**
     * Sends a question's correct and chosen answers; on success onTaskError posts a question event
     * on the default EventBus.
     */
    private void sendBarrageRequest(String correct, String my) {
        HashMap<String, Object> dict = UserSession.replyQuestionParams(correct, my);
        UserSession.getInstance(this).executeTask(dict, this);
    }

    /**
     * Reruns this activity's onResume handling, which resumes the player only in play state 1 with
     * no question open.
     */
    public void resumePlayback() {
        onResume();
    }

    public void pausePlayback() {
        onPause();
    }

    public void removeBarrageByUser(String pointTime, String userId) {
        if (barrageMap == null) return;
        JSONArray remaining = new JSONArray();
        Iterator<String> keys = barrageMap.keys();
        while (keys.hasNext()) {
            try {
                JSONArray list = new JSONArray(barrageMap.optJSONArray(keys.next()).toString());
                boolean found = false;
                for (int i = 0; i < list.length(); i++) {
                    if (userId.equals(list.optJSONObject(i).optString("id"))) {
                        found = true;
                    }
                }
                if (found) {
                    for (int i = 0; i < list.length(); i++) {
                        if (!userId.equals(list.optJSONObject(i).optString("id"))) {
                            remaining.put(list.optJSONObject(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            barrageMap.put(pointTime, remaining);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the bookmark state from hasCollectVideo (1 means saved) and rebinds the click listener
     * on each call. A click flips the value between 1 and 2 and redraws before the collect request
     * is sent, so the button changes immediately. Any value other than 1 counts as unsaved and
     * becomes 1.
     */
    public void updateBookmarkButton() {
        Drawable drawable;
        String text;
        if (videoInfo.optInt("hasCollectVideo") == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_vod_bookmark_on);
            text = getString(R.string.vod_saved);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_vod_bookmark_off);
            text = getString(R.string.vod_save);
        }
        bookmarkView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        bookmarkView.setText(text);
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    videoInfo.put("hasCollectVideo", videoInfo.optInt("hasCollectVideo") == 1 ? 2 : 1);
                    updateBookmarkButton();
                    UserSession.getInstance(SuperPlayerActivity.this).executeTask(UserSession.collectParams(videoId), SuperPlayerActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same immediate-redraw pattern for likes. A click on a liked video (hasLikeVideo 1) sets 2
     * and lowers the count, never below 0; otherwise it sets 1 and raises the count. For example,
     * liked with 5 becomes not liked with 4, and not liked with 0 becomes liked with 1.
     */
    public void updateLikeButton() {
        Drawable drawable;
        if (videoInfo.optInt("hasLikeVideo") == 1) {
            drawable = getResources().getDrawable(R.drawable.icon_vod_like_on);
        } else {
            drawable = getResources().getDrawable(R.drawable.icon_vod_like_off);
        }
        likeView.setText("" + videoInfo.optInt("likeVideoCount", 0));
        likeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int likeCount = videoInfo.optInt("likeVideoCount");
                    int hasLike = videoInfo.optInt("hasLikeVideo");
                    if (hasLike == 1) {
                        if (likeCount > 0) likeCount--;
                    } else {
                        likeCount++;
                    }
                    videoInfo.put("hasLikeVideo", videoInfo.optInt("hasLikeVideo") == 1 ? 2 : 1);
                    videoInfo.put("likeVideoCount", likeCount);
                    updateLikeButton();
                    UserSession.getInstance(SuperPlayerActivity.this).executeTask(UserSession.likeParams(videoId), SuperPlayerActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the list onCurrentTime scans for question times.
     */
    public void setQuestionArray(JSONArray array) {
        questionArray = array;
    }

    /**
     * Uses GONE rather than INVISIBLE, so the bar's space collapses when it is hidden.
     */
    public void setReplyVisible(boolean visible) {
        replyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    /**
     * Opens the reply dialog unless a question is showing. The player is paused unless it is
     * already in play state 2 or 4, and inputDismissed remembers whether it was in state 2 so
     * closing resumes only when it was not. Sending is refused with a tip before playback has
     * started or in state 4. Otherwise the text is posted at currentTime, the draft is cleared,
     * and playback resumes when appropriate.
     */
    public void showInputDialog() {
        if (questionShowing) return;
        inputDismissed = playerView.getPlayState() == 2;
        if (playerView.getPlayState() != 2 && playerView.getPlayState() != 4) {
            playerView.onPause();
        }
        inputDialog = new ReplyDialog(this);
        inputDialog.setText(inputHint);
        // Keeps the dialog's latest text in inputHint; the dismiss listener copies it into the
        // reply bar and the player's barrage field, so the draft survives closing the dialog.
        inputDialog.setListener(new ReplyDialog.ReplyListener() {
            @Override
            public void onSend(String text) {
                inputHint = text;
            }
        });
        inputDialog.setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(inputDialog.getText())) return;
                if (!playStarted || playerView.getPlayState() == 4) {
                    showSimpleMessage(getString(R.string.vod_tips2));
                } else {
                    String name = " " + getString(R.string.vod_my) + "：";
                    barrageText = name + inputDialog.getText();
                    postReply(inputDialog.getText(), currentTime + "");
                    inputHint = "";
                    inputDialog.dismiss();
                    if (!inputDismissed) {
                        playerView.onResume();
                    }
                }
            }
        });
        // Resumes only when the dialog did not open over state 2 and the player is not in state 4;
        // only in that case is the draft copied back.
        inputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!inputDismissed && playerView.getPlayState() != 4) {
                    playerView.onResume();
                    replyEdit.setText(inputHint);
                    if (barrageEdit != null) {
                        barrageEdit.setText(inputHint);
                    }
                }
            }
        });
        inputDialog.show();
    }

    /**
     * Handles back key down events only. In play mode 2 the player is asked for mode 1 and false
     * is returned; otherwise the activity finishes and the event is consumed. All other keys use
     * the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (playerView.getPlayMode() == 2) {
                playerView.requestPlayMode(1);
                return false;
            }
            finish();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles both Error data and JSON data for the given task type, and removes the loading
     * dialog in either case.
     */
    @Override
    public void onTaskError(ApiTask.TaskType type, Object data) {
        super.onTaskError(type, data);
        removeDialog(DIALOG_LOADING_CANCELABLE);
        if (data instanceof Error) {
            // A failed barrage window is retried at once while barrageRetries is under 3; after
            // that the failure is dropped without a message.
            if (type == ApiTask.TaskType.TaskType_Video_Barrage_list) {
                if (barrageRetries < 3) {
                    fetchBarrages();
                    barrageRetries++;
                }
                return;
            }
            // A failed question list does not stop startup: the same next steps as after a success
            // run, only without a question count in the tab title.
            if (type == ApiTask.TaskType.TaskType_Video_Question_List) {
                if (hasBarrage) {
                    fetchBarrages();
                }
                setupTabs();
                String isPublic = getIntent().getStringExtra("isPublicVideo");
                fetchQuestions(isPublic);
                return;
            }
            // Without the record or the play sign nothing can play, so these errors show a message
            // whose confirm button closes the activity; other errors only show a message.
            if (type == ApiTask.TaskType.TaskType_Video_GetPlaySign || type == ApiTask.TaskType.TaskType_Video_GetVideoFile) {
                showMessage(((Error) data).getMessage(), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        finish();
                    }
                }, null);
            } else {
                showSimpleMessage(((Error) data).getMessage());
            }
            return;
        }
        JSONObject json = null;
        if (data instanceof JSONObject) {
            json = (JSONObject) data;
        }
        switch (type) {
            // The file record replaces the intent record and sets every flag used later. The
            // startup chain then forks: with questions, setupTabs waits for the question list;
            // without them, it runs now, followed by the first barrage fetch and the play sign
            // request.
            case TaskType_Video_GetVideoFile:
                videoInfo = json;
                barrageInterval = videoInfo.optInt("barrageIntervalTime", 300);
                barrageCount = videoInfo.optInt("barrageCount");
                hasBarrage = videoInfo.optInt("hasBarrage") == 1;
                hasQuestion = videoInfo.optInt("hasQuestion") == 1;
                danmakuOn = videoInfo.optInt("offSwitch") == 2;
                isManager = videoInfo.optInt("video_management") == 1;
                fileId = videoInfo.optString("fileId");
                titleView.setText(videoInfo.optString("fileName"));
                if ("1".equals(videoInfo.optString("isPublicVideo"))) {
                    Drawable drawable = getDrawable(R.drawable.icon_vod_title);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                } else {
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                if (hasQuestion) {
                    fetchQuestionList();
                } else {
                    setupTabs();
                    if (hasBarrage) {
                        fetchBarrages();
                    }
                    String isPublic = getIntent().getStringExtra("isPublicVideo");
                    fetchQuestions(isPublic);
                }
                break;
            case TaskType_Video_Barrage_list:
                barrageRetries = 0;
                barrageMap = json;
                // The next trigger point is five before the end of this window, so windows
                // overlap: with interval 300 the first load covers 0 to 300 and the next fetch
                // starts at 295 for 295 to 595. The point is capped at a known duration, e.g. 200
                // for a video of length 200.
                barragePosition = barragePosition + barrageInterval - 5;
                if (duration != 0 && barragePosition > duration) {
                    barragePosition = (int) duration;
                }
                Iterator<String> it = json.keys();
                // The ImageView is never attached to a layout; it only serves as the load target
                // for the avatar preloading below.
                ImageView ivEx = new ImageView(this);
                // Preload the barrage avatars
                while (it.hasNext()) {
                    try {
                        JSONArray arr = new JSONArray(json.optJSONArray(it.next()).toString());
                        for (int j = 0; j < arr.length(); j++) {
                            JSONObject barObj = arr.optJSONObject(j);
                            ImageLoaderHelper.displayDefault(barObj.optString("image"), ivEx);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                break;
            case TaskType_Video_Question_List:
                // The "list" array becomes the trigger list; the remaining steps match the branch
                // for videos without questions.
                questionArray = json.optJSONArray("list");
                setupTabs();
                if (videoInfo.optInt("hasBarrage") == 1) {
                    fetchBarrages();
                }
                String isPublic = getIntent().getStringExtra("isPublicVideo");
                fetchQuestions(isPublic);
                break;
            // The server's copy of the new barrage goes into barrageMap under its pointTime, so it
            // plays on later passes. The user's own text is drawn at once only when barrages are
            // switched on. The tab count rises and a barrage event is posted on the default
            // EventBus.
            case TaskType_Video_SendBarrage:
                if (danmakuOn) {
                    playerView.sendBarrage(barrageText, ImageLoader.getInstance().loadImageSync(getUserHeadImg()), true);
                }
                updateBarrageCount(true);
                addBarrage(json);
                EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Barrage));
                break;
            case TaskType_Video_ReplyQuestion:
                EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Question));
                break;
            // The "data" string is the play sign used as pSign, so playback starts here at the end
            // of the startup chain. A status request with an empty argument follows.
            case TaskType_Video_GetPlaySign:
                if (json != null) {
                    playVideo(json.optString("data"));
                    if (json.optJSONObject("ret") != null) {
                        playRecordId = json.optJSONObject("ret").optString("play_record_id");
                    }
                    EventBus.getDefault().post(new EventMessage(EventType.Event_Video_Status, getClass()));
                    UserSession.getInstance(this).executeTask(UserSession.statusParams(""), this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends a barrage to barrageMap under its pointTime, creating the map or the key's array as
     * needed. For example, pointTime 42 with an existing "42" array just appends; otherwise a
     * one-item array is stored.
     */
    public void addBarrage(JSONObject barrage) {
        if (barrageMap == null) {
            barrageMap = new JSONObject();
            JSONArray arr = new JSONArray();
            arr.put(barrage);
            try {
                barrageMap.put(barrage.optString("pointTime"), arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONArray arr = barrageMap.optJSONArray(barrage.optString("pointTime"));
            if (arr != null) {
                arr.put(barrage);
            } else {
                JSONArray newArr = new JSONArray();
                newArr.put(barrage);
                try {
                    barrageMap.put(barrage.optString("pointTime"), newArr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void closeFloatWindow() {
        playerView.closeWindows();
    }

    /**
     * Keeps the barrage tab's count in step and never lets it go below 0. It returns early without
     * a barrage tab, which guarantees tab 1 is the barrage tab.
     */
    public void updateBarrageCount(boolean add) {
        if (!hasBarrage) return;
        if (add) {
            barrageCount++;
        } else {
            if (barrageCount > 0) {
                barrageCount--;
            } else {
                barrageCount = 0;
            }
        }
        tabLayout.getTabAt(1).setText(tabTitles[1] + " " + barrageCount);
        // Switch pages back and forth so the tab title is redrawn
        int current = viewPager.getCurrentItem();
        if (current == 0) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(current - 1);
        }
        viewPager.setCurrentItem(current);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public void onClickCloseBtn() {
        finish();
    }

    /**
     * The player is reset before finishing so the floating playback stops with the activity.
     */
    @Override
    public void onClickFloatCloseBtn() {
        playerView.resetPlayer();
        finish();
    }

    @Override
    public void onClickSmallReturnBtn() {
        handleBackPress();
    }

    /**
     * Reads the intent record before initView, since initView needs isBackOpenWindows and the
     * title. It then requests the file record that starts the chain in onTaskError.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float screenBrightness = getWindow().getAttributes().screenBrightness;
        getWindow().setSoftInputMode(35);
        setContentView(R.layout.activity_super_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Closing the keyboard also closes the reply dialog; both events are forwarded to the
        // listener registered by setupTabs, when there is one.
        new KeyboardHeightWatcher(findViewById(R.id.content_layout)).addListener(new KeyboardHeightWatcher.OnKeyboardChangeListener() {
            @Override
            public void onHidden() {
                if (inputDialog != null && inputDialog.isShowing()) {
                    inputDialog.dismiss();
                }
                if (keyboardListener != null) {
                    keyboardListener.onHidden();
                }
            }

            @Override
            public void onShown(int height) {
                if (keyboardListener != null) {
                    keyboardListener.onShown(height);
                }
            }
        });
        try {
            // A missing "data" extra becomes an empty string, which JSONObject rejects. The catch
            // then leaves videoInfo null and skips the isBackOpenWindows read, so that flag stays
            // false instead of the default true, and fileId and videoId stay unset.
            videoInfo = new JSONObject(getIntent().getStringExtra("data") == null ? "" : getIntent().getStringExtra("data"));
            isBackOpenWindows = getIntent().getBooleanExtra("isBackOpenWindows", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (UserSession.getInstance(appContext).getLoginType() == 3) {
            JSONObject loginInfo = UserSession.getInstance(appContext).getLoginInfo();
            if (loginInfo != null) userInfo = loginInfo.optJSONObject("user");
        } else {
            userInfo = UserSession.getInstance(this).getUserInfo();
        }
        if (videoInfo != null) {
            fileId = videoInfo.optString("fileId");
            videoId = videoInfo.optString("id");
        }
        trackEvent("", "", "video_view_id", fileId);
        initView();
        // The brightness captured before setContentView is written back by a zero-delay post,
        // which runs after onCreate returns, so whatever is set during the rest of setup is
        // replaced by the starting value.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.screenBrightness = screenBrightness;
                getWindow().setAttributes(params);
            }
        }, 0);
        fetchVideoDetail();
    }

    /**
     * Called by the player with the position and length. It stores both on every call but acts
     * only after playback has started, in play state 1, outside the post-question delay and once
     * per time value. It then plays barrages stored under this exact time, fetches the next window
     * at barragePosition, and opens every question whose playTime equals the time.
     */
    @Override
    public void onCurrentTime(long time, long total) {
        currentTime = time;
        duration = total;
        if (!playStarted) return;
        if (playerView.getPlayState() != 1) return;
        // Each callback during the delay posts another clear, so the flag drops about a second
        // after the first delayed callback, and the skipped times are not revisited.
        if (barrageDelayed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    barrageDelayed = false;
                }
            }, 1000);
            return;
        }
        if (lastTime == time) return;
        lastTime = time;
        if (hasBarrage) {
            if (barrageMap != null && danmakuOn) {
                final JSONArray bars = barrageMap.optJSONArray(time + "");
                if (bars != null && bars.length() > 0) {
                    for (int k = 0; k < bars.length(); k++) {
                        final JSONObject bar = bars.optJSONObject(k);
                        String name;
                        boolean isSelf;
                        // Barrages whose userId matches the logged-in user are labelled with the
                        // vod_my string and marked as the user's own; others use their userName.
                        if (UserSession.getInstance(appContext).getLoginUserId() == bar.optInt("userId")) {
                            name = getString(R.string.vod_my);
                            isSelf = true;
                        } else {
                            name = bar.optString("userName");
                            isSelf = false;
                        }
                        // At time 0 drawing is postponed by 1000 ms; final copies keep each
                        // barrage's own name and flag for the posted task.
                        if (lastTime == 0) {
                            final String finalName = name;
                            final boolean finalIsSelf = isSelf;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playerView.sendBarrage(" " + finalName + "：" + bar.optString("context"), ImageLoader.getInstance().loadImageSync(bar.optString("image")), finalIsSelf);
                                }
                            }, 1000);
                        } else {
                            playerView.sendBarrage(" " + name + "：" + bar.optString("context"), ImageLoader.getInstance().loadImageSync(bar.optString("image")), isSelf);
                        }
                    }
                }
            }
            // Uses exact equality: a window fetch fires only when a callback reports exactly
            // barragePosition, e.g. 295. A jump past it skips the fetch, while seeks fetch again
            // through onSeekTo.
            if (currentTime == barragePosition) {
                fetchBarrages();
            }
        }
        if (hasQuestion && questionArray != null) {
            for (int m = 0; m < questionArray.length(); m++) {
                if (time == questionArray.optJSONObject(m).optLong("playTime")) {
                    showQuestionDialog(questionArray.optJSONObject(m), false);
                }
            }
        }
    }

    /**
     * Stores the choice, shows or hides the player's barrage layer and sends the new setting to
     * the server.
     */
    @Override
    public void onDanmuToggle(boolean on) {
        danmakuOn = on;
        playerView.setmDanmuViewShow(on);
        requestDanmakuSwitch();
    }

    /**
     * Reports the watch position unless onPlayEnd already ran; the player is released, and also
     * reset unless it is in play mode 3.
     */
    @Override
    protected void onDestroy() {
        if (!playEnded) {
            reportWatchRecord();
        }
        playerView.release();
        if (playerView.getPlayMode() != 3) {
            playerView.resetPlayer();
        }
        super.onDestroy();
    }

    /**
     * Pauses the player unless it is in play mode 3, which is not paused here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SuperPlayerActivity", "onPause state :" + playerView.getPlayState());
        if (playerView.getPlayMode() != 3) {
            playerView.onPause();
        }
    }

    /**
     * Restarts the barrage windows at 0 so a replay gets barrages from the beginning, and sends
     * the watch record once.
     */
    @Override
    public void onPlayEnd() {
        barragePosition = 0;
        fetchBarrages();
        if (!playEnded) {
            reportWatchRecord();
        }
        playEnded = true;
    }

    /**
     * Seeks 15 back, clamped at 0, e.g. 10 goes to 0 and 40 goes to 25; only in play states 1 and
     * 2.
     */
    @Override
    public void onProgressBack() {
        if (playerView.getPlayState() == 1 || playerView.getPlayState() == 2) {
            playerView.onSeekTo(currentTime - 15 > 0 ? currentTime - 15 : 0);
        }
    }

    /**
     * Seeks 15 forward, clamped at duration, e.g. 95 with duration 100 goes to 100; only in play
     * states 1 and 2.
     */
    @Override
    public void onProgressGo() {
        if (playerView.getPlayState() == 1 || playerView.getPlayState() == 2) {
            playerView.onSeekTo(currentTime + 15 < duration ? currentTime + 15 : duration);
        }
    }

    /**
     * In play state 1 the player resumes unless a question is open, and mode 3 is switched back to
     * mode 1. In mode 2 the navigation and status bars are hidden again with sticky immersive
     * flags.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playerView.getPlayState() == 1) {
            if (!questionShowing) {
                playerView.onResume();
            }
            if (playerView.getPlayMode() == 3) {
                playerView.requestPlayMode(1);
            }
        }
        if (playerView.getPlayMode() == 2) {
            View decor = getWindow().getDecorView();
            if (decor == null) return;
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Realigns the barrage window with the new position, e.g. a seek to 600 fetches 600 to 900
     * with the default interval.
     */
    @Override
    public void onSeekTo(int position) {
        barragePosition = position;
        fetchBarrages();
    }

    /**
     * Ignores the passed text and field; this send path always goes through the reply dialog.
     */
    @Override
    public void onSendBarrage(String text, EditText editText) {
        showInputDialog();
    }

    /**
     * Styles the barrage bar the player provides, loads the user's avatar into it and seeds its
     * field with the current draft. barrageEdit keeps a reference so the other send paths can
     * clear or refill it. Its send button works like the reply bar's: it posts non-empty text at
     * currentTime and clears both fields, or opens the reply dialog when empty.
     */
    @Override
    public void onSendBarrageView(View view) {
        view.setBackground(ShapeDrawables.createStrokedDrawable(this, 50, Color.WHITE, Color.parseColor("#6f90a2"), 2));
        ImageView headImg = (ImageView) view.findViewById(R.id.barrage_user_head_img);
        ImageLoaderHelper.displayByType(getUserHeadImg(), headImg, 3);
        barrageEdit = (EditText) view.findViewById(R.id.barrage_send_edit);
        barrageEdit.setText(inputHint);
        barrageSendView = (TextView) view.findViewById(R.id.barrage_send_tv);
        barrageSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(barrageEdit.getText().toString())) {
                    showInputDialog();
                } else {
                    String name = " " + getString(R.string.vod_my) + "：";
                    barrageText = name + barrageEdit.getText().toString();
                    postReply(barrageEdit.getText().toString(), currentTime + "");
                    replyEdit.setText("");
                    barrageEdit.setText("");
                    inputHint = "";
                }
            }
        });
    }

    /**
     * Requires permission to draw overlays. Without it the activity just finishes; with it
     * MainActivity is started in a new task with isClose set.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onStartFloatWindowPlay() {
        if (!Settings.canDrawOverlays(this)) {
            finish();
        } else {
            Intent next = new Intent(this, MainActivity.class);
            next.putExtra("isClose", true);
            next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(next);
        }
    }

    /**
     * Keeps the barrage switch in step with danmakuOn and hides the reply bar when pager index 1
     * is showing. An open question dialog is closed with the same effect as skipping it, since its
     * layout was chosen for the previous play mode.
     */
    @Override
    public void onStartFullScreenPlay() {
        playerView.setDanmakuSwitchCheck(danmakuOn);
        playerView.setDanmakuSwitchShow(hasBarrage);
        if (viewPager.getCurrentItem() == 1) {
            setReplyVisible(false);
        }
        if (questionShowing) {
            questionDialog.dismiss();
            playerView.onResume();
            barrageDelayed = true;
            questionShowing = false;
        }
    }

    /**
     * Allows onCurrentTime processing and sending from the reply dialog.
     */
    @Override
    public void onStartPlay() {
        playStarted = true;
    }

    /**
     * Reverse of onStartFullScreenPlay: the reply bar returns on index 1, and an open question is
     * closed the same way.
     */
    @Override
    public void onStopFullScreenPlay() {
        playerView.setDanmakuSwitchCheck(danmakuOn);
        playerView.setDanmakuSwitchShow(hasBarrage);
        if (viewPager.getCurrentItem() == 1) {
            setReplyVisible(true);
        }
        if (questionShowing) {
            questionDialog.dismiss();
            playerView.onResume();
            barrageDelayed = true;
            questionShowing = false;
        }
    }

    /**
     * Receives keyboard events from the watcher in onCreate; setupTabs registers the barrage
     * fragment as the listener.
     */
    public interface KeyboardListener {
        void onHidden();

        void onShown(int height);
    }

    /**
     * Serves the pages and titles that setupTabs collected; both lists must be filled before the
     * adapter is set, because counts and titles are read straight from them.
     */
    public class PageAdapter extends FragmentPagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitleList.get(position);
        }
    }
}
