/*
 * Binds a titled section whose items array shows as a horizontal list of question-and-answer rows
 * bound by QandaHorCell. Its more button opens VodMessageActivity with no extras.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.VodMessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCommCell extends ViewHolder {
    public MessageCommCell(Context context, int resourceId) {
        // The default layout is the same one VodCommHorCell uses, but this binder leaves its
        // background and top line as the layout defines them.
        super(context, resourceId == 0 ? R.layout.listcell_vod_comm_hor : resourceId);
    }

    public void bindSection(final JSONObject object){
        if(object == null){
            return;
        }

        ((TextView)itemView.findViewById(R.id.title_tv)).setText(object.optString("items_title"));

        final JSONArray items = object.optJSONArray("items");

        final RecyclerView recyclerView = itemView.findViewById(R.id.recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // A new layout manager and a new adapter are set on every bind, which drops the rows of
        // the previous section.
        recyclerView.setLayoutManager(linearLayoutManager);

        RecyclerView.Adapter adapter = new RecyclerView.Adapter(){
            @Override
            public int getItemCount() {
                return items.length();
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each holder wraps the view of a new QandaHorCell; at bind time the cell is
                // recovered from that view's tag.
                return new MessageHolder(new QandaHorCell(context, 0).getItemView());
            }

            // Only the final index is flagged as last; with 3 items that is index 2.
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((QandaHorCell)holder.itemView.getTag()).bindQanda(items.optJSONObject(position), items.length()-1 == position);
            }

            class MessageHolder extends RecyclerView.ViewHolder{

                public MessageHolder(@NonNull View itemView) {
                    super(itemView);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        itemView.findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing from the bound section is passed on, so the message screen opens the
                // same way for any section.
                context.startActivity(new Intent(context, VodMessageActivity.class));
            }
        });
    }
}
