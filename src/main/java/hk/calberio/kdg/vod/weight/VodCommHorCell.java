/*
 * Binds a titled section whose items array shows as a horizontal list of programme rows bound by
 * ProgrammeHorCell. Its more button opens VodListActivity in the new-programme category, passing
 * the section's phase fields and title.
 */
package hk.calberio.kdg.vod.weight;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.VodListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class VodCommHorCell extends ViewHolder {
    public VodCommHorCell(Context context, int resourceId) {
        // Same default layout as MessageCommCell, which does not recolour it.
        super(context, resourceId == 0 ? R.layout.listcell_vod_comm_hor : resourceId);
    }

    public void bindSection(final JSONObject object){
        if(object == null){
            return;
        }

        // The #b3eaff background and the visible top line are set on every bind, not left to the
        // shared layout.
        itemView.findViewById(R.id.content_layout).setBackgroundColor(Color.parseColor("#b3eaff"));
        itemView.findViewById(R.id.top_line).setVisibility(View.VISIBLE);

        ((TextView)itemView.findViewById(R.id.title_tv)).setText(object.optString("items_title"));

        final JSONArray items = object.optJSONArray("items");

        final RecyclerView recyclerView = itemView.findViewById(R.id.recycler_view);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        // A new layout manager and a new adapter on each bind drop the previous section's rows.
        recyclerView.setLayoutManager(linearLayoutManager);

        RecyclerView.Adapter adapter = new RecyclerView.Adapter(){
            @Override
            public int getItemCount() {
                return items.length();
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, so CommHorHolder only wraps the view of a
                // new ProgrammeHorCell.
                return new CommHorHolder(new ProgrammeHorCell(context, 0).getItemView());
            }

            // The cell is recovered from its view's tag. Only index length minus 1 is flagged as
            // last; with 4 items that is index 3.
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((ProgrammeHorCell)holder.itemView.getTag()).bindProgramme(items.optJSONObject(position), items.length()-1 == position);
            }

            class CommHorHolder extends RecyclerView.ViewHolder{

                public CommHorHolder(@NonNull View itemView) {
                    super(itemView);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        itemView.findViewById(R.id.more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VodListActivity.class);
                intent.putExtra("phaseId", object.optString("phaseId"));
                intent.putExtra("phaseCodes", object.optString("phaseCodes"));
                // The title extra reuses items_title, so the list screen carries this section's
                // heading. cateType is fixed to Vod_New_Programe for every section.
                intent.putExtra("title", object.optString("items_title"));
                intent.putExtra("cateType", VodListActivity.VodCateType.Vod_New_Programe);
                context.startActivity(intent);
            }
        });
    }
}
