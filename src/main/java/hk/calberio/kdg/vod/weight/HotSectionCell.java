/*
 * Builds a tabbed hot section from one JSON object: bindHot adds a tab and a horizontal list for
 * each of the hotVideo and hotVideoProgramme arrays it finds, with rows bound by VideoHorCell or
 * ProgrammeHorCell. The tab listener and the initial choice both write selectedTab. The more
 * button reads that field at click time to pick which list VodListActivity opens. Tabs are cleared
 * and adapters replaced on every call, so the same holder can be bound again to new data.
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

import com.androidkun.xtablayout.XTabLayout;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.calberio.kdg.vod.VodListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotSectionCell extends ViewHolder {

    // 1: hot video tab, 2: hot programme tab
    int selectedTab = 1;

    public HotSectionCell(Context context, int resourceId) {
        // A resourceId of 0 selects the default layout; any other id is inflated in its place.
        super(context, resourceId == 0 ? R.layout.listcell_hot_video : resourceId);
    }

    public void bindHot(final JSONObject hot){
        // A null object leaves the views untouched, including tabs and listeners from an earlier
        // bind.
        if(hot == null){
            return;
        }
        final RecyclerView hotVideoRecyclerView = itemView.findViewById(R.id.hot_video_recycler);

        final RecyclerView hotProgrammRecyclerView = itemView.findViewById(R.id.hot_programme_recycler);

        XTabLayout tabLayout = itemView.findViewById(R.id.tab_layout);
        // Without this, binding the holder again would append a second copy of each tab.
        tabLayout.removeAllTabs();

        // Tabs are told apart only by their text. A tab reading vod_hot_video shows the video
        // list; any other tab shows the programme list.
        tabLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                if(tab.getText().equals(context.getString(R.string.vod_hot_video))){
                    selectedTab = 1;
                    hotVideoRecyclerView.setVisibility(View.VISIBLE);
                    hotProgrammRecyclerView.setVisibility(View.GONE);
                }else{
                    selectedTab = 2;
                    hotVideoRecyclerView.setVisibility(View.GONE);
                    hotProgrammRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {

            }
        });

        if(hot.has("hotVideo")){
            // When present, the video tab is added first and selected, which makes 1 the default
            // for the more button.
            selectedTab = 1;
            final JSONArray array = hot.optJSONArray("hotVideo");
            XTabLayout.Tab hotVideo = tabLayout
                    .newTab().setText(context.getString(R.string.vod_hot_video));
            tabLayout.addTab(hotVideo, true);

            hotVideoRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // RecyclerView.ViewHolder is abstract, so HotVideoHolder only wraps the item view of a
            // new VideoHorCell. onBindViewHolder casts the view's tag back to VideoHorCell, so
            // that tag must be the cell.
            hotVideoRecyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemCount() {
                    return array.length();
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                    return new HotVideoHolder(new VideoHorCell(context, 0).getItemView());
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    VideoHorCell  hotVideoCell = (VideoHorCell) holder.itemView.getTag();
                    // The last flag is true only at the final index; with 5 items, only position 4
                    // gets it.
                    hotVideoCell.bindVideo(array.optJSONObject(position), array.length()-1 == position);
                }

                class HotVideoHolder extends RecyclerView.ViewHolder{

                    public HotVideoHolder(@NonNull View itemView) {
                        super(itemView);
                    }
                }
            });
        }

        if(hot.has("hotVideoProgramme")){

            // Without a video list, the programme list is the only one, so the more button must
            // open the programme list.
            if(!hot.has("hotVideo")){
                selectedTab = 2;
            }
            final JSONArray array = hot.optJSONArray("hotVideoProgramme");
            XTabLayout.Tab hotProgramme = tabLayout
                    .newTab().setText(context.getString(R.string.vod_hot_programme));
            // This tab is added without the selected flag, so when both arrays exist the video tab
            // stays selected and this one comes second.
            tabLayout.addTab(hotProgramme);

            hotProgrammRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            hotProgrammRecyclerView.setAdapter(new RecyclerView.Adapter() {
                @Override
                public int getItemCount() {
                    return array.length();
                }

                @NonNull
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                    return new HotProgrammeHolder(new ProgrammeHorCell(context, 0).getItemView());
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    ProgrammeHorCell programmCell = (ProgrammeHorCell) holder.itemView.getTag();
                    programmCell.bindProgramme(array.optJSONObject(position), array.length()-1 == position);
                }

                class HotProgrammeHolder extends RecyclerView.ViewHolder{

                    public HotProgrammeHolder(@NonNull View itemView) {
                        super(itemView);
                    }
                }
            });
        }

        TextView moreBtn = itemView.findViewById(R.id.more_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phaseId and phaseCodes are sent for both tabs. Only title and cateType depend on
                // selectedTab, read at click time rather than at bind time.
                Intent intent = new Intent(context, VodListActivity.class);
                intent.putExtra("phaseId", hot.optString("phaseId"));
                intent.putExtra("phaseCodes", hot.optString("phaseCodes"));
                if(selectedTab == 1){
                    intent.putExtra("title", context.getString(R.string.vod_hot_video));
                    intent.putExtra("cateType", VodListActivity.VodCateType.Vod_Hot_Video);
                    context.startActivity(intent);
                }else{
                    intent.putExtra("title", context.getString(R.string.vod_hot_programme));
                    intent.putExtra("cateType", VodListActivity.VodCateType.Vod_Hot_Programme);
                    context.startActivity(intent);
                }
            }
        });
    }

}
