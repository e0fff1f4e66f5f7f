/*
 * Binds one JSON entry from a feed array into a card that shows the author, text,
 * like/comment/view/collect counters, up to three cover images and an optional menu. bindItem
 * derives cellWidth from the screen width and sizes the covers from it. Its click handlers change
 * the same JSONObject in place and call bindItem again to redraw. Like and collect taps update
 * counts locally and send requests through UserSession. Menu actions go through showMenu and
 * handleMenuClick, and sendDynamic publishes or deletes an entry, then posts an EventBus event
 * when it gets a JSON result. Before the editor or detail screen opens, the item is stored in
 * LessonStore.courseData, and editMode changes what the menu offers.
 */
package hk.calberio.kdg.belvaria.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.belvaria.BelvaRiaAddDynamicActivity;
import hk.calberio.kdg.belvaria.BelvaRiaDynamicDetailActivity;
import hk.calberio.kdg.belvaria.util.LessonStore;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;

import com.prirario.widget.ViewHolder;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the card layout and per-card sizing state. cellWidth is recomputed on every bindItem call,
 * so it always reflects the most recently bound item.
 */
public class BelvaRiaDynamicCell extends ViewHolder {
    /**
     * Screen width in pixels, read once in the constructor. Every cover size comes from it through
     * cellWidth.
     */
    private int screenWidth;
    /**
     * Width available for covers: the screen width minus two spacings for plain and draft cards,
     * or minus three for published group cards. With a 1080 px screen and spacing 48, that gives
     * 984 or 936.
     */
    private int cellWidth;
    /**
     * Computed from the inherited context while the instance initializes, which happens after the
     * superclass constructor returns, so it relies on that constructor having set context. The
     * same 16 dp value is also used for card margins.
     */
    int spacing = DensityUtils.dp2px(context, 16);
    private boolean editMode;// when set, the menu only offers cancelling the collection
    /**
     * One dialog per cell, shown by sendDynamic and dismissed in its result callback.
     */
    private LoadingDialog loadingDialog;

    /**
     * A layoutId of 0 selects the default list cell layout. Any other layout must contain every
     * view id that bindItem looks up.
     */
    public BelvaRiaDynamicCell(Context context, int layoutId) {
        super(context, layoutId == 0 ? R.layout.listcell_belvaria_dynamic : layoutId);
        screenWidth = DisplayUtils.getScreenWidth(context);
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Only whether this key is present is tested, not its value. Group items that carry it show
     * the lesson name heading.
     */
    public static final String ITEMS_TITLE_KEY = "items_title";

    /**
     * Redraws the whole card from the element of jsonArray at position. The click handlers change
     * that element and call this method again, so each view state is set on both branches to
     * overwrite the previous bind. A missing element gives a null item, and the first optBoolean
     * call then throws.
     */
    public void bindItem(final JSONArray jsonArray, final int position) {
        final JSONObject item = jsonArray.optJSONObject(position);
        LinearLayout dynamic_layout = this.itemView.findViewById(R.id.dynamic_layout);
        dynamic_layout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));
        // Published group cards lose one extra spacing from their width, while drafts and plain
        // cards lose two spacings in total.
        if (item.optBoolean("isGroup")) {
            if (item.optBoolean("isDraft")) {
                cellWidth = screenWidth - spacing * 2;
            } else {
                cellWidth = screenWidth - spacing * 3;
            }
        } else {
            cellWidth = screenWidth - spacing * 2;
        }
        ImageView user_head_img = this.itemView.findViewById(R.id.user_head_img);
        TextView user_name_tv = this.itemView.findViewById(R.id.user_name_tv);
        TextView create_time_tv = this.itemView.findViewById(R.id.create_time_tv);
        ImageView memu_img = this.itemView.findViewById(R.id.memu_img);
        TextView content_tv = this.itemView.findViewById(R.id.content_tv);

        ImageLoaderHelper.displayByType(item.optString("userHeadImg"), user_head_img, 3);
        user_name_tv.setText(item.optString("userName"));
        create_time_tv.setText(item.optString("createTime"));
        // Empty or absent content hides the text view. A status other than 1 later forces it
        // visible again with the deleted-entry text.
        if (TextUtils.isEmpty(item.optString("content"))) {
            content_tv.setVisibility(View.GONE);
        } else {
            content_tv.setVisibility(View.VISIBLE);
            content_tv.setText(item.optString("content"));
        }
        ImageView like_img = this.itemView.findViewById(R.id.like_img);
        TextView like_tv = this.itemView.findViewById(R.id.like_tv);
        TextView comment_tv = this.itemView.findViewById(R.id.comment_tv);
        TextView view_tv = this.itemView.findViewById(R.id.view_tv);
        ImageView collect_img = this.itemView.findViewById(R.id.collect_img);
        TextView collect_tv = this.itemView.findViewById(R.id.collect_tv);

        // Counters are shown as raw strings, so a missing key shows empty text.
        like_tv.setText(item.optString("likesNum"));
        comment_tv.setText(item.optString("commentNum"));
        view_tv.setText(item.optString("viewNum"));
        collect_tv.setText(item.optString("collectNum"));
        // Only the integer 1 counts as liked or collected, and absent values read as 0. The
        // listeners below capture these final values, which is why a tap rebinds the card rather
        // than flipping state on its own.
        final boolean isLike = item.optInt("isLike") == 1 ? true : false;
        final boolean isCollect = item.optInt("isCollect") == 1 ? true : false;
        if (isLike) {
            like_img.setImageResource(R.drawable.icon_ds_like_pre);
            like_tv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            like_img.setImageResource(R.drawable.icon_ds_like_nor);
            like_tv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        if (isCollect) {
            collect_img.setImageResource(R.drawable.icon_ds_collect_pre);
            collect_tv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            collect_img.setImageResource(R.drawable.icon_ds_collect_nor);
            collect_tv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        like_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If the item is already liked and the count is below 1, the tap does nothing,
                    // so the count never goes negative. Otherwise the count and flag change
                    // locally before the request is sent, and likeDynamic passes no listener, so
                    // the outcome is never checked.
                    int likesNum = item.optInt("likesNum");
                    if (isLike) {
                        if (likesNum < 1) {
                            return;
                        }
                        item.put("likesNum", item.optInt("likesNum") - 1);
                        item.put("isLike", 0);
                        likeDynamic(item.optString("id"), false);
                    } else {
                        item.put("likesNum", item.optInt("likesNum") + 1);
                        item.put("isLike", 1);
                        likeDynamic(item.optString("id"), true);
                    }
                    // Rebinding refreshes the icon, colour and count, and recreates the listeners
                    // so they capture the new isLike.
                    bindItem(jsonArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        collect_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Follows the same pattern as likes. collectDynamic also needs activityId, and
                    // its result posts a collect event.
                    int collectNum = item.optInt("collectNum");
                    if (isCollect) {
                        if (collectNum < 1) {
                            return;
                        }
                        item.put("collectNum", item.optInt("collectNum") - 1);
                        item.put("isCollect", 0);
                        collectDynamic(item.optString("activityId"), item.optString("id"), false);
                    } else {
                        item.put("collectNum", item.optInt("collectNum") + 1);
                        item.put("isCollect", 1);
                        collectDynamic(item.optString("activityId"), item.optString("id"), true);
                    }
                    bindItem(jsonArray, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        RelativeLayout cover_layout = this.itemView.findViewById(R.id.cover_layout);
        ImageView cover1_img = this.itemView.findViewById(R.id.cover1_img);
        ImageView cover2_img = this.itemView.findViewById(R.id.cover2_img);
        ImageView cover3_img = this.itemView.findViewById(R.id.cover3_img);
        TextView resources_num_tv = this.itemView.findViewById(R.id.resources_num_tv);
        // Badge for resources beyond the shown covers: a resourcesNum of 5 with 3 covers shows
        // "+2". A null cover list throws from length(), and the catch then hides the badge.
        resources_num_tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#55000000"), 4));
        JSONArray cover_img_list = item.optJSONArray("coverImgList");
        try {
            int num = item.optInt("resourcesNum") - cover_img_list.length();
            if (num > 0) {
                resources_num_tv.setVisibility(View.VISIBLE);
                resources_num_tv.setText("+" + num);
            } else {
                resources_num_tv.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            resources_num_tv.setVisibility(View.GONE);
        }
        // Sets the initial cover visibility. The status check near the end of bindItem may
        // override it for removed entries.
        if (cover_img_list == null || cover_img_list.length() == 0) {
            cover_layout.setVisibility(View.GONE);
        } else {
            cover_layout.setVisibility(View.VISIBLE);
            if (cover_img_list.length() == 1) //一张图片，宽大于高
            {
                cover1_img.setVisibility(View.VISIBLE);
                cover2_img.setVisibility(View.GONE);
                cover3_img.setVisibility(View.GONE);
                // Division happens before multiplication: a cellWidth of 984 gives 984/4*3 = 738
                // px high.
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(cellWidth, cellWidth / 4 * 3);
                cover1_img.setLayoutParams(layoutParams1);
                ImageLoaderHelper.displayDefault(cover_img_list.optString(0), cover1_img);
            } else if (cover_img_list.length() == 2) //两张图片，均分
            {
                cover1_img.setVisibility(View.VISIBLE);
                cover2_img.setVisibility(View.VISIBLE);
                cover3_img.setVisibility(View.GONE);
                // With a width of 984, each cover is 492 by 369 (984/8 = 123, times 3). The first
                // cover gets new params, which carry no layout rules. The second keeps its
                // existing params object, so any rules from the layout file remain.
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(cellWidth / 2, cellWidth / 8 * 3);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) cover2_img.getLayoutParams();
                layoutParams2.height = cellWidth / 8 * 3;
                layoutParams2.width = cellWidth / 2;
                cover1_img.setLayoutParams(layoutParams1);
                cover2_img.setLayoutParams(layoutParams2);
                ImageLoaderHelper.displayDefault(cover_img_list.optString(0), cover1_img);
                ImageLoaderHelper.displayDefault(cover_img_list.optString(1), cover2_img);
            } else if (cover_img_list.length() >= 3) //多张图片，第一张占8/11
            {
                cover1_img.setVisibility(View.VISIBLE);
                cover2_img.setVisibility(View.VISIBLE);
                cover3_img.setVisibility(View.VISIBLE);
                // 984/11 = 89, so the main cover is 712 by 534 and each small cover is 267 square.
                // Two small heights add up to exactly the main height, and 712 + 267 = 979 leaves
                // the truncated remainder unused. Only the first three URLs are ever drawn.
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(cellWidth / 11 * 8, cellWidth / 11 * 6);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) cover2_img.getLayoutParams();
                layoutParams2.width = cellWidth / 11 * 3;
                layoutParams2.height = cellWidth / 11 * 3;
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) cover3_img.getLayoutParams();
                layoutParams3.width = cellWidth / 11 * 3;
                layoutParams3.height = cellWidth / 11 * 3;
                cover1_img.setLayoutParams(layoutParams1);
                cover2_img.setLayoutParams(layoutParams2);
                cover3_img.setLayoutParams(layoutParams3);
                ImageLoaderHelper.displayDefault(cover_img_list.optString(0), cover1_img);
                ImageLoaderHelper.displayDefault(cover_img_list.optString(1), cover2_img);
                ImageLoaderHelper.displayDefault(cover_img_list.optString(2), cover3_img);
            }
        }
        // The menu listener is always attached, so only the icon's visibility decides whether the
        // menu can be opened.
        memu_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(item);
            }
        });
        // The icon is visible in edit mode, or otherwise only when the item sets editDynamicAuth
        // to 1.
        if (editMode) {
            memu_img.setVisibility(View.VISIBLE);
        } else {
            if (item.optInt("editDynamicAuth") == 1) {
                memu_img.setVisibility(View.VISIBLE);
            } else {
                memu_img.setVisibility(View.GONE);
            }
        }

        // A position-based last flag, used only for bottom margins. It is separate from the item's
        // own "isLast" field, which controls the timeline connector lines.
        boolean isLast = jsonArray.length() - 1 == position ? true : false;
        if (item.optBoolean("isGroup")) {
            RelativeLayout lesson_layout = this.itemView.findViewById(R.id.lesson_layout);
            RelativeLayout date_layout = this.itemView.findViewById(R.id.date_layout);
            View dynamic_line = this.itemView.findViewById(R.id.dynamic_line);
            TextView lesson_tag_tv = this.itemView.findViewById(R.id.lesson_tag_tv);
            TextView draft_tag_tv = this.itemView.findViewById(R.id.draft_tag_tv);
            RelativeLayout draft_edit_layout = this.itemView.findViewById(R.id.draft_edit_layout);
            TextView draft_edit_tv = this.itemView.findViewById(R.id.draft_edit_tv);
            LinearLayout browse_layout = this.itemView.findViewById(R.id.browse_layout);
            // Group cards show the time in time_tv, further down, instead of the header.
            create_time_tv.setVisibility(View.GONE);
            // A draft card shows no timeline and no counters. Instead it gets a top margin, a
            // different background, lesson and draft tags, and an edit button.
            if (item.optBoolean("isDraft")) {
                lesson_layout.setVisibility(View.GONE);
                date_layout.setVisibility(View.GONE);
                dynamic_line.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dynamic_layout.getLayoutParams();
                layoutParams.setMargins(0, spacing, 0, 0);
                dynamic_layout.setLayoutParams(layoutParams);
                dynamic_layout.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDF0F5"), 8));
                lesson_tag_tv.setVisibility(View.VISIBLE);
                lesson_tag_tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDEDED"), 50));
                lesson_tag_tv.setText(item.optString("lessonName"));
                draft_tag_tv.setVisibility(View.VISIBLE);
                draft_tag_tv.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EDEDED"), 50));
                draft_edit_layout.setVisibility(View.VISIBLE);
                browse_layout.setVisibility(View.GONE);
                draft_edit_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Puts the item into LessonStore.courseData first, then opens the add
                        // screen in PAGE_TYPE_EDIT.
                        LessonStore.courseData = item;
                        Intent intent = new Intent(context, BelvaRiaAddDynamicActivity.class);
                        intent.putExtra("pageType", BelvaRiaAddDynamicActivity.PAGE_TYPE_EDIT);
                        context.startActivity(intent);
                    }
                });
                // Returning here skips the card click listener and the status check below. A draft
                // card therefore has no tap action and never shows the deleted text.
                this.itemView.setOnClickListener(null);
                return;
            } else {
                lesson_layout.setVisibility(View.VISIBLE);
                date_layout.setVisibility(View.VISIBLE);
                dynamic_line.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dynamic_layout.getLayoutParams();
                // Clears the top margin that a previous draft bind of this view may have set.
                layoutParams.setMargins(0, 0, 0, 0);
                dynamic_layout.setLayoutParams(layoutParams);
                lesson_tag_tv.setVisibility(View.GONE);
                draft_tag_tv.setVisibility(View.GONE);
                draft_edit_layout.setVisibility(View.GONE);
                browse_layout.setVisibility(View.VISIBLE);

                this.itemView.findViewById(R.id.lesson_dot_view).setBackground(ShapeDrawables.createStrokedDrawable(context, 8, Color.parseColor("#99C81F"), Color.parseColor("#7EB900"), 5));
                this.itemView.findViewById(R.id.time_dot_view).setBackground(ShapeDrawables.createStrokedDrawable(context, 8, Color.parseColor("#F1F5FA"), Color.parseColor("#2EC2EF"), 5));
                TextView time_tv = this.itemView.findViewById(R.id.time_tv);
                time_tv.setText(item.optString("createTime"));
                TextView lesson_name_tv = this.itemView.findViewById(R.id.lesson_name_tv);
                // Overrides the VISIBLE set a few lines earlier, so the heading appears only on
                // items that carry ITEMS_TITLE_KEY.
                if (item.has(ITEMS_TITLE_KEY)) {
                    lesson_layout.setVisibility(View.VISIBLE);
                    lesson_name_tv.setText(item.optString("lessonName"));
                } else {
                    lesson_layout.setVisibility(View.GONE);
                }
                // The item's own isLast flag hides both connector lines with INVISIBLE, which
                // keeps their space in the layout.
                if (item.optBoolean("isLast")) {
                    dynamic_line.setVisibility(View.INVISIBLE);
                    this.itemView.findViewById(R.id.time_bottom_line).setVisibility(View.INVISIBLE);
                } else {
                    dynamic_line.setVisibility(View.VISIBLE);
                    this.itemView.findViewById(R.id.time_bottom_line).setVisibility(View.VISIBLE);
                }
                // Only the final row of the array gets bottom spacing. Every other row has it
                // reset to 0, in case an earlier bind of this view set it.
                if (isLast) {
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) dynamic_layout.getLayoutParams();
                    layoutParams2.bottomMargin = spacing;
                    dynamic_layout.setLayoutParams(layoutParams2);
                } else {
                    LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) dynamic_layout.getLayoutParams();
                    layoutParams2.bottomMargin = 0;
                    dynamic_layout.setLayoutParams(layoutParams2);
                }
            }
        } else {
            create_time_tv.setVisibility(View.VISIBLE);
            // Plain cards get spacing on the top and sides, and bottom spacing only in the last
            // row. Neighbouring cards are therefore separated by a single spacing.
            if (isLast) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dynamic_layout.getLayoutParams();
                layoutParams.setMargins(spacing, spacing, spacing, spacing);
                dynamic_layout.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dynamic_layout.getLayoutParams();
                layoutParams.setMargins(spacing, spacing, spacing, 0);
                dynamic_layout.setLayoutParams(layoutParams);
            }
        }
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is stored before the checks, so even a draft or removed item that is
                // tapped becomes courseData. isDraft is accepted either as boolean true or as int
                // 1.
                LessonStore.courseData = item;
                if (item.optBoolean("isDraft") || item.optInt("isDraft") == 1) {
                    return;
                }
                // Only status 1 opens the detail screen, which receives the id as a string.
                if (item.optInt("status") != 1) {
                    return;
                }
                Intent intent = new Intent(context, BelvaRiaDynamicDetailActivity.class);
                intent.putExtra("id", item.optString("id"));
                context.startActivity(intent);
            }
        });
        LinearLayout browse_layout = this.itemView.findViewById(R.id.browse_layout);
        // Any status other than 1, including a missing one that reads as 0, shows the deleted text
        // and hides the covers and counters. Status 1 recomputes cover visibility, because an
        // earlier bind of this view may have hidden it.
        if (item.optInt("status") != 1) {
            content_tv.setText(R.string.ds_dynamic_delete);
            content_tv.setVisibility(View.VISIBLE);
            cover_layout.setVisibility(View.GONE);
            browse_layout.setVisibility(View.GONE);
        } else {
            cover_layout.setVisibility(cover_img_list == null || cover_img_list.length() == 0 ? View.GONE : View.VISIBLE);
            browse_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read by bindItem and showMenu, so set it before binding for the menu icon to match.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Builds a new bottom dialog on each tap. In edit mode only the cancel-collect entry is shown.
     * Otherwise the send entry appears only for drafts, and edit and delete keep whatever
     * visibility the layout declares.
     */
    private void showMenu(final JSONObject item) {
        final CommonBottomMenuDialog menuDialog = new CommonBottomMenuDialog(context, R.layout.dialog_ds_edit);
        if (editMode) {
            menuDialog.getDialog().findViewById(R.id.dialog_cancel_collect).setVisibility(View.VISIBLE);
            menuDialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.GONE);
            menuDialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(View.GONE);
            menuDialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(View.GONE);
        } else {
            if (item.optBoolean("isDraft")) {
                menuDialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.VISIBLE);
            } else {
                menuDialog.getDialog().findViewById(R.id.dialog_send).setVisibility(View.GONE);
            }
        }
        menuDialog.setMenuListener(viewId -> handleMenuClick(item, menuDialog, viewId));
        menuDialog.show();
    }

    /**
     * Every branch ends with the menu dismissed. For delete, the confirmation dialog is separate
     * and stays open after the menu closes.
     */
    private void handleMenuClick(JSONObject item, CommonBottomMenuDialog menuDialog, int viewId) {
        switch (viewId) {
            case R.id.dialog_cancel_collect://取消收藏
                // Unlike the collect icon, this sends the request without changing the local count
                // or rebinding. The card only updates through whoever listens for the collect
                // event posted from collectDynamic's result.
                collectDynamic(item.optString("activityId"), item.optString("id"), false);
                break;
            case R.id.dialog_send:
                sendDynamic(true, item.optString("id"));
                break;
            case R.id.dialog_edit:
                LessonStore.courseData = item;
                Intent intent = new Intent(context, BelvaRiaAddDynamicActivity.class);
                intent.putExtra("pageType", BelvaRiaAddDynamicActivity.PAGE_TYPE_EDIT);
                context.startActivity(intent);
                break;
            case R.id.dialog_delete:
                // Deletion runs only from the confirm callback. The cancel callback is empty.
                showMessage(context.getString(R.string.ds_tips8), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        sendDynamic(false, item.optString("id"));
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {

                    }
                });
                break;
        }
        menuDialog.dismissDialog();
    }

    /**
     * Sends a collect or uncollect request, passing 1 or 0 from the flag. The result callback
     * posts Event_DS_Collect whatever the result holds, including an error, and the other
     * callbacks do nothing.
     */
    private void collectDynamic(String activityId, String dynamicId, boolean isCollect) {
        HashMap handler = UserSession.buildActivityCollectParams(activityId, 1, dynamicId, isCollect ? 1 : 0);
        UserSession.getInstance(context).executeTask(handler, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType taskType) {
            }

            @Override
            public void onTaskProgress(ApiTask.TaskType taskType, int progress, int total) {
            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType taskType, Object responseData, Object param) {
            }

            @Override
            public void onTaskResult(ApiTask.TaskType taskType, Object result) {
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect));
            }

            @Override
            public void onTaskEnd(ApiTask.TaskType taskType) {
            }
        });
    }

    private void likeDynamic(String dynamicId, boolean isLike) {
        // The request is sent with a null listener, so no result is handled here.
        HashMap handler = UserSession.buildDslaActivityLikeParams(1, dynamicId, isLike ? 1 : 0);
        UserSession.getInstance(context).executeTask(handler, null);
    }

    /**
     * isSend true publishes the draft through the release request, and false deletes the entry.
     * The loading dialog appears before the request.
     */
    private void sendDynamic(final boolean isSend, String dynamicId) {
        loadingDialog.show();
        HashMap handler;
        if (isSend) {
            handler = UserSession.buildDslaDynamicReleaseParams(dynamicId);
        } else {
            handler = UserSession.buildActivityDynamicDeleteParams(dynamicId);
        }
        UserSession.getInstance(context).executeTask(handler, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType taskType) {

            }

            @Override
            public void onTaskProgress(ApiTask.TaskType taskType, int progress, int total) {

            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType taskType, Object responseData, Object param) {

            }

            @Override
            public void onTaskResult(ApiTask.TaskType taskType, Object result) {
                // Returns without doing anything when context is null. Otherwise the loading
                // dialog is dismissed before the result is inspected.
                if (context == null) {
                    return;
                }
                loadingDialog.dismiss();
                // An Error result shows its message in a dialog with no callbacks. A result that
                // is neither an Error nor a JSONObject ends here with nothing shown.
                if (result instanceof Error) {
                    showMessage(((Error) result).getMessage(), null, null);
                    return;
                }
                JSONObject jsonObject = null;
                if (result instanceof JSONObject) {
                    jsonObject = (JSONObject) result;
                }
                if (jsonObject == null) {
                    return;
                }
                // Only JSONObject results post the edit event. Inside this anonymous listener,
                // this.getClass() is the listener's class, not the cell's.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Dynamic_Edit, this.getClass()));
            }

            @Override
            public void onTaskEnd(ApiTask.TaskType taskType) {

            }
        });
    }

    /**
     * Shows a dialog with no title that cannot be dismissed by back or by tapping outside. A null
     * callback leaves that button's default listener in place, and any exception while building or
     * showing the dialog is printed and swallowed.
     */
    protected void showMessage(String message, MsgDialog.ConfirmCallback confirmCallback, MsgDialog.CancelCallback cancelCallback) {
        try {
            final MsgDialog msgDialog = new MsgDialog(context, null, null, message);
            msgDialog.setCancelable(false);
            msgDialog.setCanceledOnTouchOutside(false);
            if (null != confirmCallback) {
                msgDialog.setConfirmListener(confirmCallback);
            }
            if (null != cancelCallback) {
                msgDialog.setCancelListener(cancelCallback);
            }
            msgDialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
