/*
 * View holder that renders one comment from a JSON array into a list cell and lets the user like,
 * collect, delete or uncollect it. bindComment reads the comment object at the given index, fills
 * the texts, icons and margins, and installs click listeners. Like and collect clicks edit that
 * same JSON object in place, rebind the cell at once, and then send the matching request through
 * UserSession. Deletion goes through the bottom menu and a confirm dialog, and collect and delete
 * responses are announced by posting EventBus events. setFirstItem and setCollectMode only change
 * what the next bindComment call draws.
 */
package hk.calberio.kdg.belvaria.weight;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hk.calberio.kdg.R;
import hk.calberio.kdg.calendar.dialog.CommonBottomMenuDialog;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentItemView extends ViewHolder {
    /**
     * Set through setFirstItem; when true, bindComment drops the top margin of the card.
     */
    private boolean firstItem;
    /**
     * Created once per holder and shown only while a delete request runs.
     */
    private LoadingDialog loadingDialog;
    /**
     * True when listing collected comments: the menu icon is always shown and the menu offers only
     * cancel-collect.
     */
    private boolean collectMode;

    /**
     * A layoutId of 0 selects the default comment cell layout.
     */
    public CommentItemView(Context context, int layoutId) {
        super(context, layoutId == 0 ? R.layout.listcell_belvaria_comment : layoutId);
        this.loadingDialog = new LoadingDialog(context);
    }

    /**
     * Builds collect params with the fixed type value 2, the comment id, and 1 or 0 for collected;
     * the listener reacts only in onTaskResult.
     */
    private void sendCollectRequest(String activityId, String commentId, boolean collected) {
        HashMap<String, Object> params = UserSession.buildActivityCollectParams(activityId, 2, commentId, collected ? 1 : 0);
        UserSession.getInstance(this.context).executeTask(params, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType type) {
            }

            @Override
            public void onTaskResult(ApiTask.TaskType type, Object result) {
                // Posted for any result, success or error, so listeners refresh collect state
                // either way.
                EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Collect));
            }

            @Override
            public void onTaskProgress(ApiTask.TaskType type, int progress, int total) {
            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType type, Object cookie, Object error) {
            }

            @Override
            public void onTaskEnd(ApiTask.TaskType type) {
            }
        });
    }

    private void sendLikeRequest(String commentId, boolean liked) {
        HashMap<String, Object> params = UserSession.buildDslaActivityLikeParams(2, commentId, liked ? 1 : 0);
        // No listener is given, so the response is not observed here; the like count and flag were
        // already changed locally by the click handler.
        UserSession.getInstance(this.context).executeTask(params, null);
    }

    private void sendDeleteRequest(String commentId) {
        // Dismissed only in onTaskResult.
        loadingDialog.show();
        HashMap<String, Object> params = UserSession.buildActivityCommentDeleteParams(commentId);
        UserSession.getInstance(this.context).executeTask(params, new ApiTask.ResponseListener() {
            @Override
            public void onTaskStart(ApiTask.TaskType type) {
            }

            @Override
            public void onTaskResult(ApiTask.TaskType type, Object result) {
                // If the holder's context is gone, the listener returns before dismissing the
                // loading dialog.
                if (context == null) {
                    return;
                }
                loadingDialog.dismiss();
                JSONObject response = result instanceof JSONObject ? (JSONObject) result : null;
                // An Error result shows its message in a dialog with no callbacks; a JSONObject
                // result posts an edit event; any other result type does nothing after the
                // dismiss.
                if (result instanceof Error) {
                    CommentItemView.this.showMessageDialog(((Error) result).getMessage(), null, null);
                } else if (response != null) {
                    // getClass() is called on this anonymous listener, so the event carries the
                    // listener's class rather than CommentItemView.
                    EventBus.getDefault().post(new EventMessage(EventType.Event_DS_Comment_Edit, getClass()));
                }
            }

            @Override
            public void onTaskProgress(ApiTask.TaskType type, int progress, int total) {
            }

            @Override
            public void onTaskSuccess(ApiTask.TaskType type, Object cookie, Object error) {
            }

            @Override
            public void onTaskEnd(ApiTask.TaskType type) {
            }
        });
    }

    /**
     * 显示操作评论信息菜单
     */
    private void showEditMenu(final JSONObject objData) {
        final CommonBottomMenuDialog dialog = new CommonBottomMenuDialog(this.context, R.layout.dialog_ds_edit);
        // Visibility 0 is VISIBLE and 8 is GONE: collect mode keeps only cancel-collect of these
        // four entries; otherwise send and edit are hidden and delete stays as the layout defines
        // it.
        if (this.collectMode) {
            dialog.getDialog().findViewById(R.id.dialog_cancel_collect).setVisibility(0);
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(8);
            dialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(8);
            dialog.getDialog().findViewById(R.id.dialog_delete).setVisibility(8);
        } else {
            dialog.getDialog().findViewById(R.id.dialog_send).setVisibility(8);
            dialog.getDialog().findViewById(R.id.dialog_edit).setVisibility(8);
        }
        // The lambda captures objData, so the chosen action applies to the comment the menu was
        // opened for.
        dialog.setMenuListener((menuId) -> handleMenuClick(objData, dialog, menuId));
        dialog.show();
    }

    private void handleMenuClick(JSONObject objData, CommonBottomMenuDialog dialog, int menuId) {
        // Cancel-collect sends an uncollect request directly, delete asks for confirmation first,
        // and any other id only closes the menu.
        if (menuId != R.id.dialog_cancel_collect) {
            if (menuId == R.id.dialog_delete) {
                // The delete request is sent only from the confirm callback; cancelling does
                // nothing.
                showMessageDialog(this.context.getString(R.string.ds_tips9), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        CommentItemView.this.sendDeleteRequest(objData.optString("id"));
                    }
                }, new MsgDialog.CancelCallback() {
                    @Override
                    public void onClick() {
                    }
                });
            }
        } else {
            sendCollectRequest(objData.optString("activityId"), objData.optString("id"), false);
        }
        // The menu closes in every case, before the confirm dialog for delete is answered.
        dialog.dismissDialog();
    }

    /**
     * Draws the comment at position and installs listeners that close over comments and position,
     * so a click rebinds the same slot; call it again after changing collectMode or firstItem.
     */
    public void bindComment(final JSONArray comments, final int position) {
        boolean isLiked;
        final boolean isCollected;
        final JSONObject objData = comments.optJSONObject(position);
        LinearLayout contentLayout = (LinearLayout) this.itemView.findViewById(R.id.content_layout);
        contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(this.context, -1, 8));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        int marginOffset = DensityUtils.dpToPx(this.context, 16.0f);
        // Margins are 16 dp converted to pixels: the first item has no top margin, the last item
        // has margins on all sides, and any other item has no bottom margin. firstItem is checked
        // first, so a single-item list flagged first keeps top 0 and bottom 16 dp.
        if (this.firstItem) {
            params.setMargins(marginOffset, 0, marginOffset, marginOffset);
            contentLayout.setLayoutParams(params);
        } else if (comments.length() - 1 == position) {
            params.setMargins(marginOffset, marginOffset, marginOffset, marginOffset);
            contentLayout.setLayoutParams(params);
        } else {
            params.setMargins(marginOffset, marginOffset, marginOffset, 0);
            contentLayout.setLayoutParams(params);
        }
        ImageView headImg = (ImageView) this.itemView.findViewById(R.id.user_head_img);
        TextView userNameTv = (TextView) this.itemView.findViewById(R.id.user_name_tv);
        TextView createTimeTv = (TextView) this.itemView.findViewById(R.id.create_time_tv);
        ImageView menuImg = (ImageView) this.itemView.findViewById(R.id.memu_img);
        TextView contentTv = (TextView) this.itemView.findViewById(R.id.content_tv);
        ImageLoaderHelper.displayByType(objData.optString("userHeadImg"), headImg, 3);
        userNameTv.setText(objData.optString("userName"));
        createTimeTv.setText(objData.optString("createTime"));
        contentTv.setText(objData.optString("content"));
        TextView descTextView = (TextView) this.itemView.findViewById(R.id.desc_tv);
        TextView authorTvadd = (TextView) this.itemView.findViewById(R.id.teacher_name_tv);
        TextView lessonTv = (TextView) this.itemView.findViewById(R.id.lesson_tv);
        JSONObject commentSourcesDto = objData.optJSONObject("commentSourcesDto");
        // Missing source info clears the three fields, since a reused cell could still show the
        // previous comment's text.
        if (commentSourcesDto != null) {
            descTextView.setText(commentSourcesDto.optString("content"));
            authorTvadd.setText(commentSourcesDto.optString("userName"));
            lessonTv.setText(commentSourcesDto.optString("lessonName"));
        } else {
            descTextView.setText("");
            authorTvadd.setText("");
            lessonTv.setText("");
        }
        ImageView likeImg = (ImageView) this.itemView.findViewById(R.id.like_img);
        TextView likeTv = (TextView) this.itemView.findViewById(R.id.like_tv);
        TextView viewTv = (TextView) this.itemView.findViewById(R.id.view_tv);
        TextView collectTv = (TextView) this.itemView.findViewById(R.id.collect_tv);
        ImageView collectImg = (ImageView) this.itemView.findViewById(R.id.collect_img);
        likeTv.setText(objData.optString("likesNum"));
        viewTv.setText(objData.optString("viewNum"));
        collectTv.setText(objData.optString("collectNum"));
        // Only the value 1 counts as liked or collected; a missing key reads as 0.
        if (objData.optInt("isLike") == 1) {
            isLiked = true;
        } else {
            isLiked = false;
        }
        if (objData.optInt("isCollect") == 1) {
            isCollected = true;
        } else {
            isCollected = false;
        }
        if (isLiked) {
            likeImg.setImageResource(R.drawable.icon_ds_like_pre);
            likeTv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            likeImg.setImageResource(R.drawable.icon_ds_like_nor);
            likeTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        if (isCollected) {
            collectImg.setImageResource(R.drawable.icon_ds_collect_pre);
            collectTv.setTextColor(Color.parseColor("#00B3F5"));
        } else {
            collectImg.setImageResource(R.drawable.icon_ds_collect_nor);
            collectTv.setTextColor(Color.parseColor("#9C9C9C"));
        }
        // The state is captured at bind time; since each click rebinds, the new listeners capture
        // the updated state.
        final boolean wasLiked = isLiked;
        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int likeCount = objData.optInt("likesNum");
                    if (wasLiked) {
                        // Unliking at a count below 1 is ignored, so the count never goes below 0
                        // here. Example: likesNum 3 with isLike 1 becomes likesNum 2 and isLike 0,
                        // and an unlike request is sent.
                        if (likeCount < 1) {
                            return;
                        }
                        // The put calls change the object held inside the caller's array, so the
                        // new values stay with the list data after this rebind.
                        objData.put("likesNum", objData.optInt("likesNum") - 1);
                        objData.put("isLike", 0);
                        CommentItemView.this.sendLikeRequest(objData.optString("id"), false);
                    } else {
                        objData.put("likesNum", objData.optInt("likesNum") + 1);
                        objData.put("isLike", 1);
                        CommentItemView.this.sendLikeRequest(objData.optString("id"), true);
                    }
                    // Rebinding redraws icons and counts immediately and replaces these listeners,
                    // before any server reply.
                    CommentItemView.this.bindComment(comments, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        final boolean wasCollected = isCollected;
        collectImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int collectCount = objData.optInt("collectNum");
                    // Same rules as the like handler: an uncollect at a count below 1 is ignored;
                    // otherwise the count and flag change by one before the request is sent.
                    if (wasCollected) {
                        if (collectCount < 1) {
                            return;
                        }
                        objData.put("collectNum", objData.optInt("collectNum") - 1);
                        objData.put("isCollect", 0);
                        CommentItemView.this.sendCollectRequest(objData.optString("activityId"), objData.optString("id"), false);
                    } else {
                        objData.put("collectNum", objData.optInt("collectNum") + 1);
                        objData.put("isCollect", 1);
                        CommentItemView.this.sendCollectRequest(objData.optString("activityId"), objData.optString("id"), true);
                    }
                    CommentItemView.this.bindComment(comments, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        menuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentItemView.this.showEditMenu(objData);
            }
        });
        // The menu icon shows in collect mode, or when the comment has editCommentAuth 1;
        // otherwise it is removed from layout.
        if (this.collectMode) {
            menuImg.setVisibility(0);
        } else if (objData.optInt("editCommentAuth") == 1) {
            menuImg.setVisibility(0);
        } else {
            menuImg.setVisibility(8);
        }
        LinearLayout descLayout = (LinearLayout) this.itemView.findViewById(R.id.desc_layout);
        LinearLayout numLayout = (LinearLayout) this.itemView.findViewById(R.id.browse_layout);
        // Any status other than 1 shows the deleted-comment text and hides the source and count
        // rows; the click listeners set above stay attached.
        if (objData.optInt("status") != 1) {
            contentTv.setText(R.string.ds_comment_delete);
            descLayout.setVisibility(8);
            numLayout.setVisibility(8);
            return;
        }
        // Both rows are made visible again because a recycled cell may have hidden them for a
        // deleted comment.
        descLayout.setVisibility(0);
        numLayout.setVisibility(0);
    }

    /**
     * Read by the next bindComment call and by the next menu opened.
     */
    public void setCollectMode(boolean collectMode) {
        this.collectMode = collectMode;
    }

    public void setFirstItem(boolean firstItem) {
        this.firstItem = firstItem;
    }

    /**
     * Shows a non-cancellable message dialog; null callbacks are simply not set, and any exception
     * while building or showing it is printed and swallowed.
     */
    protected void showMessageDialog(String message, MsgDialog.ConfirmCallback confirmListener, MsgDialog.CancelCallback cancelListener) {
        try {
            MsgDialog dialog = new MsgDialog(this.context, null, null, message);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (confirmListener != null) {
                dialog.setConfirmListener(confirmListener);
            }
            if (cancelListener != null) {
                dialog.setCancelListener(cancelListener);
            }
            dialog.showDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
