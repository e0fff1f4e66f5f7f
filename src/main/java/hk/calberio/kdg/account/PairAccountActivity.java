/*
 * Shows the accounts linked to the signed-in user as a pull-to-refresh list whose rows are JSON
 * objects in cellData, built differently for each session user type. Type 3 lists the session's
 * students, type 5 shows only a fixed title and add row, and type 2 requests the user's parents
 * from the server. For type 2 the rows are built in onTaskResult, where a header with relation
 * buttons is attached and shown only when no parent comes back. buildCellData turns raw items into
 * a title row, user rows and a trailing add row, which PairAccountAdapter and PairCellHolder
 * render by their cellType. Tapping an add row, a linked child or a relation button opens the
 * matching pairing, registration or account screen.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BlankActivity;
import hk.calberio.kdg.CalberioApp;
import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.daily.VisitorUserSettingActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.EventMessage;
import hk.welrolor.EventType;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.BaseListAdapter;
import hk.beldelix.widget.ChangeTopView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class PairAccountActivity extends BaseActivity {
    /**
     * Pull-to-refresh container that holds the list and the top bar; it becomes the activity's
     * content view.
     */
    private ChangeTopView topBar;
    /**
     * Created in initListView for every user type but 2; for type 2 it stays null until the
     * parents result arrives, and a fresh one is set on each result.
     */
    private BaseListAdapter adapter;
    private ListView listView;
    /**
     * Rows for the adapter, replaced wholesale by loadData or buildCellData; each row carries a
     * cellType of TYPE_TITLE or TYPE_USER, and a user row with a userid is a linked account while
     * one without is the add action.
     */
    private JSONArray cellData;
    /**
     * Inflated only for user type 2 and added to the list at most once, on the first parents
     * result.
     */
    private View headerView;
    /**
     * Id sent in the parents request; it stays 0 when there is no current user.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        loadData();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // 销毁Activty实例
        ((CalberioApp)getApplication()).removeActivity(this);
    }

    /**
     * Maps a relation code to its display name by a linear search of the config's parentRelas
     * array; for example, code 2 returns the name of the entry whose code is 2. It returns an
     * empty string when the array is missing or empty, or when no entry matches.
     */
    private String getRelationName(int code) {
        JSONArray relationList = UserSession.getInstance(this).getConfig().optJSONArray("parentRelas");
        if (relationList != null && relationList.length() > 0) {
            for (int i = 0; i < relationList.length();i++ ) {
                JSONObject obj = relationList.optJSONObject(i);
                if (obj != null && obj.optInt("code") == code) {
                    return obj.optString("name");
                }
            }
        }
        return "";
    }

    /**
     * The 50dp top padding leaves room for the 50dp top bar set in initTopBar. User type 2 gets
     * the header view instead of an adapter, because its adapter is created when the parents
     * result arrives.
     */
    private void initListView() {
        listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setPadding(0, DensityUtils.dip2px(this, 50.0F), 0, 0);
        listView.setBackgroundColor(Color.parseColor("#e5e5e5"));
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        if (UserSession.getInstance(this).getUserType() == 2){
            headerView = View.inflate(this, R.layout.listcell_header_pair_account, null);
        } else {
            adapter = new PairAccountAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * The list must exist before initTopBar, which adds it to the ChangeTopView.
     */
    private void initView() {
        initListView();
        initTopBar();
        this.setContentView(topBar);
    }

    /**
     * Called on create, on pull to refresh and on user info or avatar events. Types 3 and 5 fill
     * cellData synchronously and stop the refresh spinner here; type 2 only starts the request,
     * and onTaskResult fills the list and stops the spinner. Other user types do nothing here.
     */
    private void loadData() {
        if (UserSession.getInstance(this).getUserType() == 3) {
            JSONArray array = UserSession.getInstance(this).getInfo().optJSONArray("students");
            buildCellData(array);
            adapter.notifyDataSetChanged();
            topBar.setRefreshing(false);
        } else if (UserSession.getInstance(this).getUserType() == 2) {
            JSONObject user = UserSession.getInstance(this).getCurrentUser();
            if (user != null) {
                userId = user.optInt("userid");
            }
            // The response comes back through onTaskResult as TaskType_UserParents.
            UserSession.getInstance(this).executeTask(UserSession.userParentsParams(""+ userId),this);
        } else if (UserSession.getInstance(this).getUserType() == 5) {
            // Type 5 has no linked accounts to show, so the list is just a title row and an add
            // row without a userid.
            cellData = new JSONArray();
            JSONObject obj = new JSONObject();
            JSONObject add = new JSONObject();
            try {
                obj.put("title", getString(R.string.account_set_bind_child));
                obj.put("cellType", PairCellHolder.TYPE_TITLE);
                add.put("name", getString(R.string.account_set_link_child));
                add.put("cellType", PairCellHolder.TYPE_USER);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cellData.put(obj);
            cellData.put(add);
            adapter.notifyDataSetChanged();
            topBar.setRefreshing(false);
        }
    }

    /**
     * Builds the rows as one title row, then one row per non-null item, then one add row; for
     * example, two students give a title and three user rows. A null or empty array leaves
     * cellData empty, with neither a title nor an add row, so type 2 then shows only the header's
     * relation buttons. Each item object is written to in place to add its display keys.
     */
    protected void buildCellData(JSONArray array) {
        cellData = new JSONArray();
        if (array == null || array.length() == 0){
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            if (UserSession.getInstance(this).getUserType() == 3) {
                obj.put("title", getString(R.string.account_set_bind_child));
            } else if (UserSession.getInstance(this).getUserType() == 2) {
                obj.put("title", getString(R.string.account_set_pair_parent));
            }
            obj.put("cellType", PairCellHolder.TYPE_TITLE);
            cellData.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i=0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                try {
                    item.put("cellType", PairCellHolder.TYPE_USER);
                    item.put("nameText", item.optString("name"));
                    // bottomText is derived from lasttime via MiscUtils and rightText from the
                    // relation code in type_name; bindCell shows bottomText unless the item also
                    // has a school_name.
                    item.put("bottomText", MiscUtils.formatRelativeDay(this,item.optString("lasttime")));
                    item.put("rightText", getRelationName(item.optInt("type_name")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                cellData.put(item);
            }
        }

        // The trailing add row has a name but no userid, which is what bindCell and the click
        // handler check to treat it as the add action.
        JSONObject add = new JSONObject();
        try {
            if (UserSession.getInstance(this).getUserType() == 3) {
                add.put("name", getString(R.string.account_set_link_child));
            } else if (UserSession.getInstance(this).getUserType() == 2) {
                add.put("name", getString(R.string.account_set_add_parent));
            }
            add.put("cellType", PairCellHolder.TYPE_USER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cellData.put(add);
    }


    /**
     * User type 2 gets a two-line title with the current user's name underneath; other types use
     * the single navbar title. Pulling to refresh reloads the list through loadData.
     */
    protected void initTopBar() {
        topBar = new ChangeTopView(this);
        topBar.addContent(listView);
        View mTop = View.inflate(this, R.layout.navbar_top, null);
        if (UserSession.getInstance(this).getUserType() == 2) {
            mTop.findViewById(R.id.layout_title).setVisibility(View.VISIBLE);
            ((TextView)mTop.findViewById(R.id.mtop_title)).setText(getString(R.string.function_account_link));

            JSONObject user = UserSession.getInstance(this).getCurrentUser();
            String name = "";
            if (user != null) {
                name = user.optString("name");
            }
            ((TextView)mTop.findViewById(R.id.stop_title)).setText(name);
        } else {
            ((TextView)mTop.findViewById(R.id.navbar_top_title)).setText(getString(R.string.function_account_link));
        }
        mTop.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(this, 50.0F)));
        topBar.setTopBar(mTop);
        topBar.setOnListener(new ChangeTopView.TopListener() {

            @Override
            public void onRefresh() {
                loadData();
            }

            @Override
            public void onScrollToTop() {

            }

            @Override
            public void onScrollAway() {

            }
        });
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        topBar.setRefreshing(false);
        if (result == null) {
            return;
        }
        if (result instanceof Error) {
            showMsgDialog(((Error)result).getMessage(),null,null);
            return;
        }
        JSONObject obj = null;
        if (result instanceof JSONObject){
            obj = (JSONObject)result;
        }
        switch(taskType) {
            // Only the parents response is handled, and the list is rebuilt from its parents
            // array.
            case TaskType_UserParents:
                if (obj != null) {
                    JSONArray parentAry = obj.optJSONArray("parents");
                    buildCellData(parentAry);
                    // The header is added only once, so repeated refreshes do not stack copies of
                    // it.
                    if (listView.getHeaderViewsCount() == 0) {
                        listView.addHeaderView(headerView);
                    }
                    // With parents present, the header's relation buttons are hidden and the grey
                    // list background is restored. With none, cellData is empty and the buttons
                    // show on a white background.
                    if (parentAry != null && parentAry.length() != 0) {
                        headerView.findViewById(R.id.layout_main).setVisibility(View.GONE);
                        listView.setBackgroundColor(Color.parseColor("#e5e5e5"));
                    } else {
                        listView.setBackgroundColor(Color.WHITE);
                        headerView.findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
                    }
                    // A new adapter is set on each result; it reads cellData directly, so nothing
                    // is passed into it.
                    adapter = new PairAccountAdapter();
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Reads cellData at call time, so callers replace cellData and then call notifyDataSetChanged.
     */
    class PairAccountAdapter extends BaseListAdapter {

        @Override
        public int getCount() {
            return cellData == null ? 0 : cellData.length();
        }

        /**
         * The three types are 0, which is returned for positions past the end, plus TYPE_TITLE and
         * TYPE_USER.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Returning 0 past the end lets getView compare each row with the next one, even for the
         * last row.
         */
        @Override
        public int getItemViewType(int position) {
            if (cellData != null) {
                if (position >= cellData.length()){
                    return 0;
                }
                JSONObject object = cellData.optJSONObject(position);
                if (object != null)
                    return object.optInt("cellType");
            }
            return 0;
        }

        /**
         * A holder is only inflated when no recycled view is given; recycled views come from the
         * same view type, so their tagged PairCellHolder matches the row.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            JSONObject object = cellData.optJSONObject(position);
            if (object != null){
                int type = object.optInt("cellType");
                ViewHolder viewHolder = null;
                if (convertView == null) {
                    switch (type) {
                        case PairCellHolder.TYPE_TITLE:
                            viewHolder = new PairCellHolder(PairAccountActivity.this, R.layout.item_list_header);
                            break;
                        case PairCellHolder.TYPE_USER:
                            viewHolder = new PairCellHolder(PairAccountActivity.this, R.layout.listcell_pair_account_user);
                            break;
                    }

                    convertView = viewHolder.getItemView();
                }
                // The divider is hidden on the last row of a run of one type. For rows title,
                // user, user, add, positions 1 and 2 show it and position 3 hides it, because
                // position 4 gives type 0.
                boolean isLast = (this.getItemViewType(position+1) != type);
                ((PairCellHolder)convertView.getTag()).bindCell(position, object, !isLast);
            }

            return convertView;
        }

    }


    /**
     * Binds one row to a layout inflated through ViewHolder; TYPE_TITLE and TYPE_USER match the
     * cellType values written by buildCellData and loadData.
     */
    class PairCellHolder extends ViewHolder {
        public static final String CELL_TYPE_KEY = "cellType";
        public static final int TYPE_TITLE = 1;
        public static final int TYPE_USER = 2;
        public PairCellHolder(Context view, int layoutId) {
            super(view, layoutId);
        }

        public void bindCell(int pos, final JSONObject cell, boolean showDividerLine) {
            if (cell == null) {
                return;
            }
            // A title row shows its text and dot only when the cell has a title key.
            switch(cell.optInt(CELL_TYPE_KEY)){
                case TYPE_TITLE:
                    ((TextView)itemView.findViewById(R.id.title)).setText(cell.has("title")?cell.optString("title") : "");
                    itemView.findViewById(R.id.title_dot1).setVisibility(cell.has("title")?View.VISIBLE : View.INVISIBLE);
                    break;
                case TYPE_USER:
                    TextView nameView = (TextView) itemView.findViewById(R.id.name);
                    TextView schoolView = (TextView) itemView.findViewById(R.id.school);
                    itemView.findViewById(R.id.line).setVisibility(showDividerLine?View.VISIBLE : View.INVISIBLE);
                    final ImageView headImg = (ImageView) itemView.findViewById(R.id.user_header);

                    // A row with a userid is a linked account, and its divider is always shown,
                    // overriding showDividerLine. Both branches set each view's text and
                    // visibility because a recycled row may last have shown the other kind.
                    if (cell.has("userid")) {
                        itemView.findViewById(R.id.line).setVisibility(View.VISIBLE);
                        ImageLoaderHelper.displayByType(cell.optString("head_img"),headImg, 3);
                        nameView.setTextColor(Color.parseColor("#282828"));
                        schoolView.setVisibility(View.VISIBLE);
                        schoolView.setTextSize(14);
                        schoolView.setText(cell.optString("bottomText"));
                        // When present, school_name replaces the relative-time text set just
                        // above.
                        if (cell.has("school_name")) {
                            schoolView.setText(cell.optString("school_name"));
                        }

                        TextView rightTextView = (TextView) itemView.findViewById(R.id.right_text);
                        rightTextView.setTextColor(Color.parseColor("#9C9CA1"));
                        rightTextView.setTextSize(13);
                        // For students (user type 3) the row shows the name with class_no and an
                        // arrow to open the child's account. Other types show the relation name on
                        // the right, plus a main-parent icon and suffix when ismaster is 1.
                        if (UserSession.getInstance(context).getUserType()== 3)  {
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
                            rightTextView.setText("");
                            nameView.setText(cell.optString("name")+" - "+cell.optString("class_no"));
                        } else {
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                            nameView.setText(cell.optString("name"));
                            rightTextView.setTextColor(Color.parseColor("#67A7F1"));
                            if (cell.optString("ismaster").equalsIgnoreCase("1")) {
                                itemView.findViewById(R.id.icon_main_parent).setVisibility(View.VISIBLE);
                                rightTextView.setText(cell.optString("rightText")+ getString(R.string.account_set_main_parent));
                            } else {
                                itemView.findViewById(R.id.icon_main_parent).setVisibility(View.INVISIBLE);
                                rightTextView.setText(cell.optString("rightText"));
                            }
                        }
                    } else {
                        ((TextView) itemView.findViewById(R.id.right_text)).setText("");
                        // This is the add row, so it gets no relation text, main-parent icon or
                        // subtitle, and the add-user image replaces the avatar.
                        itemView.findViewById(R.id.icon_main_parent).setVisibility(View.INVISIBLE);
                        schoolView.setVisibility(View.GONE);
                        nameView.setText(cell.optString("name"));
                        nameView.setTextColor(Color.parseColor("#282828"));
                        schoolView.setText("");
                        headImg.setImageResource(R.drawable.add_user);
                        itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    }

                    // For types 2 and 5 only add rows respond. For type 3, an add row opens child
                    // registration and a linked row opens that child's account. Other types ignore
                    // taps.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UserSession.getInstance(context).getUserType()==2) {
                                if (!cell.has("userid")) {
                                    Intent intent = new Intent(context,BlankActivity.class);
                                    intent.putExtra("type", BlankActivity.TYPE_PAIR_PARENT);
                                    startActivity(intent);
                                }
                            } else if (UserSession.getInstance(context).getUserType()==3) {
                                if (!cell.has("userid")) {
                                    Intent intent = new Intent(context, ParentRegisterActivity.class);
                                    intent.putExtra("type_tag",5);
                                    intent.putExtra("title", getString(R.string.bind_add_child_account));
                                    // After starting registration, the visitor settings screen and
                                    // this one are finished by class name through the application
                                    // object.
                                    startActivity(intent);
                                    ((CalberioApp)getApplication()).finishActivityByName(VisitorUserSettingActivity.class.getName());
                                    ((CalberioApp)getApplication()).finishActivityByName(PairAccountActivity.class.getName());
                                } else {
                                    Intent intent = new Intent(context, MyAccountActivity.class);
                                    intent.putExtra("isCheckChild", true);
                                    intent.putExtra("userid", cell.optInt("userid"));
                                    startActivity(intent);
                                }
                            } else if (UserSession.getInstance(context).getUserType()== 5) {
                                if (!cell.has("userid")) {
                                    Intent intent = new Intent(context, ParentRegisterActivity.class);
                                    intent.putExtra("type_tag",5);
                                    intent.putExtra("title", getString(R.string.bind_add_child_account));
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Click handler for the header's relation buttons. Each button id maps to a relation type
     * string from "1" to "8", which is passed as relationType to the pairing screen; an id not
     * listed sends an empty string.
     */
    public void onBindClick(View view) {
        String type = "";
        switch (view.getId()) {
            case R.id.btn_bind_father:
                type = "1";
                break;
            case R.id.btn_bind_mother:
                type = "2";
                break;
            case R.id.btn_bind_caretaker:
                type = "3";
                break;
            case R.id.btn_bind_other:
                type = "4";
                break;
            case R.id.btn_bind_randpa:
                type = "5";
                break;
            case R.id.btn_bind_randma:
                type = "6";
                break;
            case R.id.btn_bind_randpa2:
                type = "7";
                break;
            case R.id.btn_bind_randma2:
                type = "8";
                break;
        }
        Intent intent = new Intent(this,BlankActivity.class);
        intent.putExtra("type", BlankActivity.TYPE_PAIR_PARENT);
        intent.putExtra("relationType", type);
        startActivity(intent);
    }

    @Override
    public void onEventMainThread(EventMessage message) {
        super.onEventMainThread(message);

        EventType type = (EventType)message.type;

        switch (type) {
            case Event_Update_UserInfo:
            case Event_Update_Avater: {
                loadData();
                break;
            }
            default:
                break;
        }
    }
}
