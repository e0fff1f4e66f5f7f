/*
 * Shows a server-fed list of notices, filtered by a tab bar whose titles and filter codes depend
 * on whether the user type is 1 or not. setupListAdapter builds the list header, the tab bar and
 * the adapter. Selecting a tab sets tabType and calls refreshList, which checks the first
 * student's "purviews" notice setting and then either shows a closed message or sends a
 * TaskType_Notice request. onTaskResult replaces or extends messages with the returned "list", and
 * the adapter draws each entry through a MessageCell. Bus events reload the list on a department
 * change or mark one notice as read in place.
 */
package hk.calberio.kdg.message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirario.AndroidUtils;
import com.prirario.widget.TabBarView;

import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.MessageCell;
import hk.calberio.kdg.widget.StudentMessageCell;
import hk.calberio.kdg.widget.TeacherMsgCell;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.TaskParams;
import hk.beldelix.Logger;
import hk.beldelix.widget.FullListView;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListFragment2 extends MessageTabFragment
{
    /**
     * Tab bar inside the list header, assigned in setupListAdapter; onTabSelected dereferences it,
     * so setupListAdapter must have run first.
     */
    TabBarView tabBar2;
    /**
     * Filter codes passed to buildNoticeParams; the initial "2" matches tab 0 for both user types.
     */
    String tabType = "2";

    @Override
    public View createContentView()
    {
        // The titles are assigned before super.createContentView() runs, so they are already set
        // while the superclass builds the view.
        if (TaskParams.getInstance(activity).getUserType() == 1) {
            groupTabTitles = getResources().getStringArray(R.array.noticebar_tea_names);
        }else{
            groupTabTitles = getResources().getStringArray(R.array.noticebar_stu_names);
        }
        return super.createContentView();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object object)
    {
        super.onTaskResult(taskType, object);

        // With no activity the fragment is detached, and the method returns before resetState.
        if (activity == null)
        {
            return;
        }

        // A failed request shows its message and resets the list state so the refresh or load-more
        // indicator does not stay active.
        if (object instanceof Error)
        {
            showMessage(((Error) object).getMessage());
            listView.resetState();
            return;
        }

        switch (taskType)
        {
            case TaskType_Notice:
            if (object instanceof JSONObject) {
                try {
                    JSONObject json = (JSONObject)object;
                    JSONArray list = json.optJSONArray("list");

                    // state 101: the list is being reloaded from the start
                    if (this.messages == null || listView.getCurrentState() == FullListView.STATE_REFRESHING) {
                        // A first load or a refresh replaces the whole array and turns loading
                        // more back on.
                        this.messages = list;
                        listView.setRemoreable(true);
                    } else {
                        // An empty page while loading more switches off further paging and leaves
                        // messages unchanged, e.g. 20 shown items stay 20.
                        if (list == null || list.length() == 0) {
                            listView.setRemoreable(false);
                        } else {
                            // A non-empty later page is combined with the items already held, so
                            // paging grows the array rather than replacing it.
                            this.messages = AndroidUtils.mergeJsonArrays(this.messages, list);
                        }
                    }
                    updateHeader();

                    listAdapter.notifyDataSetChanged();
                    Logger.warnMessage("mContentList===" + this.messages);
                } catch (Exception e) {
                }

                // The empty view is decided from the final contents of messages, and this check
                // runs even when the parsing above threw.
                if (this.messages != null && this.messages.length() > 0) {
                    listView.setNoneViewVisibility(View.GONE);
                } else {
                    listView.setNoneViewVisibility(View.VISIBLE);
                }
            }
        }

        // Reached for every task type except the Error and detached paths, which return earlier.
        listView.resetState();
    }

    @Override
    public View createHeaderView2() {
        final View header = View.inflate(activity, R.layout.listcell_msg_type2,null);
        ImageView imageTopBg = (ImageView) header.findViewById(R.id.image_top_bg);
        imageTopBg.setImageResource(R.drawable.bg_replyslip);
        // The header is hidden only when the runtime class is exactly NoticeListFragment2, so
        // subclasses keep it visible.
        if(this.getClass().getName().equals(NoticeListFragment2.class.getName())){
            header.setVisibility(View.GONE);
        }
        return header;
    }

    @Override
    public void setupListAdapter() {
        // The titles are picked by the same user-type test as groupTabTitles, and getCount of the
        // tab adapter reads their length.
        tabTitles = getResources().getStringArray(TaskParams.getInstance(activity).getUserType() == 1 ? R.array.noticebar_tea_names
                : R.array.noticebar_stu_names
        );

        final View header = View.inflate(activity, R.layout.listhead_notice, null);
        this.tabBar2 = (TabBarView) header.findViewById(R.id.tabBarView);
        // For this exact class the header becomes compact: the top images are hidden, the tab bar
        // is pinned to the top and then hidden, and the list gets 40dp of top padding. Subclasses
        // instead get a fixed 233dp header.
        if(this.getClass().getName().equals(NoticeListFragment2.class.getName())){
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            header.findViewById(R.id.image_top_bg).setVisibility(View.GONE);
            header.findViewById(R.id.image_top_logo).setVisibility(View.GONE);
            View tabBarView  = header.findViewById(R.id.tabBarView);
            FrameLayout.LayoutParams params2= (FrameLayout.LayoutParams) tabBarView.getLayoutParams();
            params2.gravity= Gravity.TOP;
            tabBarView.setLayoutParams(params2);
            // tabBar2 and tabBarView come from the same id lookup in the same header, so this
            // hides that tab bar.
            tabBar2.setVisibility(View.GONE);
            this.listView.setPadding(0, DensityUtils.dip2px(activity,40), 0, 0);
        } else{
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(activity,233)));
        }


        tabBar2.setAdapter(new TabBarView.TabAdapter() {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public View getView(int position, View view) {
                // A recycled view is reused; only its text, colour and underline are reset.
                if(view==null){
                    view = View.inflate(activity, R.layout.item_tab_line, null);
                }
                ViewGroup layoutView = (ViewGroup) view;
                ((TextView)layoutView.findViewById(R.id.text_name)).setText(tabTitles[position]);
                ((TextView)layoutView.findViewById(R.id.text_name)).setTextColor(Color.BLACK);
                layoutView.findViewById(R.id.line).setVisibility(View.GONE);
                return view;
            }

            @Override
            public View getSelectedView(int position, View view) {
                // The selected tab uses blue text and a visible underline, unlike the black, plain
                // unselected tab.
                if(view==null){
                    view = View.inflate(activity, R.layout.item_tab_line, null);
                }
                ViewGroup layoutView = (ViewGroup) view;
                ((TextView)layoutView.findViewById(R.id.text_name)).setText(tabTitles[position]);
                ((TextView)layoutView.findViewById(R.id.text_name)).setTextColor(Color.argb(0xFF,0x4A,0x90,0xE2));
                layoutView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                return view;
            }

            @Override
            public void onItemFocusChange(View view, boolean bool) {

            }
        });

        tabBar2.setOnItemSelectedListener(new TabBarView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // User type 1 maps tab 0 to "2", tab 1 to "0,1" and tab 2 to "3". Other users map
                // tab 0 to "2" and tab 1 to "3". Any other position keeps the previous tabType.
                if (TaskParams.getInstance(activity).getUserType() == 1) {
                    switch (position) {
                        case 0:
                            tabType = "2";
                            break;
                        case 1:
                            tabType = "0,1";
                            break;
                        case 2:
                            tabType = "3";
                            break;
                    }
                }else{
                    switch (position) {
                        case 0:
                            tabType = "2";
                            break;
                        case 1:
                            tabType = "3";
                            break;
                    }
                }
                // The in-flight notice request is cancelled, so a late reply for the old tab
                // cannot land in the list of the new one.
                TaskParams.getInstance(activity).cancelRequest(ApiTask.TaskType.TaskType_Notice,NoticeListFragment2.this);
                // The list is put into refresh first, so while it reports STATE_REFRESHING,
                // onTaskResult replaces messages instead of combining them.
                listView.startRefresh();
                refreshList();
            }
        });
        // Starts on the first tab, which matches the initial tabType of "2".
        tabBar2.setSelection(0, false);

        this.listView.addHeader(header);
        listView.setAdapter(listAdapter =new BaseAdapter() {
            final int itemTypeFirst = 0;
            final int itemTypeSecond = 1;

            @Override
            public int getCount() {
                return messages == null ? 0 : messages.length();
            }

            @Override
            public Object getItem(int location) {
                // Items are not exposed here; the click handler reads messages directly.
                return null;
            }

            @Override
            public long getItemId(int id) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // The cell class is chosen by user type only when a view is first created.
                // Recycled views reuse the MessageCell stored in their tag.
                if (convertView == null) {
                    if (TaskParams.getInstance(activity).getUserType() == 1) {
                        convertView = new TeacherMsgCell(activity, null, NoticeListFragment2.this, R.layout.listcell_msg_type1, null).getItemView();
                    } else {
                        convertView = new StudentMessageCell(activity, null, NoticeListFragment2.this, R.layout.listcell_msg_type1, null).getItemView();
                    }
                }
                MessageCell cell = (MessageCell)convertView.getTag();
                JSONObject data = messages.optJSONObject(position);
                // Each cell also gets the previous message; position 0 gets null.
                cell.bindData(data, position > 0 ? messages.optJSONObject(position - 1) : null, position, true, true);
                return convertView;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (messages == null) {
                    return;
                }
                int realPosition = position;
                // Row 0 is the header, so message indexes are shifted by one; tapping row 3 opens
                // messages[2].
                if (position == 0) {
                    return;
                } else {
                    realPosition = position - 1;
                }
                JSONObject data = messages.optJSONObject(realPosition);
                // The tapped notice is handed to the detail screen through TaskParams rather than
                // through the Intent.
                TaskParams.getInstance(activity).setExtraInfo(data);
                Intent intent = new Intent(activity, NoticeDetailActivity.class);
                startActivity(intent);

            }
        });

    }

    @Override
    public void refreshList() {
        // Only the first entry of "students" is consulted. With no students the method returns and
        // no request is sent.
        JSONObject data = TaskParams.getInstance(activity).getInfo();
        JSONArray childList = data.optJSONArray("students");
        if (childList == null || childList.length() <= 0) {
            return;
        }
        JSONObject child = childList.optJSONObject(0);
        JSONObject childAuth = null;

        if (child != null) {
            childAuth = child.optJSONObject("purviews");
        }


        ViewGroup noneView=null;
        // The empty view is inflated once and then reused on later calls.
        if (listView.getNoneView() == null) {
            noneView = (ViewGroup) View.inflate(activity, R.layout.none_data, null);
            listView.setNoneView(noneView);
            ((ImageView) noneView.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
            ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.message_no_notice));
        } else {
            noneView = (ViewGroup) listView.getNoneView();
        }
        // A "notice" purview of "2" means notices are closed. The icon is hidden, the closed text
        // is shown, the inner list is hidden and no request is made.
        if (childAuth != null && childAuth.optString("notice").equals("2")) {
            noneView.findViewById(R.id.image_none).setVisibility(View.GONE);
            ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.close_no_notice));
            noneView.setVisibility(View.VISIBLE);
            listView.getlisetView().setVisibility(View.GONE);
            onVisibleChanged(true);
        }else
        {
            // The icon and default text are restored, because an earlier call may have switched
            // them to the closed state.
            noneView.findViewById(R.id.image_none).setVisibility(View.VISIBLE);
            listView.getlisetView().setVisibility(View.VISIBLE);
            ((ImageView) noneView.findViewById(R.id.image_none)).setImageResource(R.drawable.replyslip_no_content_icon);
            ((TextView) noneView.findViewById(R.id.text_none)).setText(getString(R.string.message_no_notice));
            onVisibleChanged(false);
            super.refreshList();
            // User type 1 requests without a group. Others send the "groupsId" intent extra, which
            // defaults to 0 and becomes "0". Both start at offset 0.
            if(TaskParams.getInstance(activity).getUserType() == 1) {
                if (tabType == null) {
                    tabType = "2";
                }
                TaskParams.getInstance(activity).executeTask(TaskParams.buildNoticeParams(tabType,null, 0), NoticeListFragment2.this);
            }else{
                TaskParams.getInstance(activity).executeTask(TaskParams.buildNoticeParams(tabType,activity.getIntent().getIntExtra("groupsId",0)+"", 0), NoticeListFragment2.this);
            }
        }


    }

    @Override
    public void loadMoreMessages(int offset) {
        // Uses the same filter and group as refreshList but starts at the given offset. It does
        // not re-check the purview.
        TaskParams.getInstance(activity).executeTask(TaskParams.buildNoticeParams(tabType,
                TaskParams.getInstance(activity).getUserType() == 1 ? null : activity.getIntent().getIntExtra("groupsId",0)+"", offset), this);
    }

    @Override
    public void onTabSelected(int position)
    {
        super.onTabSelected(position);

        // Keeps the header tab bar in step with the outer tab selection.
        tabBar2.selectPosition(position);
    }

    /**
     * Finds the first message whose "id" equals data's id, ignoring case. It sets is_read to 1 and
     * sets the nested item's student_status to 2 when notice_type is 1, or to 1 otherwise. If the
     * incoming item reports status 3, that status overrides the others, e.g. notice_type 1 with an
     * incoming 3 ends as 3. The adapter is then refreshed and the loop stops.
     */
    private void markNoticeRead(JSONObject data)
    {
        if (messages == null || data == null)
        {
            return;
        }

        for (int i = 0; i < messages.length(); i++)
        {
            JSONObject message = messages.optJSONObject(i);
            String agendaId = message.optString("id");

            if (agendaId.equalsIgnoreCase(data.optString("id")))
            {
                JSONObject noticeItem  = message.optJSONObject("item");
                // 标为已读
                try
                {
                    message.put("is_read", 1);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // 标为已阅读
                try
                {
                    message.put("is_read", 1);
                    if (noticeItem.optInt("notice_type") == 1)
                    {
                        noticeItem.put("student_status", 2);
                    }
                    else
                    {
                        noticeItem.put("student_status", 1);
                    }
                    JSONObject item = data.optJSONObject("item");
                    if (item != null && item.optInt("student_status") == 3)
                    {
                        noticeItem.put("student_status", 3);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                listAdapter.notifyDataSetChanged();

                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content view is built here, and the back button is hidden when hasActivityType is
        // false.
        View view = createContentView();

        if(!hasActivityType){
            view.findViewById(R.id.btn_back).setVisibility(View.GONE);
        }

    }

    @Override
    public void onEventMainThread(EventMessage message)
    {
        super.onEventMainThread(message);

        switch ((EventType)message.type)
        {
            case Event_Change_Dept:

                // A department change reloads the list using the current tabType.
                refreshList();
                break;

            case Event_AgendaMsgRead:
                // The event's extra is expected to hold the read notice as a JSONObject.
                markNoticeRead((JSONObject) message.extra);
                break;
        }

    }
}
