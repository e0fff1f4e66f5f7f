/*
 * Renders grouped message lists. Each outer row is a JSON group with an optional "name" heading
 * and an "items" array, shown through a nested StaticListView whose rows are
 * CommunityNewMessageCell views. Read events from any cell go to the one MessageActionListener set
 * on the adapter, and showMore controls a button that opens CommunityNewMessageAllActivity.
 */
package hk.calberio.kdg.community.message;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirario.widget.StaticListView;

import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityNewMessageAdapter extends BaseAdapter {
    /**
     * True by default; it applies to every row, but only to rows bound after it changes.
     */
    private boolean showMore = true;
    private MessageActionListener listener;

    public CommunityNewMessageAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_new_message, null);
        }
        final JSONObject datas = dataList.optJSONObject(position);
        TextView date = convertView.findViewById(R.id.date_tv);
        LinearLayout top = convertView.findViewById(R.id.top_layout);
        View line = convertView.findViewById(R.id.line);
        // A group with an empty name hides the heading block and shows the separator line; a named
        // group shows its name in date_tv and hides the line.
        if (TextUtils.isEmpty(datas.optString("name"))) {
            top.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
        } else {
            top.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
            date.setText(datas.optString("name"));
        }

        TextView more = convertView.findViewById(R.id.btn_more);
        if (showMore) {
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, CommunityNewMessageAllActivity.class);
                    context.startActivity(intent);
                }
            });
        } else {
            // INVISIBLE keeps the button's space, so the row layout does not shift.
            more.setVisibility(View.INVISIBLE);
        }
        // A missing "items" gives null, which the inner getCount treats as zero rows.
        final JSONArray array = datas.optJSONArray("items");
        StaticListView itemList = (StaticListView) convertView.findViewById(R.id.listview);
        // A new inner adapter is set on every bind, so a recycled row always shows the current
        // group's items.
        itemList.setAdapter(new android.widget.BaseAdapter() {
            @Override
            public int getCount() {
                if (array == null) return 0;
                return array.length();
            }

            // getItem returns null and every id is 0; rows take their data from array in getView
            // instead.
            @Override public Object getItem(int index) {
                return null;
            }

            @Override public long getItemId(int index) {
                return 0;
            }

            @Override public View getView(int index, View itemView, ViewGroup itemParent) {
                if (itemView == null) {
                    // A new cell is made only when there is no view to reuse, and either way the
                    // cell is read back from the view's tag, so the cell's view must carry the
                    // cell as its tag.
                    CommunityNewMessageCell cell = new CommunityNewMessageCell(context, 0);
                    itemView = cell.getItemView();
                }
                CommunityNewMessageCell cell = (CommunityNewMessageCell) itemView.getTag();
                // The listener is replaced on each bind and reads the outer listener field only
                // when a message is read, so setMessageListener also takes effect for rows already
                // shown.
                cell.setListener(new CommunityNewMessageCell.OnMessageReadListener() {
                    @Override public void onMessageRead(String messageId, String type, String status) {
                        if (listener != null) {
                            listener.onMessageAction(messageId, type, status);
                        }
                    }
                });
                // The cell receives the whole array plus its index, not a single item.
                cell.bindData(array, index);
                return itemView;
            }
        });
        return convertView;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setMessageListener(MessageActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for read events from message cells, carrying the message id, type and status that
     * the cell reports.
     */
    public interface MessageActionListener {
        public void onMessageAction(String messageId, String type, String status);
    }
}
