/*
 * Renders asset borrow records, each a JSON object, as list rows showing the asset code, the
 * borrowed count with a sign and a formatted time. The isReceive flag picks receive styling or
 * return styling for every row. In receive mode, when mode is 1 and AppState.userRole is 0, the
 * count is replaced by a lost-report button. When the record's lostFlag is 0, clicking it first
 * calls the optional listener with the record id and then opens AssetsLostApplyActivity. That
 * activity gets the adapter's data string and the record id.
 */
package hk.calberio.kdg.assetsmanage.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.AssetsLostApplyActivity;
import hk.calberio.kdg.assetsmanage.AppState;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.ShapeDrawables;
import hk.beldelix.widget.ycrefreshviewlib.adapter.RecyclerArrayAdapter;
import hk.beldelix.widget.ycrefreshviewlib.holder.BaseViewHolder;

import org.json.JSONObject;

public class AssetsRecordAdapter2 extends RecyclerArrayAdapter<JSONObject> {
    /**
     * Picks receive or return styling for every row: the icon, the count's color and sign, and
     * whether receiveTime or returnTime is shown.
     */
    private boolean isReceive;
    /**
     * Only ever compared with 1; with AppState.userRole equal to 0 it swaps the count for the
     * lost-report button on receive rows.
     */
    private int mode;
    /**
     * Passed unchanged as the "data" extra to AssetsLostApplyActivity whenever a lost report is
     * started from any row.
     */
    private String data;
    /**
     * May stay null; it is read when the button is clicked, so setting it after rows are bound
     * still takes effect.
     */
    private OnLostApplyClickListener listener;

    public AssetsRecordAdapter2(Context context, boolean isReceive, int mode, String data) {
        super(context);
        this.isReceive = isReceive;
        this.mode = mode;
        this.data = data;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout regardless of viewType; receive and return rows
        // differ only in what setData writes into it.
        return new RecordViewHolder(parent, R.layout.item_assets_receive_list);
    }

    public class RecordViewHolder extends BaseViewHolder<JSONObject> {
        LinearLayout contentLayout;
        ImageView iconImg;
        TextView codeTv;
        TextView timeTv;
        TextView countTv;
        TextView applyLostTv;

        public RecordViewHolder(ViewGroup parent, int res) {
            super(parent, res);
            contentLayout = (LinearLayout) getView(R.id.content_layout);
            iconImg = (ImageView) getView(R.id.icon_img);
            codeTv = (TextView) getView(R.id.code_tv);
            timeTv = (TextView) getView(R.id.time_tv);
            countTv = (TextView) getView(R.id.count_tv);
            applyLostTv = (TextView) getView(R.id.apply_lost_tv);
        }

        @Override
        public void setData(JSONObject item) {
            super.setData(item);
            contentLayout.setBackground(ShapeDrawables.createRoundedDrawable(getContext(), Color.WHITE, 8));
            codeTv.setText(item.optString("assetCode"));
            int count = 0;
            try {
                // optInt gives 0 for a missing or non-numeric borrowNum, and the sign is dropped
                // so the row can add its own: a stored -3 shows as "+3" on a receive row and "-3"
                // on a return row.
                count = Math.abs(item.optInt("borrowNum"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isReceive) {
                iconImg.setImageResource(R.drawable.icon_assets_receive);
                countTv.setTextColor(Color.parseColor("#03C2CA"));
                countTv.setText("+" + count);
                timeTv.setText(MiscUtils.toShortDateTime(item.optString("receiveTime")));
                // the lost-report button replaces the count in this mode
                if (mode == 1 && AppState.userRole == 0) {
                    countTv.setVisibility(View.GONE);
                    applyLostTv.setVisibility(View.VISIBLE);
                    applyLostTv.setBackground(ShapeDrawables.createStrokedDrawable(getContext(), 50, 0, Color.parseColor("#646464"), DensityUtils.dp2px(getContext(), 1)));
                    // optInt defaults to 0, so a record with no lostFlag also gets the clickable
                    // apply button.
                    if (item.optInt("lostFlag") == 0) {
                        applyLostTv.setText("申請報失");
                        applyLostTv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (listener != null) {
                                    // The listener only learns the record id; the lost-apply
                                    // screen opens whether or not a listener is set.
                                    listener.onClick(item.optString("id"));
                                }
                                Intent intent = new Intent(getContext(), AssetsLostApplyActivity.class);
                                intent.putExtra("data", data);
                                intent.putExtra("borrowId", item.optString("id"));
                                getContext().startActivity(intent);
                            }
                        });
                    } else {
                        applyLostTv.setText("申請報失中");
                        // Holders are reused, so this clears a click handler left by an earlier
                        // bind; without it a record already under report could start a new report.
                        applyLostTv.setOnClickListener(null);
                    }
                } else {
                    // Restores the plain count layout, undoing the button state a reused holder
                    // may still carry from an earlier row.
                    countTv.setVisibility(View.VISIBLE);
                    applyLostTv.setVisibility(View.GONE);
                }
            } else {
                iconImg.setImageResource(R.drawable.icon_assets_return);
                countTv.setTextColor(Color.parseColor("#646464"));
                timeTv.setText(MiscUtils.toShortDateTime(item.optString("returnTime")));
                countTv.setText("-" + count);
            }
        }
    }

    public void setOnLostApplyClickListener(OnLostApplyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the clicked record's "id" string, the same value sent to AssetsLostApplyActivity as
     * "borrowId".
     */
    public interface OnLostApplyClickListener{
        void onClick(String id);
    }
}
