/*
 * Lists authors from the inherited data array with one DailyAuthorCell per row. A follow tap
 * inside a cell is passed on to the OnAuthorClickListener, if one is set. A tap on the row itself
 * opens CommunityMerchantsActivity for that entry.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import hk.calberio.kdg.community.merchants.CommunityMerchantsActivity;
import hk.calberio.kdg.widget.daily.DailyAuthorCell;
import hk.beldelix.widget.BaseAdapter;

import org.json.JSONObject;

public class DailyAuthorAdapter extends BaseAdapter {
    public DailyAuthorAdapter(Context context) {
        super(context);
    }

    public interface OnAuthorClickListener {
        void onItemClick(int position, View v);
    }
    private OnAuthorClickListener listener;
    private boolean merchantMode = false;
    /**
     * Nothing happens when the position holds no object. In both the merchantMode branch and the
     * default path it starts CommunityMerchantsActivity with the item's "name" and "id" strings as
     * extras.
     */
    private void openMerchantActivity(int i) {
        JSONObject item = data.optJSONObject(i);
        if (item == null) {
            return;
        }
        if (this.merchantMode) {
            Intent intent = new Intent(this.context, CommunityMerchantsActivity.class);
            intent.putExtra("name", item.optString("name"));
            intent.putExtra("id", item.optString("id"));
            this.context.startActivity(intent);
            return;
        }
        Intent intent = new Intent(this.context, CommunityMerchantsActivity.class);
        intent.putExtra("name", item.optString("name"));
        intent.putExtra("id", item.optString("id"));
        this.context.startActivity(intent);
    }

    public void setMerchantMode(boolean merchantMode) {
        this.merchantMode = merchantMode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new DailyAuthorCell(context, 0).getItemView();
        }
        DailyAuthorCell viewCache = (DailyAuthorCell) convertView.getTag();
        viewCache.bindAuthor(data, position, new DailyAuthorCell.AuthorPlaceholder());
        viewCache.setFollowListener(new DailyAuthorCell.OnFollowClickListener() {
            @Override
            public void onFollowClick(int position, View v) {
                // Follow taps are dropped while no listener is set; the position passed on is the
                // one the cell reports.
                if (listener != null) {
                    listener.onItemClick(position, v);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMerchantActivity(position);
            }
        });
        return convertView;
    }

    public void setItemClickListener(OnAuthorClickListener listener) {
        this.listener = listener;
    }
}
