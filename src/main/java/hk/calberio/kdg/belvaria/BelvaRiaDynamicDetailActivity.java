/*
 * Shows one post from an activity, read as JSON from LessonStore, with its author, a media grid,
 * like, collect, view and comment counters, and a paged comment list under a shared header view.
 * onCreate draws the cached values at once and then starts a list refresh. onRefresh requests both
 * the full post detail and the first comment page. Both replies come back through onTaskResult,
 * which binds the detail with bindDetail or replaces or appends comment pages. Like and collect
 * taps change dynamicInfo locally, send a request and redraw without waiting for a reply. Bus
 * events re-request the detail, refresh comments after a delay, or patch one media item's collect
 * flag.
 */
package hk.calberio.kdg.belvaria;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollGridView;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.bean.DSMediaBean;
import hk.calberio.kdg.belvaria.photoviewer.PhotoViewerActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.belvaria.weight.CommentItemView;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the post; network replies arrive through the overridden onTaskResult and bus events
 * through onEventMainThread.
 */
public class BelvaRiaDynamicDetailActivity extends BaseActivity {
    /**
     * The post as a JSON object: first read from LessonStore, then replaced by each detail reply
     * in bindDetail. The like and collect handlers edit it in place, and the counters on screen
     * are redrawn from it.
     */
    private JSONObject dynamicInfo;
    /**
     * Only its "id" is used, as the activity id in the comment list request.
     */
    private JSONObject activityInfo;
    private FullListView commentListView;
    private BaseAdapter commentAdapter;
    /**
     * Comments loaded so far: replaced on a refresh and merged with each later page.
     */
    private JSONArray comments;
    /**
     * True while the pending comment request came from a pull-to-refresh. onTaskResult uses it to
     * choose between replacing and appending, and to skip the page rollback.
     */
    private boolean refreshing;
    /**
     * One-based number of the last requested comment page. onRefresh resets it to 1 and onLoadMore
     * increments it before requesting.
     */
    private int page = 1;
    /**
     * Page length sent with each comment request; a reply with at least this many records is taken
     * to mean more pages may follow.
     */
    private int pageSize = 20;
    private TextView likeTv;
    private TextView commentTv;
    private TextView viewTv;
    private TextView collectTv;
    private TextView addCommentTv;
    private TextView editTv;
    /**
     * Header inflated once and added above the comments; it holds the media grid, text, collect
     * button, avatar row and comment title. It stays hidden until bindDetail gets a detail reply.
     */
    private View headView;

    /**
     * Adapter of the header's media grid, rebuilt by each bindDetail; the collect event reads its
     * data to patch one item's flag.
     */
    BaseAdapter mediaAdapter;

    /**
     * Opens the comment editor in reply mode; both the bottom bar button and the header's comment
     * button call this.
     */
    private void startAddCommentActivity() {
        Intent intent = new Intent(activityContext, BelvaRiaAddCommentActivity.class);
        intent.putExtra("pageType", BelvaRiaAddCommentActivity.PAGE_TYPE_REPLY);
        startActivityForResult(intent, 101);
    }

    /**
     * Must run before initView, which reads dynamicInfo. Later detail replies replace dynamicInfo
     * but never activityInfo.
     */
    private void loadCachedData() {
        dynamicInfo = LessonStore.getCourseData();
        activityInfo = LessonStore.getLessonData();
    }

    private void inflateHeadView() {
        // Inflated without a parent, so the root's XML layout params are not applied. It is hidden
        // here and shown by bindDetail once server data exists.
        headView = LayoutInflater.from(activityContext).inflate(R.layout.layout_dynamic_detail_head, null);
        headView.setVisibility(View.GONE);
    }

    /**
     * Needs headView already inflated, since it is added as the list header at the end of this
     * method.
     */
    private void initListView() {
        commentListView = findViewById(R.id.listView);
        commentListView.setScrollbarFadingEnabled(false);
        commentListView.setVerticalScrollBarEnabled(false);
        commentListView.setReadmoreText(getString(R.string.refresh_more));
        commentListView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Pull-to-refresh reloads comment page 1 and the post detail together; load-more asks only
        // for the next comment page.
        commentListView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                // Set before requesting so the comment reply replaces the list instead of being
                // appended to it.
                refreshing = true;
                page = 1;
                BelvaRiaDynamicDetailActivity.this.requestComments();
                requestDynamicDetail();
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // Incremented before the request. If that page fails, onTaskResult steps it back
                // so the next load-more retries the same page.
                page++;
                BelvaRiaDynamicDetailActivity.this.requestComments();
            }

            @Override
            public void onStateChanged(int i) {
            }

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        commentAdapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new CommentItemView(activityContext, 0).getItemView();
                }
                // The cast requires the view from CommentItemView.getItemView to carry its
                // CommentItemView as its tag, so recycled rows reuse the same binder.
                CommentItemView itemView = (CommentItemView) convertView.getTag();
                itemView.setFirstItem(true);
                itemView.bindComment(dataArray, position);
                return convertView;
            }
        };
        commentListView.setAdapter(commentAdapter);
        commentListView.addHeader(headView);
    }

    /**
     * Fills the title bar and the bottom bar from the cached dynamicInfo before any reply arrives,
     * and wires the comment button. It needs headView, because updateCollectState also writes into
     * the header.
     */
    private void initView() {
        TextView titleTv = findViewById(R.id.title_tv);
        titleTv.setText(dynamicInfo.optString("userName"));
        TextView timeTv = findViewById(R.id.subtitle_tv);
        timeTv.setVisibility(View.VISIBLE);
        timeTv.setText(dynamicInfo.optString("createTime"));
        ImageView headImg = findViewById(R.id.logo_img);
        headImg.setVisibility(View.VISIBLE);
        ImageLoaderHelper.displayByType(dynamicInfo.optString("userHeadImg"), headImg, 3);
        editTv = findViewById(R.id.edit_tv);
        // Stays hidden until bindDetail sees editDynamicAuth equal to 1.
        editTv.setVisibility(View.GONE);
        editTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activityContext, BelvaRiaAddDynamicActivity.class);
                intent.putExtra("pageType", BelvaRiaAddDynamicActivity.PAGE_TYPE_EDIT);
                activityContext.startActivity(intent);
            }
        });
        likeTv = findViewById(R.id.like_tv);
        commentTv = findViewById(R.id.comment_tv);
        viewTv = findViewById(R.id.view_tv);
        collectTv = findViewById(R.id.collect_tv);
        // Cached counts are shown at once; bindDetail overwrites them with the server's values.
        commentTv.setText(dynamicInfo.optString("commentNum"));
        viewTv.setText(dynamicInfo.optString("viewNum"));
        updateLikeState();
        updateCollectState();
        addCommentTv = findViewById(R.id.add_comment_tv);
        addCommentTv.setVisibility(View.VISIBLE);
        addCommentTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
        addCommentTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddCommentActivity();
            }
        });
    }

    /**
     * Sends the collect toggle as 1 or 0 for the given activity and source id. It passes null
     * where the comment and detail requests pass this activity.
     */
    private void requestCollect(String activityId, String sourceId, boolean isCollect) {
        HashMap<String, Object> params = UserSession.buildActivityCollectParams(activityId, 1, sourceId, isCollect ? 1 : 0);
        UserSession.getInstance(activityContext).executeTask(params, null);
    }

    /**
     * Uses the current page and pageSize; the comment-list case in onTaskResult handles the reply.
     */
    private void requestComments() {
        HashMap<String, Object> params = UserSession.buildActivityCommentListParams(activityInfo.optString("id"),
                dynamicInfo.optString("id"), page, pageSize);
        UserSession.getInstance(activityContext).executeTask(params, this);
    }

    private void requestLike(String sourceId, boolean isLike) {
        HashMap<String, Object> params = UserSession.buildDslaActivityLikeParams(1, sourceId, isLike ? 1 : 0);
        UserSession.getInstance(activityContext).executeTask(params, null);
    }

    /**
     * Asks for the full post by its id; the detail case in onTaskResult passes the reply to
     * bindDetail.
     */
    private void requestDynamicDetail() {
        HashMap<String, Object> params = UserSession.buildActivityDynamicDetailParams(dynamicInfo.optString("id"));
        UserSession.getInstance(activityContext).executeTask(params, this);
    }

    /**
     * Redraws both collect controls, the bottom bar counter and the header button, from
     * dynamicInfo, then attaches new click handlers. The handlers capture isCollected as it was at
     * draw time. That value stays current because every toggle ends by calling this method again.
     */
    private void updateCollectState() {
        collectTv.setText(dynamicInfo.optString("collectNum"));
        ((TextView) headView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.ds_follow_collect_text), dynamicInfo.optString("collectNum")));
        LinearLayout collectBtn = headView.findViewById(R.id.collect_btn);
        ImageView collectImg = headView.findViewById(R.id.collect_img);
        TextView collectTextTv = headView.findViewById(R.id.collect_tv);
        // optInt reads a missing key as 0, so a post without isCollect shows as not collected.
        boolean isCollected = dynamicInfo.optInt("isCollect") == 1;
        if (isCollected) {
            collectTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_collect_pre), null, null);
            collectTv.setTextColor(Color.parseColor("#00B3F5"));
            collectBtn.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 32, 0, Color.parseColor("#00B3F5"), 2));
            collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
            collectTextTv.setTextColor(Color.parseColor("#00B3F5"));
            collectTextTv.setText(R.string.ds_collected);
        } else {
            collectTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_collect_nor), null, null);
            collectTv.setTextColor(Color.parseColor("#9C9C9C"));
            collectBtn.setBackground(ShapeDrawables.createStrokedDrawable(activityContext, 32, 0, Color.parseColor("#9C9C9C"), 2));
            collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
            collectTextTv.setTextColor(Color.parseColor("#9C9C9C"));
            collectTextTv.setText(R.string.ds_collect);
        }
        collectTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int num = dynamicInfo.optInt("collectNum");
                    if (isCollected) {
                        // An uncollect never pushes the count below zero: with collectNum 0 and
                        // isCollect 1 the tap does nothing.
                        if (num < 1) {
                            return;
                        }
                        // Local update before the request: for example, collectNum 5 with the post
                        // collected becomes 4 and not collected.
                        dynamicInfo.put("collectNum", dynamicInfo.optInt("collectNum") - 1);
                        dynamicInfo.put("isCollect", 0);
                        requestCollect(dynamicInfo.optString("activityId"), dynamicInfo.optString("id"), false);
                    } else {
                        dynamicInfo.put("collectNum", dynamicInfo.optInt("collectNum") + 1);
                        dynamicInfo.put("isCollect", 1);
                        requestCollect(dynamicInfo.optString("activityId"), dynamicInfo.optString("id"), true);
                    }
                    updateCollectState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The header button toggles the same state in the same way, so both controls match after
        // updateCollectState redraws them.
        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int num = dynamicInfo.optInt("collectNum");
                    if (isCollected) {
                        if (num < 1) {
                            return;
                        }
                        dynamicInfo.put("collectNum", dynamicInfo.optInt("collectNum") - 1);
                        dynamicInfo.put("isCollect", 0);
                        requestCollect(dynamicInfo.optString("activityId"), dynamicInfo.optString("id"), false);
                    } else {
                        dynamicInfo.put("collectNum", dynamicInfo.optInt("collectNum") + 1);
                        dynamicInfo.put("isCollect", 1);
                        requestCollect(dynamicInfo.optString("activityId"), dynamicInfo.optString("id"), true);
                    }
                    updateCollectState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Binds a detail reply. It replaces dynamicInfo, shows the header, redraws the counters, and
     * fills the media grid, text, avatar row and comment title. It runs on every detail reply, so
     * each call builds new adapters.
     */
    private void bindDetail(JSONObject data) {
        if (data.optInt("editDynamicAuth") == 1)
            editTv.setVisibility(View.VISIBLE);
        else
            editTv.setVisibility(View.GONE);
        headView.setVisibility(View.VISIBLE);
        // Replaced before the update calls below so they read the server's values.
        dynamicInfo = data;
        viewTv.setText(data.optString("viewNum"));
        updateLikeState();
        updateCollectState();
        // Three columns share the screen width minus 56dp. For example, a 1080px screen at density
        // 3 gives (1080 - 168) / 3 = 304px per square cell.
        int itemSize = (DisplayUtils.getScreenWidth(activityContext) - DensityUtils.dp2px(activityContext, 56.0F)) / 3;
        NoScrollGridView gridView = headView.findViewById(R.id.gridView);
        JSONArray array = data.optJSONArray("resourcesDtos");

        mediaAdapter = new BaseAdapter(activityContext) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_ds_grid_image, null);
                }
                ImageView mediaImg = view.findViewById(R.id.image);
                TextView durationTv = view.findViewById(R.id.duration_tv);
                // The cell size is set on every bind, so a recycled view is also sized to the
                // current cell width.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
                mediaImg.setLayoutParams(layoutParams);
                JSONObject object = dataArray.optJSONObject(position);
                mediaImg.setBackgroundColor(Color.GRAY);
                // dataType 1 loads its "url" directly; any other type loads its "coverImg". Only
                // type 2 shows the duration badge.
                if (object.optInt("dataType") == 1) {
                    ImageLoaderHelper.displayDefault(object.optString("url"), mediaImg);
                } else {
                    ImageLoaderHelper.displayDefault(object.optString("coverImg"), mediaImg);
                }
                if (object.optInt("dataType") == 2) {
                    durationTv.setVisibility(View.VISIBLE);
                    durationTv.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#55000000"), 50));
                    durationTv.setText(object.optString("duration"));
                } else {
                    durationTv.setVisibility(View.GONE);
                }
                mediaImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Converts every media item, not just the tapped one, into a DSMediaBean
                        // so the viewer gets the whole set. The extra position tells it which item
                        // was tapped.
                        Intent intent = new Intent(activityContext, PhotoViewerActivity.class);
                        ArrayList<DSMediaBean> list = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.optJSONObject(i);
                            DSMediaBean bean = new DSMediaBean();
                            bean.setId(object.optString("id"));
                            bean.setUrl(object.optString("url"));
                            bean.setCoverFlagNum(object.optInt("sort"));
                            bean.setCover(object.optInt("isCover") == 1);
                            bean.setCollected(object.optInt("isCollect") == 1);
                            bean.setDataType(object.optInt("dataType"));
                            bean.setFileName(object.optString("fileName"));
                            bean.setDuration(object.optString("duration"));
                            bean.setCoverImg(object.optString("coverImg"));
                            list.add(bean);
                        }
                        intent.putParcelableArrayListExtra("mediaList", list);
                        intent.putExtra("position", position);
                        startActivity(intent);
                        overridePendingTransition(R.anim.activity_open_alpha, R.anim.activity_close_alpha);
                    }
                });
                return view;
            }
        };
        gridView.setAdapter(mediaAdapter);
        // A null or empty resource list hides the grid and leaves the new adapter without data.
        if (array == null || array.length() == 0) {
            gridView.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            mediaAdapter.setData(array);
        }
        TextView contentTv = headView.findViewById(R.id.content_tv);
        // optString turns a missing content key into an empty string, which hides the text view.
        if (!TextUtils.isEmpty(data.optString("content"))) {
            contentTv.setVisibility(View.VISIBLE);
            contentTv.setText(data.optString("content"));
        } else {
            contentTv.setVisibility(View.GONE);
        }
        // Avatar images from userHeadImgs; each entry is read as a string for the image loader.
        final JSONArray headImgs = data.optJSONArray("userHeadImgs");
        StaticGridView gridFollowView = headView.findViewById(R.id.grid_load);
        gridFollowView.setAdapter(new BaseAdapter(this) {

            @Override
            public int getCount() {
                // A missing array yields zero cells instead of a null error.
                return headImgs == null ? 0 : headImgs.length();
            }

            @Override
            public Object getItem(int position) {
                return headImgs == null ? 0 : headImgs.optJSONObject(position);
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = View.inflate(activityContext, R.layout.cell_daily_detail_watch_head, null);
                ImageView iv = convertView.findViewById(R.id.iv_head_item);
                ImageLoaderHelper.displayByType(headImgs.optString(position), iv, 3);
                return convertView;
            }
        });
        // One column per avatar and a grid exactly as wide as they are. For example, 4 avatars at
        // density 3, where 31dp is 93px, make a grid 372px wide and 78px high.
        int number = headImgs != null ? headImgs.length() : 0;
        gridFollowView.setNumColumns(number);
        int gridWidth = DensityUtils.dp2px(this, 31.0F) * number;
        gridFollowView.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, DensityUtils.dp2px(this, 26.0F)));

        View moreBtn = findViewById(R.id.view_more_user);
        moreBtn.setVisibility(View.VISIBLE);
        ((TextView) headView.findViewById(R.id.tv_num)).setText(String.format(getString(R.string.ds_follow_collect_text), data.optString("collectNum")));
        // The view-more button shows only when collectNum exceeds 6: a value of 7 shows it and 6
        // hides it.
        if (data.optInt("collectNum") > 6) {
            moreBtn.setVisibility(View.VISIBLE);
        } else {
            moreBtn.setVisibility(View.GONE);
        }
        updateCollectState();

        ((TextView) headView.findViewById(R.id.comment_title_tv)).setText(getString(R.string.ds_dynamic_comment) + "(" + data.optString("commentNum") + ")");

        // The header's own comment button opens the same reply editor as the bottom bar.
        TextView commentBtn = headView.findViewById(R.id.add_comment_tv);
        commentBtn.setBackground(ShapeDrawables.createRoundedDrawable(activityContext, Color.parseColor("#00B3F5"), 50));
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddCommentActivity();
            }
        });
        // The bottom bar's comment count comes from the fresh detail, matching the header title
        // above.
        commentTv.setText(dynamicInfo.optString("commentNum"));
    }

    /**
     * Same pattern as updateCollectState, for the like counter. It draws from dynamicInfo and
     * captures isLike. On a tap it adjusts likesNum and isLike, sends the request, then redraws,
     * which also replaces the listener.
     */
    private void updateLikeState() {
        likeTv.setText(dynamicInfo.optString("likesNum"));
        boolean isLike = dynamicInfo.optInt("isLike") == 1;
        if (isLike) {
            likeTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_like_pre), null, null);
            likeTv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            likeTv.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.icon_ds_like_nor), null, null);
            likeTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        likeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    int num = dynamicInfo.optInt("likesNum");
                    if (isLike) {
                        // Unliking at a count of 0 does nothing. For example, likesNum 3 and not
                        // liked becomes 4 and liked.
                        if (num < 1) {
                            return;
                        }
                        dynamicInfo.put("likesNum", dynamicInfo.optInt("likesNum") - 1);
                        dynamicInfo.put("isLike", 0);
                        requestLike(dynamicInfo.optString("id"), false);
                    } else {
                        dynamicInfo.put("likesNum", dynamicInfo.optInt("likesNum") + 1);
                        dynamicInfo.put("isLike", 1);
                        requestLike(dynamicInfo.optString("id"), true);
                    }
                    updateLikeState();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One callback for detail and comment replies. resetState is called before any early return,
     * so it also runs for errors.
     */
    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object data) {
        super.onTaskResult(taskType, data);
        commentListView.resetState();
        // Any non-JSONObject reply to a load-more undoes the increment from onLoadMore. For
        // example, if page 3 fails, page returns to 2 and the next load-more asks for 3 again.
        // Refreshes keep page at 1.
        if (!(data instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_DSLA_Activity_Comment_List && !refreshing && page > 1) {
            page--;
        }
        // An Error reply is shown as a message and stops processing; other non-JSON data returns
        // quietly below.
        if (data instanceof Error) {
            Error e = (Error) data;
            showSimpleMessage(e.getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (data instanceof JSONObject) {
            jsonObject = (JSONObject) data;
        }
        if (jsonObject == null) {
            return;
        }
        switch (taskType) {
            case TaskType_DSLA_Activity_Dynamic_Detail:
                bindDetail(jsonObject);
                break;
            case TaskType_DSLA_Activity_Comment_List:
                JSONArray jsonArray = jsonObject.optJSONArray("records");
                // A refresh replaces the list; a load-more joins the new page to the earlier ones
                // through mergeJsonArrays.
                if (refreshing) {
                    comments = jsonArray;
                } else {
                    comments = MiscUtils.mergeJsonArrays(comments, jsonArray);
                }
                // A full page enables load-more; with the default pageSize, 20 records enable it
                // while 7, or a missing array, disable it.
                if (jsonArray != null && jsonArray.length() >= pageSize) {
                    commentListView.setRemoreable(true);
                } else {
                    commentListView.setRemoreable(false);
                }
                commentAdapter.setData(comments);
                break;
        }
    }

    /**
     * The order matters. Data is loaded before initView reads it. The header is inflated before
     * initView and initListView use it. The list is set up before startRefresh uses
     * commentListView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_starter_dynamic_detail);
        loadCachedData();
        inflateHeadView();
        initView();
        initListView();
        commentListView.startRefresh();
    }

    /**
     * Events from other screens: an edited post re-requests the detail, an edited comment
     * refreshes the list after a delay, and a collect event updates one media item.
     */
    @Override
    public void onEventMainThread(EventMessage event) {
        super.onEventMainThread(event);
        switch ((EventType) event.type) {
            case Event_DS_Dynamic_Edit:
                requestDynamicDetail();
                break;
            case Event_DS_Comment_Edit:
                // The refresh is posted through a Handler created on this thread, with a delay of
                // 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        commentListView.startRefresh();
                    }
                }, 2000);
                break;
            case Event_DS_Collect:
                // The extra is cast to JSONObject; its "id" and "isCollect" name the media item
                // and its new flag.
                JSONObject object = (JSONObject) event.extra;
                JSONArray array = mediaAdapter.getData();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        // Matches by string id and writes the new flag into every matching entry
                        // of the grid's array in place.
                        if (array.optJSONObject(i).optString("id").equals(object.optString("id"))) {
                            try {
                                array.optJSONObject(i).put("isCollect", object.optInt("isCollect"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }
}
