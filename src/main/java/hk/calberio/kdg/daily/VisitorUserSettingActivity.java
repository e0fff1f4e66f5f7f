/*
 * Shows the settings screen for a visitor account: a profile header with the user's name, avatar
 * and a visitor label, above a list of function sections drawn as four-column grids. The sections
 * are built locally as JSON objects in loadFunctions, only for user type 5. SectionAdapter binds
 * each section to a grid whose ItemAdapter draws one cell per function. Tapping the account-link
 * cell opens account pairing, the header links open account settings or child registration, and an
 * avatar-update event reloads the head image.
 */
package hk.calberio.kdg.daily;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.StaticGridView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.account.AccountSetActivity;
import hk.calberio.kdg.account.PairAccountActivity;
import hk.calberio.kdg.account.ParentRegisterActivity;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks for its own header views through onClick, which switches on the view id.
 */
public class VisitorUserSettingActivity extends BaseActivity implements View.OnClickListener {
    ListView listView;
    SectionAdapter adapter;
    /**
     * Current user captured once in onCreate and read by initView; the avatar event reads the
     * session again instead.
     */
    private JSONObject user;
    /**
     * Section list read by SectionAdapter; each entry has a name, an items array of function cells
     * and optionally an img drawable shown when items is empty.
     */
    private JSONArray sections;


    /**
     * Needs user to be set first, which onCreate does before calling it; the adapter is created
     * before loadFunctions so that call can notify it.
     */
    private void initView() {
        findViewById(R.id.visitorbindstudent_tips).setVisibility(View.VISIBLE);
        findViewById(R.id.icon_next).setVisibility(View.GONE);
        findViewById(R.id.icon_back).setVisibility(View.VISIBLE);
        findViewById(R.id.icon_back).setOnClickListener(this);
        findViewById(R.id.function_setting).setOnClickListener(this);
        findViewById(R.id.visitorbindstudent_tips).setOnClickListener(this);
        ((TextView) findViewById(R.id.user_name)).setText(user.optString("name"));
        ImageView userHeader = (ImageView) findViewById(R.id.user_header);
        // The avatar-update event repeats this same call and type to redraw the image.
        ImageLoaderHelper.displayByType(user.optString("head_img"), userHeader, 3);
        ((TextView) findViewById(R.id.user_school)).setText(getString(R.string.user_type_visitor));
        listView = (ListView) findViewById(R.id.listView);
        adapter = new SectionAdapter();
        listView.setAdapter(adapter);
        loadFunctions();
    }

    public void loadFunctions() {
        // Rebuilds sections from scratch, so repeated calls do not stack duplicate sections.
        sections = new JSONArray();
        try {
            // Only user type 5 gets the function section; any other type leaves sections empty,
            // and the list shows no rows.
            if (UserSession.getInstance(activityContext).getUserType() == 5) {
                JSONObject section = new JSONObject();
                JSONArray items = new JSONArray();

                // Each cell carries a drawable id, a label and an itemId from ItemKeys; the click
                // handler in ItemAdapter acts on itemId alone.
                JSONObject item = new JSONObject();
                item.put("function_icon", R.drawable.icon_user);
                item.put("function_name", getString(R.string.function_account_link));
                item.put("itemId", ItemKeys.ITEM_ACCOUNT);

                JSONObject item1 = new JSONObject();
                // The other cells use the disabled icons, but none of the four sets the disable or
                // hasNew keys, so each still gets a clickable background and no badge.
                item1.put("function_icon", R.drawable.icon_profile_disable);
                item1.put("function_name", getString(R.string.function_profile));
                item1.put("itemId", ItemKeys.ITEM_PROFILE);

                JSONObject item2 = new JSONObject();
                item2.put("function_icon", R.drawable.icon_portfolio_disable);
                item2.put("function_name", getString(R.string.function_myportfolio));
                item2.put("itemId", ItemKeys.ITEM_PORTFOLIO);

                JSONObject item3 = new JSONObject();
                item3.put("function_icon", R.drawable.icon_eca_disable);
                item3.put("function_name", getString(R.string.function_activities));
                item3.put("itemId", ItemKeys.ITEM_ACTIVITIES);

                items.put(item);
                items.put(item1);
                items.put(item2);
                items.put(item3);

                section.put("name", getString(R.string.function_title1));
                section.put("items", items);

                sections.put(section);
                // Skipped when no adapter exists yet, as when this runs before initView creates
                // it.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskResult(ApiTask.TaskType type, Object result) {
        super.onTaskResult(type, result);
        // Removes the loading dialog on any reply and shows an Error's message; other results are
        // not used here.
        removeDialog(DIALOG_LOADING);
        if (result instanceof Error) {
            showToast(((Error) result).getMessage());
        }
        if (result instanceof JSONObject) {
            JSONObject res = (JSONObject) result;
        }
        switch (type) {
        }
    }

    /**
     * Handles the three header views registered in initView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_back:
                finish();
                break;
            case R.id.function_setting:
                activityContext.startActivity(new Intent(activityContext, AccountSetActivity.class));
                break;
            case R.id.visitorbindstudent_tips:
                Intent intent = new Intent(activityContext, ParentRegisterActivity.class);
                // Passes 5 as type_tag, the same value loadFunctions checks as the user type, and
                // a title naming the screen as adding a child account.
                intent.putExtra("type_tag", 5);
                intent.putExtra("title", getString(R.string.bind_add_child_account));
                activityContext.startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_function2);
        user = UserSession.getInstance(this).getCurrentUser();
        initView();
    }

    @Override
    public void onEventMainThread(EventMessage msg) {
        super.onEventMainThread(msg);

        // Only avatar updates are handled; the image URL is read again from the session's current
        // user rather than from the user field captured in onCreate.
        switch ((EventType) msg.type) {
            case Event_Update_Avater: {
                ImageView userHeader = (ImageView) findViewById(R.id.user_header);
                ImageLoaderHelper.displayByType(UserSession.getInstance(this).getCurrentUser().optString("head_img"), userHeader, 3);
            }
            break;
        }
    }

    /**
     * One row per section; each row holds a title, a grid of function cells and a fallback image.
     */
    class SectionAdapter extends BaseListAdapter {
        @Override
        public int getCount() {
            return sections == null ? 0 : sections.length();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            SectionViewHolder holder;
            // Holder pattern: the views, the 4-column grid and the row's own ItemAdapter are
            // created once per inflated row and reused when the row is recycled.
            if (view == null) {
                holder = new SectionViewHolder();
                view = View.inflate(activityContext, R.layout.listcell_grid_in_list, null);
                holder.title = (TextView) view.findViewById(R.id.list_title);
                holder.gridView = (StaticGridView) view.findViewById(R.id.gridView);
                holder.gridView.setNumColumns(4);
                holder.icon = (ImageView) view.findViewById(R.id.imageView);
                holder.itemAdapter = new ItemAdapter();
                holder.gridView.setAdapter(holder.itemAdapter);
                view.setTag(holder);
            } else {
                holder = (SectionViewHolder) view.getTag();
            }

            // position is always below sections.length() because getCount reports that length.
            JSONObject section = sections.optJSONObject(position);
            holder.title.setText(section.optString("name"));

            JSONArray items = section.optJSONArray("items");
            // A section without items shows its img drawable instead of the grid; optInt gives 0
            // when img is absent.
            if (items == null || items.length() == 0) {
                holder.gridView.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setBackgroundResource(section.optInt("img"));
            } else {
                holder.gridView.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
            }
            // Items are reassigned and the grid notified on every bind because a recycled row's
            // adapter still holds the previous section's items.
            holder.itemAdapter.setItems(items);
            holder.itemAdapter.notifyDataSetChanged();

            return view;
        }

        class ItemAdapter extends BaseListAdapter {
            /**
             * Function cells of one section, set by the owning row before each redraw.
             */
            JSONArray items;

            public void setItems(JSONArray items) {
                this.items = items;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.length();
            }

            @Override
            public View getView(int position, View view, ViewGroup viewGroup) {

                if (view == null) {
                    view = View.inflate(activityContext, R.layout.item_function, null);
                }

                // Recycled cells are reset first so a badge or background from a previous item
                // does not carry over.
                view.setBackgroundResource(0);
                JSONObject item = items.optJSONObject(position);
                view.findViewById(R.id.function_red_point).setVisibility(View.INVISIBLE);
                if (item != null) {
                    //set red point
                    int nc = item.optInt("hasNew");
                    TextView red = (TextView) view.findViewById(R.id.function_red_point);
                    if (nc > 0 && !item.optBoolean("disable")) {
                        red.setVisibility(View.VISIBLE);
                        red.setText(nc > 99 ? "99+" : "" + nc);
                    } else {
                        red.setVisibility(View.INVISIBLE);
                    }
                    //function click
                    view.setBackgroundResource(item.has("function_name") ? R.drawable.click_bg : 0);
                    // function_icon holds the drawable resource id stored in loadFunctions.
                    view.findViewById(R.id.function_icon).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.function_icon).setBackgroundResource(item.optInt("function_icon"));
                    view.findViewById(R.id.function_name).setVisibility(item.has("function_name") ? View.VISIBLE : View.GONE);
                    // Disabled items get grey label text.
                    if (item.optBoolean("disable")) {
                        ((TextView) view.findViewById(R.id.function_name)).
                                setTextColor(Color.parseColor("#9F9F9F"));
                    }
                    ((TextView) view.findViewById(R.id.function_name)).setText(item.optString("function_name"));
                    // This later assignment decides the final background: none for disabled items,
                    // click_bg otherwise.
                    view.setBackgroundResource(item.optBoolean("disable") ? 0 : R.drawable.click_bg);

                    // Captured as final for the listener; only ITEM_ACCOUNT opens a screen, and
                    // other ids do nothing on tap.
                    final int itemId = item.optInt("itemId");
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemId == ItemKeys.ITEM_ACCOUNT) {
                                activityContext.startActivity(new Intent(activityContext, PairAccountActivity.class));
                            }
                        }
                    });

                } else {
                    // A missing item keeps its cell space but shows no icon and no text.
                    view.findViewById(R.id.function_icon).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.function_name)).setText("");
                }

                return view;
            }
        }

        /**
         * Views of one section row, stored in the row's tag.
         */
        class SectionViewHolder {
            StaticGridView gridView;
            ItemAdapter itemAdapter;
            TextView title;
            ImageView icon;
        }
    }

    /**
     * itemId values stored in the function cells; KEY_ITEM_ID is the key they are stored under.
     */
    class ItemKeys {
        public static final String KEY_ITEM_ID = "itemId";
        public static final int ITEM_ACCOUNT = 1;
        public static final int ITEM_PROFILE = 2;
        public static final int ITEM_PORTFOLIO = 3;
        public static final int ITEM_ACTIVITIES = 4;
    }
}
