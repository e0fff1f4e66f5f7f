/*
 * Binds a card that shows one block of text switched by a row of tabs. bindData first looks up and
 * styles the text view, then builds the tab bar. An adapter draws each tab from a string array
 * resource, and a selection listener copies one of two fields from the card's JSON into the text
 * view. Tab 0 is selected at the end. The listener keeps a reference to the JSON passed in, so the
 * text follows that object until bindData runs again.
 */
package hk.calberio.kdg.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.prirario.widget.TabBarView;
import com.prirario.widget.ViewFinder;
import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class LibDescCell extends ViewHolder {
    private TextView descView;
    private TabBarView tabBarView;
    /**
     * A layoutId of 0 selects the default description layout; any other id is used as given.
     */
    public LibDescCell(Context context, int layoutId) {
        super(context, layoutId == 0 ? R.layout.listcell_lib_index_desc : layoutId);
    }

    /**
     * Gives the text view a white rounded background with radius 8 from ShapeDrawables. This must
     * run before any tab selection, because the selection listener writes to descView.
     */
    private void initDescView() {
        descView = (TextView)itemView.findViewById(R.id.desc_tv);
        descView.setBackground(ShapeDrawables.createRoundedDrawable(context, Color.WHITE, 8));
    }

    private void setupTabBar(JSONObject data) {
        tabBarView = (TabBarView)itemView.findViewById(R.id.tabBarView);
        // Tab count and titles both come from this array, so each extra title adds a tab.
        String[] tabTitles = context.getResources().getStringArray(R.array.lib_tab_desc);
        tabBarView.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public View getView(int i, View view) {
                return bindTab(i, view, false);
            }

            @Override
            public View getSelectedView(int i, View view) {
                return bindTab(i, view, true);
            }

            // Shared by both adapter callbacks. It inflates a tab cell only when no view is passed
            // for reuse, then sets the title and underline for the selected or unselected state,
            // so a reused view does not keep the other state's look.
            public View bindTab(int i, View view, boolean isSelected) {
                if(view == null) {
                    view = View.inflate(context, R.layout.tabcell_daily_main,null);
                }
                TextView titleTv = (TextView) ViewFinder.findCachedView(view, R.id.tv_name);
                titleTv.setText(tabTitles[i]);
                View lineView =  ViewFinder.findCachedView(view, R.id.view_line);
                lineView.setBackgroundResource(R.color.common_orange);
                if(isSelected) {
                    lineView.setVisibility(View.VISIBLE);
                    lineView.setBackgroundColor(Color.parseColor("#7EB900"));
                    titleTv.setTextColor(Color.parseColor("#7EB900"));
                } else {
                    lineView.setVisibility(View.INVISIBLE);
                    lineView.setBackgroundColor(Color.parseColor("#00000000"));
                    titleTv.setTextColor(Color.parseColor("#262626"));
                }
                return view;
            }

            @Override
            public void onItemFocusChange(View view, boolean hasFocus) {

            }

            @Override
            public int getCount() {
                return tabTitles.length;
            }
        });
        tabBarView.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(int position) {
               // Tab 0 shows the "hourStr" field and every other index shows "configStr";
               // optString does not throw when a key is absent.
               if(position == 0) {
                   descView.setText(data.optString("hourStr"));
               } else {
                   descView.setText(data.optString("configStr"));
               }
            }
        });
        // Runs last, after the adapter and the listener are both in place.
        tabBarView.selectPosition(0);
    }

    public void bindData(JSONObject cardData) {
        initDescView();
        setupTabBar(cardData);
    }
}
