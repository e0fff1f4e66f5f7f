/*
 * Binds one push-message JSON object from an array to a list row and wires up its buttons. The row
 * shows the content text, an image, a relative timestamp, the channel's avatar and name, and a dot
 * while the message is unread. Two marker keys on the object change the row's layout. A non-empty
 * CATE_TITLE_TAG value shows a header whose more button opens CommunityNewMessageAllActivity, and
 * a true CATE_NULL swaps the content for a placeholder. Tapping the detail button first reports
 * the read through the registered OnMessageReadListener, then opens a screen chosen by the
 * message's data_type.
 */
package hk.calberio.kdg.community.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.WebViewActivity;
import hk.calberio.kdg.community.ActivityClassDetailActivity;
import hk.calberio.kdg.community.SponsorDetailActivity;
import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.daily.DailyTopicDetailActivity;
import hk.calberio.kdg.eshop.CommentWebActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.OrderDetailActivity;
import hk.welrolor.AppConfig;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ExpandableLayout;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityNewMessageCell extends ViewHolder {
    /**
     * Key read from a message object; any non-empty string stored under it becomes the header text
     * above the row.
     */
    public final static String CATE_TITLE_TAG_KEY = "CATE_TITLE_TAG";
    /**
     * Key read from a message object; when its boolean is true, the row shows only the placeholder
     * layout.
     */
    public final static String CATE_NULL_KEY = "CATE_NULL";

    /**
     * Optional; when it is null, tapping detail opens the target without reporting the read.
     */
    private OnMessageReadListener listener;

    public CommunityNewMessageCell(Context context, int resId) {
        // A resId of 0 selects the default message cell layout.
        super(context, (resId != 0) ? resId : R.layout.listcell_new_message);
    }

    /**
     * Each view's state is set on every call, including in the hidden and empty branches, because
     * a reused holder may still show an earlier message. position must index an object in array;
     * otherwise optJSONObject returns null and the first obj access throws.
     */
    public void bindData(final JSONArray array, int position) {
        JSONObject officialObj;
        final JSONObject obj = array.optJSONObject(position);

        ImageView messageImage = (ImageView) itemView.findViewById(R.id.message_image);
        ImageView channelImg = (ImageView) itemView.findViewById(R.id.channel_img);
        TextView channelName = (TextView) itemView.findViewById(R.id.channel_name_tv);
        TextView channelResume = (TextView) itemView.findViewById(R.id.channel_resume_tv);
        TextView seeDetail = (TextView) itemView.findViewById(R.id.see_detail_tv);
        ExpandableLayout textContent = (ExpandableLayout) itemView.findViewById(R.id.text_content);

        textContent.setTextGravity(Gravity.LEFT);
        textContent.setBackgroundColor(0xffffffff);
        textContent.setTextColor(Color.parseColor("#282828"));
        textContent.setVisibility(View.VISIBLE);
        textContent.setIsPush(true);
        textContent.setTextGravity(Gravity.LEFT);

        // data_type chooses both the content format (12) and the detail target below. optInt gives
        // 0 when the key is missing, which matches no case, so the tap opens nothing.
        final int dataType = obj.optInt("data_type");

        // Type 12 carries a comment: the content is followed, on a new line, by the comment taken
        // from commentJson.
        if (dataType == 12) {
            final JSONObject commentObj = obj.optJSONObject("commentJson");
            if (commentObj != null) {
                // Without a userName, the comment is shown in grey. With one, the name appears in
                // blue, followed by a full-width colon and the uncoloured comment text. Both
                // strings are parsed as HTML.
                if (TextUtils.isEmpty(commentObj.optString("userName"))) {
                    textContent.setText(Html.fromHtml(obj.optString("content")
                            + "<br/>" + "<font color='#9e9e9e'>" + commentObj.optString("commentContent") + "</font>"));
                } else {
                    textContent.setText(Html.fromHtml(obj.optString("content")
                            + "<br/>" + "<font color='#1890FF'>" + commentObj.optString("userName") + "</font>" + "："
                            + commentObj.optString("commentContent")));
                }
            } else {
                // When commentJson is missing, the row falls back to the plain content string.
                textContent.setText(obj.optString("content"));
            }
        } else {
            textContent.setText(obj.optString("content"));
        }

        ImageLoaderHelper.displayRoundedCorner(obj.optString("img"), messageImage, 0, R.drawable.bg_banner_null);
        channelResume.setText(MiscUtils.formatRelativeTimestamp(context, obj.optString("create_time")));

        officialObj = obj.optJSONObject("channel");
        // With no channel object, the avatar load gets an empty URL and the name is blanked, which
        // clears any values left from an earlier row.
        if (officialObj != null) {
            ImageLoaderHelper.displayByType(officialObj.optString("head_img"), channelImg, 3);
            channelName.setText(officialObj.optString("name"));
        } else {
            ImageLoaderHelper.displayByType("", channelImg, 3);
            channelName.setText("");
        }

        View contentLayout = itemView.findViewById(R.id.content_layout);
        contentLayout.setBackground(ShapeDrawables.createStrokedDrawable(context, 5, Color.WHITE, Color.parseColor("#ededed"), 1));

        final JSONObject user = obj.optJSONObject("user");
        View readDot = itemView.findViewById(R.id.read_dot);
        // The dot shows only when a user object exists and its isRead is false; a missing user
        // hides it.
        if (user != null) {
            if (user.optBoolean("isRead")) {
                readDot.setVisibility(View.GONE);
            } else {
                readDot.setVisibility(View.VISIBLE);
            }
        } else {
            readDot.setVisibility(View.GONE);
        }

        LinearLayout topLayout = (LinearLayout) itemView.findViewById(R.id.top_layout);
        TextView dateTV = itemView.findViewById(R.id.date_tv);

        // optString returns an empty string for a missing key, so rows without the tag hide the
        // header.
        if (!TextUtils.isEmpty(obj.optString(CATE_TITLE_TAG_KEY))) {
            topLayout.setVisibility(View.VISIBLE);
            dateTV.setText(obj.optString(CATE_TITLE_TAG_KEY));
            // The more button opens the all-messages screen with no extras, so that screen's "id"
            // extra reads as null.
            itemView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, CommunityNewMessageAllActivity.class);
                    context.startActivity(intent);
                }
            });
        } else {
            topLayout.setVisibility(View.GONE);
            dateTV.setText("");
        }

        seeDetail.setBackground(ShapeDrawables.createStrokedDrawable(context, 2, 0, Color.parseColor("#08b8bf"), 1));

        seeDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;

                // Reports the read only when a listener is set, a user object exists and that user
                // is unread; otherwise only navigation happens.
                if (listener != null && user != null && !user.optBoolean("isRead")) {
                    String messageId = obj.optString("id");
                    String studentUserId = "";
                    String userId = "";

                    if (user != null) {
                        studentUserId = user.optString("studentUserId");
                        userId = user.optString("userId");
                    }

                    // Arguments are passed in this order: message id, user id, then student user
                    // id.
                    listener.onMessageRead(messageId, userId, studentUserId);
                }

                // The read report does not wait for a result; the target screen opens in the same
                // tap.
                switch (dataType) {
                    case 1: {  // 每日一课
                        intent = DailyArticleDetailActivity.createIntent(context, obj, obj.optString("data_id"));
                        break;
                    }

                    case 2: {  // 每日一课专题
                        intent = DailyTopicDetailActivity.createIntentWithId(context, obj.toString(), obj.optString("data_id"));
                        break;
                    }

                    case 4: {  // 活动课程
                        // Cases 4 and 5 open the same screen and differ only in the last argument,
                        // 1 or 2.
                        intent = ActivityClassDetailActivity.createIntent(context, obj.optString("data_id"), null, 1);
                        break;
                    }

                    case 5: {  // 大型活动
                        intent = ActivityClassDetailActivity.createIntent(context, obj.optString("data_id"), null, 2);
                        break;
                    }

                    case 6: {  // 商品
                        intent = new Intent(context, EShopGoodsDetailActivity.class);
                        intent.putExtra("id", obj.optString("data_id"));
                        break;
                    }

                    case 7: {
                        intent = new Intent(context, CommunityMerchantsActivity.class);
                        intent.putExtra("id", obj.optString("data_id"));
                        break;
                    }

                    case 8: {  // 赞助
                        intent = new Intent(context, SponsorDetailActivity.class);
                        intent.putExtra("id", obj.optString("data_id"));
                        break;
                    }

                    case 9: {  // 订单
                        intent = new Intent(context, OrderDetailActivity.class);
                        intent.putExtra("pageType", 0);
                        // The order screen gets pageType 0 and a JSON string holding only the id.
                        // For example, a data_id of 123 becomes {"id":"123"}.
                        JSONObject dataObj = new JSONObject();
                        try {
                            dataObj.put("id", obj.optString("data_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        intent.putExtra("data", dataObj.toString());
                        break;
                    }
                    case 10: {  // 使用url打开
                        final String link = obj.optString("url");
                        // Only a link that fully matches the web URL pattern is opened; otherwise
                        // the case breaks with intent still null, and nothing starts.
                        if (Patterns.WEB_URL.matcher(link).matches()) {
                            Uri.parse(link);
                            String openMode = MiscUtils.extractUrlParam(link, "inappwebview");

                            // An inappwebview query value of exactly "1" opens the in-app web
                            // view. Any other or missing value hands the link to the system viewer
                            // through ACTION_VIEW.
                            if (!TextUtils.isEmpty(openMode) && openMode.equals("1")) {
                                intent = new Intent(context, WebViewActivity.class);
                                intent.putExtra("url", link);
                                context.startActivity(intent);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                context.startActivity(intent);
                            }
                            // Returns here because the activity has already been started; falling
                            // through would start it a second time.
                            return;
                        }
                        break;
                    }

                    case 12: {
                        // Uses its own intent variable and starts it here, so intent stays null
                        // and the final start call does not run.
                        Intent commentIntent = new Intent(context, CommentWebActivity.class);
                        // The URL is built from the app's base URL, then the message's url, then a
                        // token parameter joined with '&'. The message url is therefore expected
                        // to already contain a query string.
                        commentIntent.putExtra("url", AppConfig.currentBaseUrl + obj.optString("url") + "&token=" + TaskParams.getInstance(context).getToken());
                        commentIntent.putExtra("title", context.getString(R.string.eshop_comment_reply_detail));
                        context.startActivity(commentIntent);
                        break;
                    }
                }

                // Types without a case, such as 3 or 11, leave intent null, so the tap does no
                // more than the read report.
                if (intent != null)
                    context.startActivity(intent);
            }
        });

        View contentLayoutItem = itemView.findViewById(R.id.content_layout);
        View nullTxt = itemView.findViewById(R.id.null_layout);
        // optBoolean is false when the key is missing, so ordinary messages show the content
        // layout.
        if (obj.optBoolean(CATE_NULL_KEY)) {
            nullTxt.setVisibility(View.VISIBLE);
            contentLayoutItem.setVisibility(View.GONE);
        } else {
            nullTxt.setVisibility(View.GONE);
            contentLayoutItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the detail button with the message id and the user object's userId and
     * studentUserId; each is an empty string when missing.
     */
    public interface OnMessageReadListener {
        void onMessageRead(String messageId, String userId, String studentUserId);
    }

    /**
     * Replaces any earlier listener; passing null stops the read reports.
     */
    public void setListener(OnMessageReadListener listener) {
        this.listener = listener;
    }
}
