/*
 * Drives a SuspendHeaderExpandableListView from a JSONArray of groups, each a JSONObject with an
 * int "data_type" and an "items" array whose entries are the children. getGroupView inflates the
 * group row and then does one of two things: an object with no keys gets the all-done layout, and
 * anything else is bound by bindHeader. drawHeader reuses bindHeader with isSuspended true for the
 * pinned copy. getChildView picks a cell per group type: 10 gives a calendar cell, 11 an
 * attendance notice cell, and any other type a teacher or student message cell chosen by user
 * type. The list view records a state per group through setGroupState into expandStates, and
 * bindHeader reads it back to choose the read-more arrow.
 */
package hk.calberio.kdg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.agenda.AgendaFragment;
import hk.calberio.kdg.attendance.teacher.AttendanceTeacherNoticeCell;
import hk.calberio.kdg.calendar.weight.CalendarGroupCell;
import hk.calberio.kdg.widget.MessageCell;
import hk.calberio.kdg.widget.SuspendHeaderExpandableListView;
import hk.calberio.kdg.widget.StudentMessageCell;
import hk.calberio.kdg.widget.TeacherMsgCell;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaExpandableAdapter extends BaseExpandableListAdapter implements SuspendHeaderExpandableListView.ExpandableGroupAdapter {
    /**
     * A group with this data_type is drawn by bindHeader as the summary row of unfinished or
     * finished counts, and the binding stops there.
     */
    public static final int DATA_TYPE_SUMMARY = -1;
    /**
     * A group with this data_type gets a zero-height header, both on first inflation in
     * getGroupView and on every bindHeader pass.
     */
    public static final int DATA_TYPE_HIDDEN = -2;
    private JSONArray data;
    private Context context;
    /**
     * Group position to state int, filled only by setGroupState; positions never set read as 0 in
     * getGroupState.
     */
    private SparseIntArray expandStates = new SparseIntArray();
    Fragment parentFragment;
    Fragment agendaFragment;
    private SuspendHeaderExpandableListView listView;
    private AgendaExpandableAdapter outerAdapter;
    public AgendaExpandableAdapter(JSONArray data, Context context, SuspendHeaderExpandableListView pinnedHeaderListView, BaseFragment2 parentFragment, AgendaFragment fragment) {
        this.data = data;
        this.context = context;
        this.listView = pinnedHeaderListView;
        this.parentFragment = parentFragment;
        this.agendaFragment = fragment;
    }
    @Override
    public int getGroupHeight(int groupPosition, int childPosition) {
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            return 2;
        }
        if (childPosition == -1 && !listView.isGroupExpanded(groupPosition))
            return 0;
        return 1;
    }
    @Override
    public void setGroupState(int groupPosition, int state) {
        expandStates.put(groupPosition, state);
    }
    @Override
    public void drawHeader(View header, int groupPosition, int childPosition, int alpha) {
        bindHeader(header, groupPosition, true);
    }
    @Override
    public int getGroupState(int groupPosition) {
        int grpState = 0;
        int index = expandStates.indexOfKey(groupPosition);
        if (index >= 0) {
            grpState = expandStates.get(groupPosition, 0);
        }
        return grpState;
    }
    /**
     * Asks the list view for the live expanded flag of each group rather than reading
     * expandStates.
     */
    public int getExpandCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            if (listView.isGroupExpanded(i)) {
                count++;
            }
        }
        return count;
    }
    /**
     * Only swaps the reference; nothing here calls notifyDataSetChanged, so the list redraws only
     * when something else triggers it.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (data.optJSONObject(groupPosition).optInt("data_type") == 10) {
            CalendarGroupCell cell = new CalendarGroupCell(context, 0);
            convertView = cell.getItemView();
            CalendarGroupCell viewCache = (CalendarGroupCell) convertView.getTag();
            viewCache.setMeetingMode(true);
            viewCache.bindData(data.optJSONObject(groupPosition).optJSONArray("items"), 0);
            return convertView;
        }
        if (data.optJSONObject(groupPosition).optInt("data_type") == 11) {
            AttendanceTeacherNoticeCell cell = new AttendanceTeacherNoticeCell(context, 0);
            convertView = cell.getItemView();
            AttendanceTeacherNoticeCell viewCache = (AttendanceTeacherNoticeCell) convertView.getTag();
            viewCache.bind(data.optJSONObject(groupPosition).optJSONArray("items").optJSONObject(childPosition));
            return convertView;
        }
        ViewHolder msgCell;
        // User type 1 gets TeacherMsgCell and every other type gets StudentMessageCell; the view
        // pager is passed only when an AgendaFragment was supplied.
        if (UserSession.getInstance(context).getUserType() == 1) {
            msgCell = new TeacherMsgCell(context, parentFragment, agendaFragment, R.layout.listcell_msg_type1, agendaFragment != null ? ((AgendaFragment)agendaFragment).getViewPager() : null);
        } else {
            msgCell = new StudentMessageCell(context, parentFragment, agendaFragment, R.layout.listcell_msg_type1, agendaFragment != null ? ((AgendaFragment)agendaFragment).getViewPager() : null);
        }
        convertView = msgCell.getItemView();
        MessageCell viewCache = (MessageCell) convertView.getTag();
        JSONArray items = data.optJSONObject(groupPosition).optJSONArray("items");
        JSONObject item = items.optJSONObject(childPosition);
        // optJSONObject returns the stored object, so item and itemDefault are the same instance
        // and both see the flag put below.
        JSONObject itemDefault = items.optJSONObject(childPosition);
        try {
            // The flag is written into the adapter's own data, so it stays on the child object
            // across rebinds and data refreshes that reuse the array.
            item.put("isFromAgenda", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (UserSession.getInstance(context).getUserType() == 1) {
            viewCache.bindData(item, itemDefault, childPosition, true,false);
        } else {
            viewCache.bindData(item, itemDefault, childPosition,false,false);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Null or empty data, a negative position such as -1 from the header callbacks, and an
        // entry that is not an object all count as no children.
        if (data == null || data.length() == 0 || groupPosition < 0) {
            return 0;
        }
        if (data.optJSONObject(groupPosition) == null) {
            return 0;
        }
        JSONArray items = data.optJSONObject(groupPosition).optJSONArray("items");
        return items == null ? 0 : items.length();
    }

    @Override
    public int getGroupCount() {
        return data == null ? 0 : data.length();
    }

    /**
     * Every optional view is hidden first so a recycled row keeps nothing from its previous group.
     * After that, the header height is set, then the summary branch runs and returns early, or the
     * read-more or normal branch runs. The type switch at the end then fills in the icon, name and
     * counts.
     */
    private void bindHeader(View convertView, int groupPosition, boolean isSuspended) {
        convertView.findViewById(R.id.dataTypeImg).setVisibility(View.INVISIBLE);
        convertView.findViewById(R.id.dataName).setVisibility(View.GONE);
        convertView.findViewById(R.id.noFinishNum).setVisibility(View.GONE);
        convertView.findViewById(R.id.tip_text).setVisibility(View.GONE);
        convertView.findViewById(R.id.status_icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.expandView).setVisibility(View.GONE);
        convertView.findViewById(R.id.icon_finish).setVisibility(View.GONE);
        convertView.findViewById(R.id.finishNum).setVisibility(View.GONE);
        convertView.findViewById(R.id.tip_text_bg).setVisibility(View.GONE);

        JSONObject dataItem = data.optJSONObject(groupPosition);

        if (dataItem != null) {

            View header_layout = convertView.findViewById(R.id.content_layout);
            ViewGroup.LayoutParams headLayoutParams = header_layout.getLayoutParams();
            // The cast requires content_layout's params to be LinearLayout params; that same
            // params object is then set on the whole row.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headLayoutParams;

            // A finished group of the same type as the one before it is collapsed to zero height
            boolean otherFinished_1 = false;
            boolean otherFinished_2 = false;
            // Only types 2 and 5 are compared with the previous group. For example, a type 2 group
            // that comes right after another type 2 group and has isFinish true gets height 0.
            if (groupPosition>0){
                JSONObject preItem = data.optJSONObject(groupPosition-1);
                if (preItem!=null && preItem.optInt("data_type") == 2){
                    otherFinished_1 = true;
                }
                if (preItem!=null && preItem.optInt("data_type") == 5){
                    otherFinished_2 = true;
                }
            }

            if (otherFinished_1&&dataItem.optInt("data_type") == 2&&dataItem.optBoolean("isFinish")){
                layoutParams.height = 0;
            } else if (otherFinished_2&&dataItem.optInt("data_type") == 5&&dataItem.optBoolean("isFinish")){
                layoutParams.height = 0;
            } else if (dataItem.optInt("data_type") == DATA_TYPE_HIDDEN){
                layoutParams.height = 0;
            } else {
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            convertView.setLayoutParams(layoutParams);

            int dataType = 0;

            // dataType holds the previous group's type, or 0 for the first group; it marks runs of
            // consecutive groups of the same type.
            if (groupPosition>0){
                JSONObject preItem = data.optJSONObject(groupPosition-1);
                dataType = preItem.optInt("data_type");
            }

            // Summary row: highlights either the unfinished or the finished count
            if (dataItem.optInt("data_type") == DATA_TYPE_SUMMARY) {
                convertView.findViewById(R.id.content_layout).setBackgroundColor(Color.TRANSPARENT);

                TextView textView_text = convertView.findViewById(R.id.tip_text);
                textView_text.setVisibility(View.VISIBLE);

                // The decimal text of the count is kept only for its length, which sets the end of
                // the spans over the digits.
                String noFinishNumText = dataItem.optInt("noFinishNum") + "";

                int noFinishNumTextLength = noFinishNumText.length();
                SpannableStringBuilder style;

                if (dataItem.optInt("noFinishNum") > 0) {

                    textView_text.setPadding(0, 0, 0, 0);

                    textView_text.setTextColor(Color.parseColor("#808084"));

                    String tip = context.getString(R.string.agenda_nofinish_num);

                    // The count is padded with a space on each side before being formatted into
                    // the string resource.
                    String fixStr = String.format(tip, " " + dataItem.optInt("noFinishNum") + " ");

                    // English plural fix: "task(s)" becomes "task" for a count of 1 and "tasks"
                    // for 2 or more.
                    if (fixStr.indexOf("task(s)") != -1) {
                        String const_str = dataItem.optInt("noFinishNum") > 1 ? "tasks" : "task";
                        fixStr = fixStr.replace("task(s)", const_str);
                    }

                    // This finds the first occurrence of the digits in the formatted text, which
                    // is where the pink and size spans start.
                    int first_fix_index = fixStr.indexOf(dataItem.optInt("noFinishNum") + "");

                    ForegroundColorSpan grayForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#808084"));
                    ForegroundColorSpan pinkForegroundColorSpan = new ForegroundColorSpan(Color.parseColor("#EF6A9A"));

                    style = new SpannableStringBuilder(fixStr);

                    // In Chinese locales, gray covers the text before the number and ends before
                    // the padding space at first_fix_index - 1.
                    if (UserSession.isChineseLocale(context)){
                        style.setSpan(grayForegroundColorSpan, 0, first_fix_index - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // The digits get pink and 20dp text; with noFinishNum 12 the length is 2, so
                    // both spans cover [first_fix_index, first_fix_index + 2).
                    style.setSpan(pinkForegroundColorSpan,
                            first_fix_index,
                            first_fix_index + noFinishNumTextLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Gray resumes right after the digits and stops one character before the end
                    // of the text.
                    style.setSpan(grayForegroundColorSpan, first_fix_index + noFinishNumTextLength, fixStr.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    style.setSpan(new AbsoluteSizeSpan(DensityUtils.dpToPx(context, 20)), first_fix_index,
                            first_fix_index + noFinishNumTextLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                } else {

                    // With nothing unfinished, the row is indented by 35dp and shows status_icon
                    // and tip_text_bg behind white text.
                    textView_text.setPadding(DensityUtils.dpToPx(context, 35), 0, 0, 0);

                    String finishNumText = dataItem.optInt("finishNum") + "";
                    int finishNumTextLength = finishNumText.length();

                    convertView.findViewById(R.id.status_icon).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.tip_text_bg).setVisibility(View.VISIBLE);

                    String tip = context.getString(R.string.agenda_finish_num);
                    String fixStr = String.format(tip, dataItem.optInt("finishNum") + "");
                    int first_fix_index = fixStr.indexOf(dataItem.optInt("finishNum") + "");

                    textView_text.setTextColor(Color.WHITE);

                    style = new SpannableStringBuilder(fixStr);

                    // The size span is applied only when the count was found in the formatted
                    // text.
                    if (first_fix_index >= 0) {
                        style.setSpan(new AbsoluteSizeSpan(DensityUtils.dpToPx(context, 20)), first_fix_index,
                                first_fix_index + finishNumTextLength,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }
                textView_text.setText(style);

                // Returning here skips the type switch, so the summary row never gets an icon, a
                // name or count badges.
                return;
            }

                /*阅读更多*/
            if (dataItem.optBoolean("isFinish") && dataType == dataItem.optInt("data_type")) {

                // This is reached for a finished group whose type matches the previous group's
                // type. The group then becomes a read-more row that shows its child count instead
                // of the type icon and name.
                convertView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.content_layout).setBackgroundColor(Color.TRANSPARENT);
                convertView.findViewById(R.id.expandView).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.expandView).
                        setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#70cccccc"), 10));

                TextView textView_text = convertView.findViewById(R.id.expandText);

                // The child count is placed before the string resource; 4 children give "4"
                // followed by agenda_readmsg_num.
                textView_text.setText(getChildrenCount(groupPosition) + context.getString(R.string.agenda_readmsg_num));


                textView_text.setVisibility(View.VISIBLE);

                // State 0, which includes a group never set, shows the up icon, and any other
                // value shows the down icon.
                if (getGroupState(groupPosition) == 0) {
                    convertView.findViewById(R.id.icon_read_more).setBackgroundResource(R.drawable.icon_read_more_up);
                } else {
                    convertView.findViewById(R.id.icon_read_more).setBackgroundResource(R.drawable.icon_read_more_down);
                }

                convertView.findViewById(R.id.expandView).setVisibility(isSuspended ? View.INVISIBLE : View.VISIBLE);

            } else {

                // Unfinished groups, and the first finished group of a run, show the type icon,
                // the name and the unfinished badge on a light background.
                convertView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.content_layout).setBackgroundColor(Color.parseColor("#fafafa"));

                convertView.findViewById(R.id.dataTypeImg).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.dataName).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.noFinishNum).setVisibility(View.VISIBLE);

            }

            JSONArray items = dataItem.optJSONArray("items");
            // These are the defaults. Types 5, 7 to 9, 10 and 11 keep the default icon, and
            // unknown types clear it with 0 along with the name and finish text.
            int dataTypeImgId = R.drawable.function_icon_calberio;
            String dataTypeName = "";
            String finishNumName = "0";

            switch (dataItem.optInt("data_type")) {
                case 1:
                    dataTypeImgId = R.drawable.function_icon_replyslip;
                    dataTypeName = context.getString(R.string.agenda_header_item1);
                    if (items != null) {
                        // The finish label is the item count followed by a suffix; for example, 3
                        // items of type 1 give "3" plus agenda_finish_type1. Type 3 uses its
                        // suffix with no count.
                        finishNumName = items.length() + context.getString(R.string.agenda_finish_type1);
                    }
                    break;
                case 2:
                    dataTypeImgId = R.drawable.function_icon_im;
                    dataTypeName = context.getString(R.string.agenda_header_item2);
                    if (items != null) {
                        finishNumName = items.length() + context.getString(R.string.agenda_finish_type2);
                    }
                    break;
                case 3:
                    dataTypeImgId = R.drawable.function_icon_handbook;
                    dataTypeName = context.getString(R.string.agenda_header_item3);
                    finishNumName = context.getString(R.string.agenda_finish_type3);
                    break;
                case 4:
                    dataTypeImgId = R.drawable.function_icon_calendar;
                    dataTypeName = context.getString(R.string.agenda_header_item4);
                    if (items != null) {
                        finishNumName = items.length() + context.getString(R.string.agenda_finish_type4);
                    }
                    break;
                case 5:
                    dataTypeName = context.getString(R.string.agenda_header_item5);
                    if (items != null) {
                        finishNumName = items.length() + context.getString(R.string.agenda_finish_type2);
                    }
                    break;
                case 6:
                    dataTypeImgId = R.drawable.function_icon_diary;
                    dataTypeName = context.getString(R.string.agenda_header_item6);
                    if (items != null) {
                        finishNumName = items.length() + context.getString(R.string.agenda_finish_type1);
                    }
                    break;
                case 7:
                case 8:
                case 9:
                    dataTypeName = context.getString(R.string.agenda_header_item7);
                    finishNumName = "";
                    break;

                case 10:
                    dataTypeName = context.getString(R.string.calendar);
                    if (items != null) {

                        // For type 10 the count comes from the "calendars" array in the first
                        // child's "item" object, not from the number of children.
                        JSONObject json = items.optJSONObject(0).optJSONObject("item");

                        JSONArray calendars = json.optJSONArray("calendars");
                        finishNumName = calendars.length() + context.getString(R.string.agenda_finish_type1);
                    }
                    break;
                case 11:
                    dataTypeName = context.getString(R.string.atte_tea);
                    finishNumName = "";
                    break;
                default:
                    dataTypeName = "";
                    finishNumName = "";
                    dataTypeImgId = 0;
                    break;
            }

            boolean isFinish = dataItem.optBoolean("isFinish");
            // Types 7 and 11 are always treated as finished, which hides their unfinished badge.
            if (dataItem.optInt("data_type") == 7 || dataItem.optInt("data_type") == 11 ){
                isFinish = true;
            }

            if (isFinish) {
                convertView.findViewById(R.id.noFinishNum).setVisibility(View.INVISIBLE);
            }

            // The finish badge appears only on the first finished group of a run; later ones of
            // the same type took the read-more branch above.
            if (isFinish && dataType != dataItem.optInt("data_type")) {
                convertView.findViewById(R.id.icon_finish).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.icon_finish).
                        setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#08B8BF"), 3));

                TextView textView = (TextView) convertView.findViewById(R.id.finishNum);
                textView.setVisibility(View.VISIBLE);
                textView.setText(finishNumName);
            }

            // For unknown types the id is 0, which clears the background.
            convertView.findViewById(R.id.dataTypeImg).setBackgroundResource(dataTypeImgId);

            ((TextView) convertView.findViewById(R.id.dataName)).setText(dataTypeName);
            ((TextView) convertView.findViewById(R.id.noFinishNum)).setText(dataItem.optInt("noFinishNum") + "");

            convertView.findViewById(R.id.noFinishNum).setBackground(ShapeDrawables.createRoundedDrawable(context, Color.parseColor("#EF6A9A"), 3));
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        JSONObject jsonObject = data.optJSONObject(groupPosition);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.agenda_pinned_groupview, null);
            if (jsonObject!=null && jsonObject.optInt("data_type") == DATA_TYPE_HIDDEN) {
                ViewGroup.LayoutParams layoutParams = convertView.findViewById(R.id.content_layout).getLayoutParams();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
                params.height = 0;
                convertView.setLayoutParams(params);
            }
        }
        if (jsonObject!=null && !jsonObject.keys().hasNext()) {
            // These are content_layout's own params. Setting WRAP_CONTENT on them also undoes any
            // zero height that bindHeader left on this recycled row.
            ViewGroup.LayoutParams doneParams = convertView.findViewById(R.id.content_layout).getLayoutParams();
            doneParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            convertView.setLayoutParams(doneParams);
            convertView.findViewById(R.id.layout_agenda_done).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.content_layout).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.layout_agenda_done).setVisibility(View.GONE);
            convertView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
            bindHeader(convertView, groupPosition, false);
        }

        return convertView;
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
