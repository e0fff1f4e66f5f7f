/*
 * Builds a shared message screen once and lets subclasses supply data through hook methods.
 * createContentView inflates the layout on its first call only. It adds the optional headers and
 * builds the group tab bar when there are at least two titles. It then points the list's refresh
 * and load-more callbacks at refreshList and loadMoreMessages, installs the adapter and starts a
 * refresh. The adapter reads the messages field each time a row is drawn. The base hooks do
 * little: loadMoreMessages only resets the list state, and onTabSelected and the scroll callback
 * do nothing.
 */
package hk.calberio.kdg.message;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirario.widget.TabBarView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.MessageCell;
import hk.calberio.kdg.widget.StudentMessageCell;
import hk.calberio.kdg.widget.TeacherMsgCell;
import hk.welrolor.UserSession;
import hk.beldelix.widget.FullListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the message tabs (instant messages, notices): a top bar with back and compose buttons,
 * a group tab bar built from groupTabTitles, a header area and a pull-to-refresh message list.
 * Subclasses call createContentView from onCreate and fill the list through refreshList and
 * loadMoreMessages.
 */
public class MessageTabFragment extends BaseFragment2 implements FullListView.OnScrollChangedListener {

    protected String[] groupTabTitles, tabTitles;
    protected FullListView listView;
    protected BaseAdapter listAdapter;
    /**
     * null until a subclass loads data; load-more treats null as an offset of 0.
     */
    protected JSONArray messages;
    protected View headerView, rightButton;
    protected JSONObject headerInfo;
    protected boolean hasActivityType;
    /**
     * Left without an adapter when there are fewer than two group titles.
     */
    TabBarView groupTabBar;

    public View createContentView() {
        // A second call returns the built view without rebinding or restarting the refresh.
        if (rootView != null)
            return rootView;
        // Records only whether the caller passed an activityType extra; its value is not read
        // here.
        hasActivityType = activity.getIntent().hasExtra("activityType");
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_message_tab, null);
        rootView.findViewById(R.id.btn_back).setOnClickListener(v -> activity.finish());
        rightButton = rootView.findViewById(R.id.btn_right);
        ViewGroup headerLayout = (ViewGroup) rootView.findViewById(R.id.layout_header);
        headerView = createHeaderView();
        // The headers stack in order, createHeaderView above createHeaderView2, and a null from
        // either adds nothing.
        if (headerView != null)
            headerLayout.addView(headerView);
        View headerView2 = createHeaderView2();
        if (headerView2 != null)
            headerLayout.addView(headerView2);

        groupTabBar = (TabBarView) rootView.findViewById(R.id.tab_bar_group);
        // With no title or a single title the bar is hidden and gets no listener, so onTabSelected
        // is never called.
        if (groupTabTitles == null || groupTabTitles.length < 2) {
            groupTabBar.setVisibility(View.GONE);
        } else {
            groupTabBar.setAdapter(new TabBarView.TabAdapter() {
                @Override
                public View getView(int position, View view) {
                    return tabView(position, view, false);
                }

                @Override
                public View getSelectedView(int position, View view) {
                    return tabView(position, view, true);
                }

                @Override
                public void onItemFocusChange(View view, boolean selected) {
                }

                @Override
                public int getCount() {
                    return groupTabTitles.length;
                }
            });
            groupTabBar.setOnItemSelectedListener(position -> onTabSelected(position));
            groupTabBar.setSelection(0, false);
        }

        listView = (FullListView) rootView.findViewById(R.id.listView);
        listView.setOnScrollChangedListener(this);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }

            @Override
            public void onLoadMore() {
                // The offset is the number of messages already held: with 20 loaded, the next page
                // starts at 20.
                loadMoreMessages(messages == null ? 0 : messages.length());
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The adapter is installed before startRefresh, so the rows loaded by the refresh have an
        // adapter to show them.
        setupListAdapter();
        listView.startRefresh();
        return rootView;
    }

    private View tabView(int position, View view, boolean selected) {
        // Reuses the tab view the bar passes in; one is inflated only when none is given.
        if (view == null)
            view = View.inflate(activity, R.layout.item_tab_line, null);
        TextView name = (TextView) view.findViewById(R.id.text_name);
        name.setText(groupTabTitles[position]);
        // The selected tab gets an opaque blue title and a visible underline; the others get black
        // text and no line.
        name.setTextColor(selected ? Color.argb(0xFF, 0x4A, 0x90, 0xE2) : Color.BLACK);
        view.findViewById(R.id.line).setVisibility(selected ? View.VISIBLE : View.GONE);
        return view;
    }

    public View createHeaderView() {
        return null;
    }

    public View createHeaderView2() {
        return null;
    }

    /** Rows are message cells bound to the held messages, each against the row before it. */
    public void setupListAdapter() {
        // listAdapter is assigned in the same statement, so subclasses can reach the adapter after
        // setup.
        listView.setAdapter(listAdapter = new hk.beldelix.widget.BaseAdapter(activity) {
            @Override
            public JSONArray getData() {
                return messages;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cell type depends on the user type, with 1 taking the teacher cell and any
                // other value the student cell. A cell is built only for a new row, and the row's
                // tag must hold its MessageCell.
                if (convertView == null)
                    convertView = (UserSession.getInstance(activity).getUserType() == 1
                            ? new TeacherMsgCell(activity, null, MessageTabFragment.this, R.layout.listcell_msg_type1, null)
                            : new StudentMessageCell(activity, null, MessageTabFragment.this, R.layout.listcell_msg_type1, null)).getItemView();
                ((MessageCell) convertView.getTag()).bindData(messages.optJSONObject(position),
                        position > 0 ? messages.optJSONObject(position - 1) : null, position, true, true);
                return convertView;
            }
        });
    }

    /** Hides the empty view while the list reloads; subclasses then send their list request. */
    public void refreshList() {
        listView.setNoneViewVisibility(View.GONE);
    }

    public void loadMoreMessages(int offset) {
        // Only resets the list's loading state; no request is sent here.
        listView.resetState();
    }

    @Override
    public void onVisibleRangeChanged(int first, int last) {
    }

    /** true when the list gives way to the empty view; the group tabs are hidden with it. */
    public void onVisibleChanged(boolean noneShown) {
        // Same test as for building the tab bar, so a bar that was never built stays hidden.
        if (groupTabTitles != null && groupTabTitles.length > 1)
            groupTabBar.setVisibility(noneShown ? View.GONE : View.VISIBLE);
    }

    /** Called when a group tab is picked; the tab bar has already drawn the selection. */
    public void onTabSelected(int position) {
    }

    /** Shows the group name from headerInfo in the header, when the header has a name field. */
    public void updateHeader() {
        // Returns without change when either the info or the header view is missing.
        if (headerInfo == null || headerView == null)
            return;
        View name = headerView.findViewById(R.id.text_group_name);
        // The instanceof test also covers a header without that field, where findViewById returns
        // null.
        if (name instanceof TextView)
            ((TextView) name).setText(headerInfo.optString("name"));
    }
}
