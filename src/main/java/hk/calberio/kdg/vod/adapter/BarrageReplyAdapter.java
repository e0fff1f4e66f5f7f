/*
 * Renders a list of timed comments on a video, each with its own nested list of replies, from JSON
 * objects. Each row's `setData` reads the logged-in user id from `UserSession` and compares it
 * with the entry's author and with `targetUserId`. Those comparisons decide the name label, the
 * highlight colour and whether delete is offered. Taps on reply, delete and the "understood" icon
 * go to the optional `ReplyActionListener`. The understood toggle first edits the row's
 * `JSONObject` in place and redraws, then calls the listener. Nested replies reuse the same name,
 * colour and toggle logic through a `BaseAdapter` built fresh on every bind.
 */
package hk.calberio.kdg.vod.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.liteav.demo.play.utils.TCTimeUtil;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.widget.NoScrollListView;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarrageReplyAdapter extends RecyclerArrayAdapter<JSONObject> {

    /**
     * Callbacks for row actions. `onLike` gets the top-level entry id, plus the reply id or an
     * empty string when the top-level entry itself was toggled. `onDelete` is fired only from
     * top-level rows. `onReply` gets the entry id and the displayed name label with its trailing
     * full-width colon.
     */
    public interface ReplyActionListener {
        void onLike(String id, String childId);
        void onDelete(String id);
        void onReply(String id, String replyName);
    }

    /**
     * May stay null; every click handler checks it before calling, so taps with no listener set
     * only change local state.
     */
    private ReplyActionListener listener;

    /**
     * When true, every row shows its delete button, whoever wrote the entry.
     */
    private boolean filterMine;
    /**
     * User whose entries are highlighted in orange. If it equals the logged-in user, that user may
     * delete every top-level entry. An empty value turns both effects off.
     */
    private String targetUserId;

    public BarrageReplyAdapter(Context context, String targetUserId) {
        super(context);
        this.targetUserId = targetUserId;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses a single view type; every row is a `ReplyViewHolder`.
        return new ReplyViewHolder(parent, R.layout.item_vod_barrage_reply);
    }

    public void setReplyListener(ReplyActionListener listener) {
        this.listener = listener;
    }

    public void setFilterMine(boolean filterMine) {
        this.filterMine = filterMine;
    }

    public class ReplyViewHolder extends BaseViewHolder<JSONObject> {

        private ImageView headImg;
        private ImageView comprehendImg;
        private TextView contentTv;
        private NoScrollListView replyListView;
        private TextView timeTv;
        private TextView replyTv;
        private TextView deleteTv;
        private TextView resumeTv;

        public ReplyViewHolder(ViewGroup parent, int layout) {
            super(parent, layout);

            headImg = getView(R.id.head_img);
            comprehendImg = getView(R.id.comprehend_img);
            contentTv = getView(R.id.content_tv);
            timeTv = getView(R.id.time_tv);
            replyTv = getView(R.id.reply_tv);
            deleteTv = getView(R.id.delete_tv);
            resumeTv = getView(R.id.resume_tv);
            replyListView = getView(R.id.listView);

        }

        @Override
        public void setData(final JSONObject data) {

            UserSession.getInstance(getContext()).getInfo();
            // Appending an empty string turns the id into a String so it can be compared with the
            // JSON `userId` values below.
            String userId = UserSession.getInstance(getContext()).getLoginUserId() + "";

            ImageLoaderHelper.displayByType(data.optString("image"), headImg, 3);
            // Precedence groups this as `filterMine || (target set && viewer is target) || viewer
            // is author`. For example, viewer "7", target "7" and author "9" gives true, while
            // viewer "7", target "" and author "9" gives false.
            boolean isDeleteEnable = filterMine || !TextUtils.isEmpty(targetUserId) && userId.equals(targetUserId) || userId.equals(data.optString("userId"));
            String name;
            String color;
            // Own entries are labelled with the localized "my" string in orange; all others show
            // `userName` in dark grey.
            if (userId.equals(data.optString("userId"))) {
                name = getContext().getString(R.string.vod_my) + "：";
                color = "#e3851b";
            } else {
                name = data.optString("userName") + "：";
                color = "#282828";
            }
            // Runs after the branch above, so an entry by the target user is orange even when
            // someone else wrote the name label.
            if (!TextUtils.isEmpty(targetUserId) && data.optString("userId").equals(targetUserId)) {
                color = "#e3851b";
            }

            // Set explicitly in both branches because holders are recycled and might still show a
            // previous row's state.
            if (isDeleteEnable) {
                deleteTv.setVisibility(View.VISIBLE);
            } else {
                deleteTv.setVisibility(View.GONE);
            }
            // The name is wrapped in a font/strong tag, and the comment text is appended after it,
            // so both go through `Html.fromHtml` together.
            String nameColor = "<font color='" + color + "'><strong>" + name + "</strong></font>";
            contentTv.setText(Html.fromHtml(nameColor + data.optString("context")));
            // Produces "<relative time>．<understood count text>", with the count passed as a
            // string argument to the format resource.
            resumeTv.setText(MiscUtils.formatRelativeTimestamp(getContext(), data.optString("createTime")) + "．" + getContext().getString(R.string.vod_understood, data.optInt("understandCount") + ""));
            timeTv.setText(TCTimeUtil.formattedTime(data.optInt("pointTime")));

            replyTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the label as shown, for example "Alice：" or the localized "my"
                        // label plus colon, rather than the raw `userName`.
                        listener.onReply(data.optString("id"), name);
                    }
                }
            });
            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete(data.optString("id"));
                    }
                }
            });

            // Only the value 1 means "understood"; 0, 2 or a missing key all show the off icon.
            if (data.optInt("understand") == 1) {
                comprehendImg.setImageResource(R.drawable.icon_comprehend_on);
            } else {
                comprehendImg.setImageResource(R.drawable.icon_comprehend_off);
            }
            // Toggles in place on the bound `JSONObject`. With understand 1 and count 4, a tap
            // sets understand to 2 and count to 3; tapping again sets them to 1 and 5.
            // `notifyDataSetChanged` redraws from the edited object before the listener is told.
            comprehendImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (data.optInt("understand") == 1) {
                            data.put("understand", 2);
                            if (data.optInt("understand") > 0) {
                                data.put("understandCount", data.optInt("understandCount") - 1);
                            }
                        } else {
                            data.put("understand", 1);
                            data.put("understandCount", data.optInt("understandCount") + 1);
                        }
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onLike(data.optString("id"), "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // May be null when the entry has no replies; the nested adapter then reports zero
            // rows.
            JSONArray jsonArray = data.optJSONArray("replyList");

            // A new adapter is created on each bind and captures `jsonArray`, `userId` and `data`
            // for its click handlers.
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return jsonArray != null ? jsonArray.length() : 0;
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

                    if (convertView == null) {
                        // Inflates only when no recycled view is offered; a reused view has all
                        // its fields overwritten below.
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_vod_barrage_child_reply, null);
                    }
                    final JSONObject itemData = jsonArray.optJSONObject(position);
                    TextView contentTv = convertView.findViewById(R.id.content_tv);
                    TextView resumeTv = convertView.findViewById(R.id.resume_tv);
                    ImageView comprehendImg = convertView.findViewById(R.id.comprehend_img);
                    String name;
                    String color;
                    // Same label and colour rules as top-level entries, applied to each reply
                    // object.
                    if (userId.equals(itemData.optString("userId"))) {
                        name = getContext().getString(R.string.vod_my) + "：";
                        color = "#e3851b";
                    } else {
                        name = itemData.optString("userName") + "：";
                        color = "#282828";
                    }
                    if (!TextUtils.isEmpty(targetUserId) && itemData.optString("userId").equals(targetUserId)) {
                        color = "#e3851b";
                    }

                    String nameColor = "<font color='" + color + "'><strong>" + name + "</strong></font>";
                    contentTv.setText(Html.fromHtml(nameColor + itemData.optString("context")));

                    String understandText = getContext().getString(R.string.vod_understood, itemData.optInt("understandCount") + "");
                    // An empty `createTime` shows the localized "now" text instead of a relative
                    // time.
                    if (TextUtils.isEmpty(itemData.optString("createTime"))) {
                        resumeTv.setText(getContext().getString(R.string.time_now) + "．" + understandText);
                    } else {
                        resumeTv.setText(MiscUtils.formatRelativeTimestamp(getContext(), itemData.optString("createTime")) + "．" + understandText);
                    }
                    if (itemData.optInt("understand") == 1) {
                        comprehendImg.setImageResource(R.drawable.icon_comprehend_on);
                    } else {
                        comprehendImg.setImageResource(R.drawable.icon_comprehend_off);
                    }
                    comprehendImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Same in-place toggle as the top-level icon, but on the reply
                                // object.
                                if (itemData.optInt("understand") == 1) {
                                    itemData.put("understand", 2);
                                    if (itemData.optInt("understand") > 0) {
                                        itemData.put("understandCount", itemData.optInt("understandCount") - 1);
                                    }
                                } else {
                                    itemData.put("understand", 1);
                                    itemData.put("understandCount", itemData.optInt("understandCount") + 1);
                                }
                                // Calls the outer adapter's method, so the parent row rebinds and
                                // builds a new nested adapter from the edited reply data.
                                notifyDataSetChanged();
                                if (listener != null) {
                                    // Sends both the parent entry id and the reply id, so the
                                    // listener can tell which reply was toggled.
                                    listener.onLike(data.optString("id"), itemData.optString("id"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return convertView;
                }
            };
            replyListView.setAdapter(adapter);
        }


    }
}
