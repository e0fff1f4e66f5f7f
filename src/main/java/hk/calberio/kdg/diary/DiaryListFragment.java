/*
 * Shows a user's diary as a scrolling list of day rows, with a profile header, a sticky date bar
 * and a footer, and lets the user change the header background or avatar and pick a daily mood.
 * Requests go out through TaskParams.executeTask with this fragment as the callback, and replies
 * are handled in onTaskResult. That method switches on the task type to update rows, chain a
 * follow-up request or post EventBus messages. A picture change runs camera or album, then
 * onActivityResult, then a square crop, then uploadBitmap, then onTaskResult. There the
 * isBackgroundPick flag decides whether the uploaded file becomes the diary background or the
 * avatar. Events from elsewhere arrive in onEventMainThread and either repaint the header or
 * reload or patch rows.
 */
package hk.calberio.kdg.diary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.prirario.AndroidUtils;
import com.prirario.widget.ViewHolder;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.FunctionFragment;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.bean.DiaryRule;
import hk.calberio.kdg.config.DiaryCellFactory;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.message.AddNewActivity;
import hk.calberio.kdg.photoalbum.FileUtils;
import hk.calberio.kdg.photoalbum.ImageUtils;
import hk.calberio.kdg.photoalbum.PhotoAlbumActivity;
import hk.calberio.kdg.takepictures.Camera;
import hk.calberio.kdg.tips.TipsDetailPopUpActivity;
import hk.calberio.kdg.widget.MoodDialog;
import hk.calberio.kdg.widget.PictureDialog;
import hk.calberio.kdg.widget.dialog.AwardDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.FileHelper;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.FullScreenDialog;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryListFragment
        extends BaseFragment2 {
    /**
     * Created once in onCreate over the rules list. Changes to rules are followed by
     * notifyDataSetChanged on it so the list redraws.
     */
    BaseAdapter adapter;
    /**
     * Inflated in onCreate and handed to the list as its finish layout. refreshProfileHeader
     * writes the avatar and birthday into it.
     */
    View footView;
    /**
     * Profile header added as the list's first header at 250dp tall. It holds the background
     * image, avatar, role, level, name and class that refreshProfileHeader fills.
     */
    View headerView;
    /**
     * Built lazily on first use by showPictureDialog and reused afterwards, so its listener is
     * attached only once.
     */
    private PictureDialog pictureDialog;
    FullListView listView;
    /**
     * Month names from R.array.months, indexed by month number minus one when a row draws a month
     * separator.
     */
    String[] months;
    /**
     * Written just before the camera is launched with request 1001 and read back in
     * onActivityResult to rebuild the File to crop.
     */
    String cameraFilePath;
    private String photoPath;                              //要裁剪的图片的地址
    /**
     * Optional header prompting to pair a parent. It is null until toggleRelateHeader first shows
     * it.
     */
    View relateView;

    /**
     * Read when request 10017 returns, to decode the cropped image from this URI.
     */
    Uri cropUri;

    /**
     * Set by the header click handlers when a picture change starts. onTaskResult reads it when
     * the upload reply returns: true updates the diary background, false updates the avatar.
     */
    boolean isBackgroundPick;
    /**
     * Carries the uploaded file's "src" from the upload reply to the DiaryUpdateBg reply, where it
     * is stored as the matching student's diary_bg.
     */
    String bgImageSrc;

    /**
     * Backing rows for the adapter, one DiaryRule per day. Diary events set it to null to force a
     * full reload. getCount, onLoadMore, the scroll handler and hasFullMonth each treat null as no
     * rows.
     */
    ArrayList<DiaryRule> rules = new ArrayList<>();
    /**
     * Sticky bar above the list showing the first visible row's date and the user's name and role.
     * It is shown on scroll up and hidden on scroll down.
     */
    View topTimeView;


    /**
     * Mood id picked in the dialog. It is kept here until the DiaryMoodAdd reply writes it into
     * the first row.
     */
    String moodId;

    /**
     * Opens the picture source picker. The first item launches the in-app camera writing to a
     * fresh file, the second opens the album picker, and the third closes the dialog. Both
     * launches go through this fragment's startActivityForResult, so results come back to
     * onActivityResult with codes 1001 and 10016.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureDialog(activity);
            pictureDialog.setListener(new PictureDialog.PictureDialogListener() {
                @Override
                public void onItemSelected(int index) {
                    // Resetting first sets maxSelection back to 9. The next line must run after it
                    // to limit the album to a single photo.
                    resetPhotoSelection();
                    ImageUtils.maxSelection = 1;
                    switch (index) {
                        case R.id.dialog_item1:
                            // The path is kept in a field because the camera branch of
                            // onActivityResult rebuilds the File from cameraFilePath, not from the
                            // result intent.
                            File cameraFile = FileHelper.createCameraImageFile(activity);
                            cameraFilePath = cameraFile.getAbsolutePath();
                            System.out.println("====>1" + cameraFilePath);

                            Intent cameraIntent = new Intent(activity, Camera.class);

                            cameraIntent.putExtra("EXTRA_AUTO_ADJUST_DIRECTION", true);
                            cameraIntent.putExtra("extra_output_file", cameraFilePath);
                            startActivityForResult(cameraIntent,
                                    1001);


                            break;
                        case R.id.dialog_item2:
                            Intent albumIntent = new Intent(activity, PhotoAlbumActivity.class);
                            startActivityForResult(albumIntent,
                                    10016);
                            break;
                        case R.id.dialog_item3:
                            pictureDialog.dismiss();
                            break;
                    }
                }
            });
        }
        pictureDialog.show();

    }


    /**
     * Clears the static photo-picker state in ImageUtils and the app-level flags so a new pick
     * starts empty. Each list is cleared and then replaced by a fresh one only when it had
     * entries, so an already empty list keeps its instance.
     */
    private void resetPhotoSelection() {
        if (ImageUtils.selectedPaths.size() != 0) {
            ImageUtils.selectedPaths.clear();
            ImageUtils.selectedPaths = new ArrayList<>();
        }
        if (ImageUtils.bitmaps.size() != 0) {
            ImageUtils.bitmaps.clear();
            ImageUtils.bitmaps = new ArrayList<>();
        }
        if (ImageUtils.encodedThumbs.size() != 0) {
            ImageUtils.encodedThumbs.clear();
            ImageUtils.encodedThumbs = new ArrayList<>();
        }
        ((CalberioApp) activity.getApplication()).pendingRestart = false;
        ((CalberioApp) activity.getApplication()).badgeCount = 0;
        ImageUtils.lastRotation = 0;
        ImageUtils.maxSelection = 9;
        FileUtils.clearCache();
    }

    /**
     * Compresses the bitmap as JPEG at quality 100 and Base64-encodes it with default flags. It
     * then URL-encodes the text and uploads it under a name made of the current millisecond count
     * plus ".jpg". The loading dialog opened here stays up until a later reply in onTaskResult
     * closes it. If building or sending the request throws, the dialog is removed here instead.
     */
    private void uploadBitmap(Bitmap bm) {
        //调用上面的ByteArrayOutputStream流
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, output);
        byte[] result = output.toByteArray();
        try {
            ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
            TaskParams.getInstance(activity).executeTask(TaskParams.buildUploadFileParams(AndroidUtils.urlEncode(Base64.encodeToString(result, 0)), new Date().getTime() + ".jpg"), this);

        } catch (Exception ex) {
            activity.removeDialog(BaseActivity.DIALOG_LOADING);
        }

    }

    /**
     * Fetches the first page: a null first argument means no cursor, unlike onLoadMore, which
     * passes the last row's date. startRefresh is called before the request. The DiaryList branch
     * of onTaskResult replaces the rows when the list reports STATE_REFRESHING, and appends them
     * otherwise.
     */
    public void loadDiaryList() {
        listView.startRefresh();
        TaskParams.getInstance(activity).executeTask(TaskParams.buildDiaryListParams(null, TaskParams.getInstance(activity).getUserId() + ""), this);

    }

    /**
     * Shows or hides the parent-pairing header. Any existing header view is removed first, so
     * repeated calls with VISIBLE do not stack two headers, and GONE only removes. The pair button
     * opens BlankActivity in pair-parent mode, and the cross button calls this method with GONE.
     */
    public void toggleRelateHeader(int visible) {
        if (relateView != null) {
            listView.removeHeader(relateView);
        }
        if (visible == View.VISIBLE) {
            relateView = View.inflate(activity, R.layout.cell_diary_relate, null);
            // Fixed 265dp height. AbsListView.LayoutParams is used because the view lives inside a
            // list header.
            relateView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(activity, 265)));

            listView.addHeader(relateView);
            relateView.findViewById(R.id.btn_relate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, BlankActivity.class);
                    intent.putExtra("type", BlankActivity.TYPE_PAIR_PARENT);
                    startActivity(intent);
                }
            });
            relateView.findViewById(R.id.btn_cross).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRelateHeader(View.GONE);

                }
            });
        }
    }

    /**
     * 裁剪图片
     */
    public void startCrop(Uri uri) {
        // Launches the cropper with guidelines on and a 1:1 aspect ratio. It is started from the
        // host activity, so its result carries CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and
        // first reaches the activity, not this fragment.
        CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .start(activity);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType task, Object result) {
        super.onTaskResult(task, result);
        // A reply can arrive after the fragment has lost its activity. Without one, nothing below
        // can show dialogs or reach TaskParams, so it stops here.
        if (activity == null) {
            return;
        }
        // Any task can fail with an Error object. The loading dialog is closed, the message shown
        // and the list's refresh or load-more state reset, and no branch below runs.
        if (result instanceof Error) {

            ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
            showMessage(((Error) result).getMessage());
            listView.resetState();
            return;
        }

        switch (task) {
            // The upload reply chains a second request and leaves the loading dialog open until
            // that request's own reply arrives.
            case TaskType_Uploadfile:

                if (result instanceof JSONObject) {

                    if (isBackgroundPick) {

                        String userId = null;
                        userId = TaskParams.getInstance(this.activity).getUserId() + "";

                        // src is kept for the local cache update, while the server-side update is
                        // sent with the file's "name".
                        bgImageSrc = ((JSONObject) result).optString("src");
                        System.out.println("bgView===" + bgImageSrc);


                        TaskParams.getInstance(this.activity).executeTask(TaskParams.buildDiaryUpdateBgParams(userId, ((JSONObject) result).optString("name")), this);
                    } else {
                        // For the avatar, the user id is passed only for user type 3. Any other
                        // type sends null.
                        String userId = null;
                        if (TaskParams.getInstance(this.activity).getUserType() == 3) {
                            userId = TaskParams.getInstance(this.activity).getUserId() + "";
                        }
                        TaskParams.getInstance(this.activity).executeTask(TaskParams.userModifyParams(userId, null, null, 0, null, null, null, null, null, ((JSONObject) result).optString("name")), this);
                    }


                }
                // Branches that return skip the final listView.resetState. Only the DiaryList,
                // DiaryWeekScore and unmatched task types reach it.
                return;
            // Background saved on the server. Each cached student entry whose userid matches the
            // current user, ignoring case, gets diary_bg set to the uploaded src. The info is then
            // saved and Event_Update_Avater posted, which this fragment handles by calling
            // refreshProfileHeader.
            case TaskType_DiaryUpdateBg:

                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                String userId = TaskParams.getInstance(this.activity).getUserId();

                JSONObject jsonObject = TaskParams.getInstance(this.activity).getInfo();
                JSONArray students = jsonObject.optJSONArray("students");
                // No students array leaves the info unchanged, but it is still saved and the event
                // still posted.
                if (students != null && students.length() > 0) {
                    for (int i = 0; i < students.length(); i++) {
                        JSONObject student = students.optJSONObject(i);
                        try {
                            if (student.optString("userid").equalsIgnoreCase(userId)) {
                                student.put("diary_bg", bgImageSrc);
                            }
                        } catch (Exception ex) {

                        }

                    }
                }
                TaskParams.getInstance(this.activity).saveUserInfo(jsonObject);
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));


                return;
            case TaskType_UserModify:
                ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
                // The same event repaints this header and reaches any other EventBus subscriber.
                EventBus.getDefault().post(new EventMessage(EventType.Event_Update_Avater));
                return;
            case TaskType_DiaryList:
                ((BaseActivity) activity).removeDialog(BaseActivity.DIALOG_LOADING);
                if (result instanceof ArrayList) {
                    ArrayList<DiaryRule> items = (ArrayList<DiaryRule>) result;
                    // STATE_REFRESHING, or a list reset to null, makes this result replace the rows
                    // and re-enables load-more. Any other state appends it as the next page, and
                    // an empty page turns load-more off, so the list stops asking once the server
                    // has nothing older.
                    if (rules == null || listView.getCurrentState() == FullListView.STATE_REFRESHING) {
                        rules = items;
                        listView.setRemoreable(true);
                    } else {
                        if (items == null || items.size() == 0) {
                            listView.setRemoreable(false);
                        } else {

                            rules.addAll(items);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case TaskType_DiaryMoodAdd:
                // Only the first row can pick a mood, so the reply writes the kept moodId into
                // that row's day info in memory instead of reloading. The redraw then shows the
                // new mood.
                JSONObject newInfo = rules.get(0).getDayInfo();
                try {
                    newInfo.put("moodid", moodId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                adapter.notifyDataSetChanged();
                return;
            // Weekly score reply. Each entry in its "dates" array replaces the cell data of the
            // row with the same date. Every row is compared against every entry, so 30 rows and 7
            // dates make 210 comparisons. If any row changed, the finish dialog shows full screen
            // and is cancelled 2000 ms later.
            case TaskType_DiaryWeekScore:
                activity.removeDialog(BaseActivity.DIALOG_LOADING);
                if (result instanceof JSONObject) {
                    boolean hasChange = false;
                    JSONObject js = (JSONObject) result;
                    for (DiaryRule rule : rules) {
                        for (int i = 0; i < js.optJSONArray("dates").length(); i++) {
                            JSONObject dateEntry = js.optJSONArray("dates").optJSONObject(i);
                            if (rule.getDayInfo().optString("date").equalsIgnoreCase(dateEntry.optString("date"))) {
                                rule.updateCellData(dateEntry);
                                hasChange = true;
                            }
                        }
                    }
                    if (hasChange) {
                        adapter.notifyDataSetChanged();
                        final FullScreenDialog finishDialog = new FullScreenDialog(activity, R.layout.dialog_diary_finish);
                        finishDialog.showFullScreen();
                        // new Handler() binds to the looper of the thread running this callback,
                        // and the cancel runs there.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                finishDialog.cancel();

                            }
                        }, 2 * 1000);              //2 seconds

                    }
                }
                break;
            default:

        }
        listView.resetState();
    }

    /**
     * 返回结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled picks and crops do nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                if (resultCode == 123) {
                    return;
                } else {
                    final File cameraFile = new File(cameraFilePath);
                    // From API 24, the cropper gets a content URI from the app's FileProvider
                    // under the authority hk.calberio.kdg.fileprovider. Earlier versions get a
                    // file URI. Both point at the same file, and the other branches below follow
                    // the same split.
                    if (Build.VERSION.SDK_INT >= 24) {
                        startCrop(FileProvider.getUriForFile(activity, "hk.calberio.kdg" + ".fileprovider", cameraFile));
                    } else {
                        startCrop(Uri.fromFile(cameraFile));

                    }
                }
            } else if (requestCode == 10015) {
                final File photoFile = new File(photoPath);
                if (Build.VERSION.SDK_INT >= 24) {
                    startCrop(FileProvider.getUriForFile(activity, "hk.calberio.kdg" + ".fileprovider", photoFile));
                } else {
                    startCrop(Uri.fromFile(photoFile));
                }
            } else if (requestCode == 10016) {

                // The album picker leaves its choice in the static ImageUtils.selectedPaths, and
                // with maxSelection 1 the first path is the pick. Any exception, such as from an
                // empty list, is swallowed and nothing is cropped.
                try {
                    final File cameraFile = new File(ImageUtils.selectedPaths.get(0));
                    if (Build.VERSION.SDK_INT >= 24) {
                        startCrop(FileProvider.getUriForFile(activity, "hk.calberio.kdg" + ".fileprovider", cameraFile));
                    } else {
                        startCrop(Uri.fromFile(cameraFile));

                    }
                } catch (Exception ex) {
                }
            } else if (requestCode == 10017) {
                if (data == null) {
                    return;
                }
                Bitmap bm = null;
                try {
                    // Decodes the image behind cropUri and uploads it. The result intent is only
                    // checked for null, not read.
                    bm = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(cropUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                uploadBitmap(bm);
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {   //裁剪

                // Crop result. The cropped file is decoded through FileHelper and uploaded. A null
                // bitmap is dropped without a message.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == Activity.RESULT_OK) {
                    Uri resultUri = result.getUri();
                    Bitmap bm = FileHelper.decodeBitmapFromUri(activity, resultUri);
                    if (bm != null) {
                        uploadBitmap(bm);
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    result.getError();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent so it can be handed out as rootView.
        rootView = (ViewGroup) View.inflate(activity,
                R.layout.fragment_diary, null);
        topTimeView = rootView.findViewById(R.id.layout_top_time);
        listView = (FullListView) rootView.findViewById(R.id.list);
        headerView = View.inflate(activity, R.layout.listhead_diary, null);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(activity, 250)));
        // The profile header is added before the adapter is set, so it is always the first header.
        listView.addHeader(headerView);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        footView = View.inflate(activity, R.layout.listfoot_diary, null);
        months = getResources().getStringArray(R.array.months);


        // Writes into headerView, topTimeView and footView, so it must run after all three are
        // assigned above.
        refreshProfileHeader();
        listView.setFinishLayout(footView);
        // One row per DiaryRule. Each row has three fixed cells for date, weather and mood, plus
        // absolutely placed content cells, with month or year separators drawn between rows.
        listView.setAdapter(adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // rules may be null after a diary event, giving an empty list until the reload
                // arrives.
                return rules == null ? 0 : rules.size();
            }

            @Override
            public Object getItem(int position) {
                // getItem and getItemId return placeholders. The list's onItemClick does nothing,
                // so neither value is read here.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                DiaryRule rule = rules.get(position);
                JSONObject obj = rule.getDayInfo();
                View row = convertView;
                DiaryCellHolder holder = null;
                // A new row gets the three fixed cells built and sized once, using this rule's
                // normal item size and margin. Recycled rows keep those views and only rebind them
                // in bindDayInfo.
                if (row == null) {
                    row = View.inflate(activity, R.layout.listcell_diary, null);
                    holder = new DiaryCellHolder(activity, row);
                    LinearLayout contentLayout = (LinearLayout) row.findViewById(R.id.layout_bottom);

                    holder.views[0] = DiaryCellFactory.bindDateCell(activity, obj.optString("date"), null);


                    LinearLayout.LayoutParams lps0 = new LinearLayout.LayoutParams(rule.getItemNomalSize(), rule.getItemNomalSize());
                    lps0.rightMargin = rule.getItemMargin();
                    contentLayout.addView(holder.views[0], lps0);
                    holder.views[1] = DiaryCellFactory.bindWeatherCell(activity, obj.optJSONObject("weather"), null);
                    LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(rule.getItemNomalSize(), rule.getItemNomalSize());
                    lps1.rightMargin = rule.getItemMargin();
                    contentLayout.addView(holder.views[1], lps1);


                    holder.views[2] = DiaryCellFactory.bindMoodCell(activity, obj, null);
                    LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(rule.getItemNomalSize(), rule.getItemNomalSize());
                    lps.rightMargin = rule.getItemMargin();
                    contentLayout.addView(holder.views[2], lps);

                }
                //最后一项不显示连接线
                if (position == rules.size() - 1) {
                    row.findViewById(R.id.line).setVisibility(View.GONE);
                } else {
                    row.findViewById(R.id.line).setVisibility(View.VISIBLE);
                }
                ((ViewGroup) row).removeView(row.findViewById(1231));
                // Separators added for an earlier position must be stripped from a recycled row.
                // Only one month line (id 1231) is added per bind, but a year line (id 1232) is
                // added for each matching notice, hence this loop.
                View yearLine;
                while ((yearLine = row.findViewById(1232)) != null) {
                    ((ViewGroup) row).removeView(yearLine);
                }
                // Compares this row's date with the next row's. The same year and month gets no
                // separator. The same year with a different month gets a month line labelled with
                // this row's month, so a month part "03" shows months[2]. A different year gets
                // one year line per IM notice dated in this row's year. Either separator hides the
                // connecting line, and the last row gets none because no next row exists.
                if (obj.has("date")) {
                    if (position < getCount() - 1) {
                        // Dates are split on "-": part 0 is the year and part 1 the month.
                        String[] dateArray = obj.optString("date").split("-");

                        JSONObject nextDayInfo = rules.get(position + 1).getDayInfo();
                        String[] nextDateArray = nextDayInfo.optString("date").split("-");
                        if (dateArray[0].equalsIgnoreCase(nextDateArray[0])) {
                            if (dateArray[1].equalsIgnoreCase(nextDateArray[1])) {

                            } else {
                                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(activity, 50));
                                View monthView = View.inflate(activity, R.layout.month_line, null);
                                monthView.setId(1231);
                                ((ViewGroup) row).addView(monthView, lps);
                                ((TextView) monthView.findViewById(R.id.text_month)).setText("" + months[Integer.parseInt(dateArray[1]) - 1]);
                                ((TextView) monthView.findViewById(R.id.text_year)).setText(dateArray[0]);
                                row.findViewById(R.id.line).setVisibility(View.GONE);
                            }

                        } else {
                            JSONArray notices = TaskParams.getInstance(activity).getImNotices();
                            if (notices != null) {
                                for (int i = 0; i < notices.length(); i++) {
                                    JSONObject notice = notices.optJSONObject(i);
                                    String[] yearArray = notice.optString("date").split("-");
                                    if (yearArray[0].equalsIgnoreCase(dateArray[0])) {
                                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(activity, 70));
                                        View schoolView = View.inflate(activity, R.layout.year_line, null);
                                        schoolView.setId(1232);
                                        ((ViewGroup) row).addView(schoolView, lps);
                                        row.findViewById(R.id.line).setVisibility(View.GONE);
                                        ((TextView) schoolView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.date_ym), yearArray[0], yearArray[1]));
                                        ((TextView) schoolView.findViewById(R.id.text_school)).setText(getString(R.string.study) + notice.optString("name") + notice.optString("class_name"));
                                    }
                                }
                            }
                        }
                    }
                }
                // The holder is read back from the row's tag for both new and recycled rows. This
                // relies on the DiaryCellHolder constructor having set the tag on a new row.
                holder = (DiaryCellHolder) row.getTag();
                holder.bindDayInfo(obj, position);
                // Content cells are rebuilt on every bind: valid items first as real cells, then
                // invalid items as white placeholders at their positions.
                ViewGroup contentLayout = (ViewGroup) row.findViewById(R.id.layout_content);
                contentLayout.removeAllViews();
                for (DiaryRule.ItemInfo itemInfo : rule.getContentList()) {
                    holder.addContentView(itemInfo, true);
                }
                for (DiaryRule.ItemInfo itemInfo : rule.getInvalibList()) {
                    holder.addContentView(itemInfo, false);
                }


                return row;
            }

            // Row holder. views keeps the row's three fixed cells so later binds update them in
            // place, and addContentView places content cells in the row's frame.
            class DiaryCellHolder
                    extends ViewHolder {
                public DiaryCellHolder(Context context, int layoutId) {
                    super(context, layoutId);
                }

                public DiaryCellHolder(Context context, View rootView) {
                    super(context, rootView);
                }

                /**
                 * Rebinds the three fixed cells to this day and attaches the mood click handler.
                 * That handler captures this dayInfo and position, so it is replaced on each bind.
                 */
                public void bindDayInfo(final JSONObject dayInfo, final int position) {
                    DiaryCellFactory.bindDateCell(activity, dayInfo.optString("date"), views[0]);
                    DiaryCellFactory.bindWeatherCell(activity, dayInfo.optJSONObject("weather"), views[1]);
                    dayInfo.optString("moodid");
                    View v = DiaryCellFactory.bindMoodCell(activity, dayInfo, views[2]);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("=====s=" + position + ",obj>" + String.valueOf(dayInfo));
                            // The checks run in order, later ones overriding earlier ones. A first
                            // row with no moodid for user type 3 is allowed. A first row for user
                            // type 2 is allowed. moodedit "1" allows and "2" forbids on any row.
                            // Last, a first row whose moodid is missing or empty (optString gives
                            // "") is allowed. Example: type 2, moodid "5", moodedit "2" gives
                            // true, then false, and it stays false, so no dialog.
                            boolean hasCell = false;
                            if (position == 0) {
                                if (!dayInfo.has("moodid") && TaskParams.getInstance(activity).getUserType() == 3) {
                                    hasCell = true;
                                }
                            }
                            if (position == 0) {
                                if (TaskParams.getInstance(activity).getUserType() == 2) {
                                    hasCell = true;
                                }
                            }
                            if (dayInfo.optString("moodedit").equalsIgnoreCase("1")) {
                                hasCell = true;
                            } else if (dayInfo.optString("moodedit").equalsIgnoreCase("2")) {
                                hasCell = false;
                            }

                            if (position == 0) {
                                if (dayInfo.optString("moodid").equalsIgnoreCase("")) {
                                    hasCell = true;
                                }
                            }
                            // 只有第一天可以选择心情
                            if (position == 0 && hasCell) {
                                MoodDialog dialog = new MoodDialog(activity);
                                dialog.showAtBottom();
                                dialog.setOnMoodSelectListener(new MoodDialog.OnMoodSelectListener() {
                                    @Override
                                    public void onMoodSelected(final String id, String s, Drawable d) {
                                        // The DiaryMoodAdd branch of onTaskResult writes this
                                        // stored id, not anything read from the reply, into the
                                        // first row.
                                        moodId = id;
                                        ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
                                        TaskParams.getInstance(activity).executeTask(TaskParams.buildDiaryMoodAddParams(id, TaskParams.getInstance(activity).getUserId() + ""), DiaryListFragment.this);

                                    }
                                });


                            }
                        }
                    });
                }

                /**
                 * Index 0 is the date cell, 1 the weather cell and 2 the mood cell, filled in
                 * getView when a row is first inflated.
                 */
                View[] views = new View[3];

                /**
                 * Places one cell in the row's FrameLayout using the item's width and height, with
                 * x and y as left and top margins. A visible item with empty JSON gets a "none"
                 * cell with no click. Other visible items get a cell with a click handler chosen
                 * by cell_type. A hidden item gets a white cell in its slot.
                 */
                public void addContentView(final DiaryRule.ItemInfo itemInfo, boolean visible) {
                    ViewGroup contentLayout;
                    contentLayout = (FrameLayout) itemView.findViewById(R.id.layout_content);
                    FrameLayout.LayoutParams paras = new FrameLayout.LayoutParams(itemInfo.width, itemInfo.height);
                    paras.leftMargin = itemInfo.x;
                    paras.topMargin = itemInfo.y;
                    View contentView;
                    if (visible) {
                        if (!itemInfo.jsObj.keys().hasNext()) {
                            contentView = DiaryCellFactory.createNoneCell(activity);
                            contentLayout.addView(contentView, paras);
                            return;
                        } else {
                            contentView = DiaryCellFactory.createCell(activity, itemInfo.jsObj);
                            // cell_type 12 opens the diary detail for its diary_id, the same
                            // target as the default case below.
                            if (itemInfo.jsObj.optInt("cell_type") == 12) {
                                contentView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(activity, DiaryDetailActivity.class);
                                        i.putExtra("id", itemInfo.jsObj.optString("diary_id"));
                                        startActivity(i);
                                    }
                                });
                            } else {
                                contentView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = null;
                                        // cell_type 4 opens AddNewActivity with no extras. Type 6
                                        // opens it with categoryId "1" plus the question id and
                                        // title, and type 7 with the question id and title only.
                                        // Type 5 opens the parent award dialog, whose choice sends
                                        // a weekly score request. Types 8, 9 and 10 show a
                                        // read-only award dialog. Any other type opens the diary
                                        // detail. Cases 5 and 8 to 10 return, so startActivity is
                                        // skipped.
                                        switch (itemInfo.jsObj.optInt("cell_type")) {

                                            case 4:
                                                i = new Intent(activity, AddNewActivity.class);

                                                break;
                                            case 5:
                                                AwardDialog dialog = new AwardDialog(activity, R.layout.dialog_award_parent, itemInfo.jsObj);
                                                dialog.showCentered();
                                                dialog.setChoiceListener(new AwardDialog.OnChoiceListener() {
                                                    @Override
                                                    public void onClick(String id) {
                                                        ((BaseActivity) activity).showLoadingDialog(BaseActivity.DIALOG_LOADING);
                                                        // The chosen id string is parsed to an int. The user
                                                        // id comes from getCurrentUser's "userid", and the
                                                        // reply is handled in the DiaryWeekScore branch.
                                                        TaskParams.getInstance(activity).executeTask(TaskParams.buildDiaryWeekScoreParams(TaskParams.getInstance(activity).getCurrentUser().optString("userid"), Integer.parseInt(id)), DiaryListFragment.this);
                                                    }
                                                });

                                                return;
                                            case 8:
                                            case 9:
                                            case 10:

                                                new AwardDialog(activity, R.layout.dialog_award, itemInfo.jsObj.optString("stitle"), itemInfo.jsObj.optString("mtitle")).showCentered();
                                                return;
                                            case 6:
                                                i = new Intent(activity, AddNewActivity.class);
                                                i.putExtra("categoryId", "1");
                                                i.putExtra("questionId", itemInfo.jsObj.optString("question_id"));
                                                i.putExtra("questionName", itemInfo.jsObj.optString("mtitle"));

                                                break;
                                            case 7:
                                                i = new Intent(activity, AddNewActivity.class);

                                                i.putExtra("questionId", itemInfo.jsObj.optString("question_id"));
                                                i.putExtra("questionName", itemInfo.jsObj.optString("mtitle"));
                                                break;
                                            default:
                                                i = new Intent(activity, DiaryDetailActivity.class);
                                                i.putExtra("id", itemInfo.jsObj.optString("diary_id"));
                                        }
                                        startActivity(i);

                                    }
                                });
                            }

                            contentLayout.addView(contentView, paras);
                        }
                    } else {
                        contentLayout.addView(DiaryCellFactory.createWhiteCell(activity), paras);
                    }


                }
            }

        });


        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                loadDiaryList();
            }

            @Override
            public void onLoadMore() {
                // The last row's date is the cursor for the next page. With no rows there is
                // nothing to page from, so no request is sent. The DiaryList branch appends the
                // reply, or turns load-more off when it is empty.
                if (rules != null && rules.size() > 0) {
                    TaskParams.getInstance(activity).executeTask(TaskParams.buildDiaryListParams(rules.get(rules.size() - 1).getDayInfo().optString("date"), TaskParams.getInstance(activity).getUserId() + ""), DiaryListFragment.this);
                }
            }


            @Override
            public void onItemClick(AdapterView<?> par, View v, int pos, long id) {
            }

            @Override
            public void onStateChanged(int state) {
                switch (state) {
                    case FullListView.SCROLL_DOWN:
                        topTimeView.setVisibility(View.GONE);
                        break;
                    // SCROLL_UP shows the sticky date bar and falls through to refresh its date,
                    // the same as SCROLL_STATE_CHANGED. SCROLL_DOWN hides it.
                    case FullListView.SCROLL_UP:
                        topTimeView.setVisibility(View.VISIBLE);
                        // 显示后继续更新顶部日期
                    case FullListView.SCROLL_STATE_CHANGED:
                        if (rules == null || rules.size() == 0) {
                            return;
                        }
                        // The first visible position counts headers, so subtracting the header
                        // count gives the row index. It is clamped to 0 while a header is still at
                        // the top. For example, with two headers and first visible position 3, row
                        // 1 is used.
                        int pos = listView.getPrototype().getFirstVisiblePosition() - listView.getPrototype().getHeaderViewsCount();
                        if (pos < 0) {
                            pos = 0;
                        }
                        DiaryRule rule = rules.get(pos);
                        JSONObject obj = rule.getDayInfo();
                        // Chinese locales take the date part before any space and split it into
                        // year, month and day for R.string.date. Other locales get "yyyy-MM-dd"
                        // reformatted as "MMM-dd-yyyy" by AndroidUtils.convertDateFormat.
                        if (TaskParams.isChineseLocale(activity)) {
                            String dateStr = obj.optString("date").split(" ")[0];
                            String[] dateArray = dateStr.split("-");
                            TextView dateText = (TextView) topTimeView.findViewById(R.id.text_date);
                            dateText.setText(String.format(activity.getString(R.string.date), dateArray[0], dateArray[1], dateArray[2]));
                        } else {
                            String dateStr = AndroidUtils.convertDateFormat(obj.optString("date"), "yyyy-MM-dd", "MMM-dd-yyyy");
                            TextView dateText = (TextView) topTimeView.findViewById(R.id.text_date);
                            dateText.setText(dateStr);

                        }
                        break;
                }

            }


        });
        // Initial load. The pairing header is then shown only for user type 2 with school_status 1
        // and parent_num 0, and the profile header's own relate button is hidden.
        loadDiaryList();

        JSONObject obj = TaskParams.getInstance(activity).getCurrentUser();
        if (obj.optInt("school_status") == 1 && obj.optInt("parent_num") == 0 && TaskParams.getInstance(activity).getUserType() == 2) {
            toggleRelateHeader(View.VISIBLE);
        }
        headerView.findViewById(R.id.btn_relate).setVisibility(View.GONE);

        TipsDetailPopUpActivity.show(activity,"Daily");

    }

    /**
     * Repaints the header, sticky bar and footer from the cached current user. It runs from
     * onCreate and again on avatar and main-parent events, reattaching the click listeners each
     * time. The background uses diary_bg when it is non-empty, otherwise the default student
     * image.
     */
    public void refreshProfileHeader() {
        JSONObject obj = TaskParams.getInstance(activity).getCurrentUser();
        ImageView bgView = (ImageView) headerView.findViewById(R.id.bg_image);
        if (!obj.optString("diary_bg").equalsIgnoreCase("")) {
            ImageLoaderHelper.displayRounded(obj.optString("diary_bg"), bgView, R.drawable.bg_student, R.drawable.bg_student, 0);
        } else {

            bgView.setImageResource(R.drawable.bg_student);
        }
        bgView.findViewById(R.id.bg_image).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // User type 1 can change neither picture. The flag is set after the dialog opens
                // and is only read later, when the upload reply comes back.
                if (TaskParams.getInstance(activity).getUserType() != 1) {
                    showPictureDialog();
                    isBackgroundPick = true;
                }

            }
        });


        ImageView avaterView = (ImageView) headerView.findViewById(R.id.image_avatar);
        ImageLoaderHelper.displayByType(obj.optString("head_img"), avaterView, 3);
        avaterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (TaskParams.getInstance(activity).getUserType() != 1) {
                    // The avatar also needs canModifyPhoto; without it a tip is shown and no
                    // dialog opens.
                    if (TaskParams.getInstance(activity).canModifyPhoto()) {
                        showPictureDialog();
                        isBackgroundPick = false;
                    } else {
                        showMessage(getString(R.string.account_modify_photo_tip));
                    }

                }
            }
        });
        TextView rolerView = (TextView) headerView.findViewById(R.id.user_type);
        String roler = "";

        // User type 3 is labelled as a parent, or as the main parent when ismaster is "1", on
        // purple. Any other type is labelled as a student on teal. The same role text appears in
        // the sticky bar as "name(role)".
        if (TaskParams.getInstance(activity).getUserType() == 3) {
            if (obj.optString("ismaster").equalsIgnoreCase("1")) {
                roler = getString(R.string.user_type_main_parent);
            } else {
                roler = getString(R.string.user_type_parent);

            }
            rolerView.setText(roler);
            rolerView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#B363AB"), 3));

        } else {
            roler = getString(R.string.user_type_student);
            rolerView.setText(roler);
            rolerView.setBackground(ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#00B8C0"), 3));

        }
        String name = obj.optString("name");
        ((TextView) headerView.findViewById(R.id.text_level)).setText("Lv." + obj.optString("level"));
        ((TextView) headerView.findViewById(R.id.text_name)).setText(name);
        ((TextView) topTimeView.findViewById(R.id.text_name)).setText(name + "(" + roler + ")");
        ((TextView) headerView.findViewById(R.id.text_class)).setText(obj.optString("class_shortname"));
        ImageLoaderHelper.displayByType(obj.optString("head_img"), avaterView, 3);
        ImageLoaderHelper.displayByType(obj.optString("head_img"), (ImageView) footView.findViewById(R.id.image_avatar), 3);
        // The birthday is expected as year-month-day. With fewer than three parts, the footer date
        // is left as it was.
        String[] dateStr = obj.optString("birthday").split("-");
        if (dateStr.length > 2) {
            ((TextView) footView.findViewById(R.id.text_date)).setText(String.format(getString(R.string.birthday), dateStr[0], dateStr[1], dateStr[2]));
        }
    }

    @Override
    public void onEventMainThread(EventMessage e) {
        super.onEventMainThread(e);

        // Avatar and main-parent events repaint the header. Diary update and add events whose
        // extra is FunctionFragment.class or MainActivity.class drop all rows and reload.
        // Otherwise, a JSONObject extra patches the first row matching the first entry of its
        // "dates". That row is redrawn, a finish dialog shows for add events when the user type is
        // not 1, and the list is reloaded. With no matching row, nothing happens.
        switch ((EventType) e.type) {
            case Event_Update_Avater:

                //更新头像
                refreshProfileHeader();

                break;
            case Event_BecomeMainParent:
            case Event_LostMainParent:
                refreshProfileHeader();
                //更新头像
                break;
            case Event_Update_Diary:
            case Event_Add_Diary:
                if (e.extra == FunctionFragment.class || e.extra == MainActivity.class) {
                    // Setting rules to null empties the list at once. When the reload arrives, the
                    // DiaryList branch replaces the rows rather than appending them.
                    rules = null;
                    adapter.notifyDataSetChanged();
                    loadDiaryList();
                    return;
                }

                if (e.extra != null && rules != null && rules.size() > 0) {
                    if (e.extra instanceof JSONObject) {
                        JSONObject js = (JSONObject) e.extra;
                        for (DiaryRule rule : rules) {
                            // Only the first "dates" entry is used, and it is read again on each
                            // loop pass.
                            JSONObject dateEntry = js.optJSONArray("dates").optJSONObject(0);
                            if (rule.getDayInfo().optString("date").equalsIgnoreCase(dateEntry.optString("date"))) {
                                rule.updateCellData(dateEntry);
                                adapter.notifyDataSetChanged();
                                if (TaskParams.getInstance(activity).getUserType() != 1) {
                                    if (e.type == EventType.Event_Add_Diary) {
                                        final FullScreenDialog finishDialog = new FullScreenDialog(activity, R.layout.dialog_diary_finish);
                                        finishDialog.showFullScreen();
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The dialog is cancelled only if the activity still
                                                // exists and is not finishing when the 2000 ms delay
                                                // ends.
                                                if (activity != null && !activity.isFinishing()) {
                                                    finishDialog.cancel();
                                                }

                                            }
                                        }, 2 * 1000);              //2 seconds

                                    }
                                }

                                // The list is reloaded even after the local patch, so server data
                                // replaces the patched row.
                                loadDiaryList();
                                return;
                            }
                        }
                    }
                }
                break;

        }

    }

    /**
     * True when the first rule's count is 30 or more. Null rules, or any exception such as from an
     * empty list, gives false.
     */
    public boolean hasFullMonth() {
        if (rules == null) return false;
        try {
            return rules.get(0).getCount() >= 30;
        } catch (Exception ex) {
            return false;
        }
    }

}
