/*
 * Shows the languages listed under "langs" in the user session info and returns the one the user
 * picks to the calling activity. onCreate first builds the row array from the session, then
 * attaches an adapter that reads that array for every row. Each row is a JSON object whose
 * item_type chooses both the layout and the binding branch: 1 for the header, 3 for a language.
 * Tapping a known language row asks for confirmation and, on confirm, sets RESULT_OK with a
 * "lang_code" extra and finishes.
 */
package hk.calberio.kdg.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.ViewHolder;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;
import hk.beldelix.widget.BaseListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLangActivity extends BaseActivity {

    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Filled by loadLanguages and read by the adapter on every count, type and view request; when
     * languages exist, entry 0 is the header.
     */
    private JSONArray langs;

    class LangRowHolder extends ViewHolder {

        public final static String KEY_ITEM_TYPE = "item_type";
        public final static int TYPE_HEADER = 1;
        public final static int TYPE_LANG = 3;
        public final static int ITEM_CHT = 110;
        public final static int ITEM_ZH = 111;
        public final static int ITEM_EN = 112;

        public LangRowHolder(Context ctx, int layoutId) {
            super(ctx, layoutId);
        }

        /**
         * Only isLast affects the output, through the divider. An item whose type is neither
         * header nor language just has its click listener cleared.
         */
        public void bind(int i, JSONObject item, boolean isLast) {
            if (item == null)
                return;
            int type = item.optInt(KEY_ITEM_TYPE);
            // Views are recycled across rows, so a listener left by an earlier language row is
            // cleared first; header rows therefore stay unclickable.
            itemView.setOnClickListener(null);
            switch (type) {
                case TYPE_HEADER:
                    ((TextView) itemView.findViewById(R.id.title)).setText(item.optString("title"));
                    break;

                case TYPE_LANG:
                    // the divider is shown only when the next row has the same type
                    itemView.findViewById(R.id.line).setVisibility(isLast?View.VISIBLE:View.INVISIBLE);
                    ((TextView) itemView.findViewById(R.id.left_text)).setTextColor(Color.parseColor("#777777"));
                    itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_edit_text).setVisibility(View.GONE);
                    itemView.findViewById(R.id.right_check).setVisibility(View.GONE);
                    itemView.findViewById(R.id.user_header).setVisibility(View.GONE);
                    ((TextView) itemView.findViewById(R.id.right_text)).setTextColor(Color.parseColor("#5F9DE6"));
                    ((TextView) itemView.findViewById(R.id.right_text)).setText(item.optString("rightText"));
                    ((TextView) itemView.findViewById(R.id.left_text)).setText(item.optString("leftText"));
                    ((TextView) itemView.findViewById(R.id.center_text)).setText(item.optString("centerText"));
                    // Rows for cht, zh or en show the check mark only when their opt is 1. Any
                    // other language has no itemId, so optInt yields 0 and the default branch
                    // shows the arrow unless rightText is present; loadLanguages never sets
                    // rightText, so such rows show the arrow.
                    switch (item.optInt("itemId")) {
                        case ITEM_CHT:
                        case ITEM_ZH:
                        case ITEM_EN:
                            itemView.findViewById(R.id.right_arrow).setVisibility(View.GONE);
                            if (item.optInt("opt") == 1)
                                itemView.findViewById(R.id.language_check).setVisibility(View.VISIBLE);
                            else
                                itemView.findViewById(R.id.language_check).setVisibility(View.GONE);
                            break;

                        default:
                            itemView.findViewById(R.id.right_arrow).setVisibility(item.has("rightText") ? View.GONE : View.VISIBLE);
                            itemView.findViewById(R.id.language_check).setVisibility(View.GONE);
                            break;
                    }
                    // itemId is read at click time; rows without a recognised itemId match no
                    // case, so tapping them does nothing.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            switch (item.optInt("itemId")) {
                                case ITEM_CHT:
                                case ITEM_ZH:
                                case ITEM_EN:
                                    showMsgDialog(getString(R.string.lang_comfire_tip),
                                            new MsgDialog.ConfirmCallback() {
                                                public void onClick() {
                                                    // The caller gets the lang_code copied from the
                                                    // session entry, e.g. "en" for the en row;
                                                    // cancelling leaves the activity open and sets no
                                                    // result.
                                                    Intent data = new Intent();
                                                    data.putExtra("lang_code",item.optString("lang_code"));
                                                    setResult(RESULT_OK,data);
                                                    finish();
                                                }
                                            }, new MsgDialog.CancelCallback() {
                                                public void onClick() {

                                                }
                                            });
                                    break;
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Rebuilds langs from scratch. If the session info has no "langs" key, getJSONArray throws,
     * the exception is only printed and langs stays empty, so the list is blank; an empty array
     * adds no header either.
     */
    private void loadLanguages() {
        langs = new JSONArray();
        JSONObject object = new JSONObject();
        UserSession userSession = UserSession.getInstance(this);
        JSONObject userObject = userSession.getInfo();
        try {
            JSONArray Array = userObject.getJSONArray("langs");
            if (Array != null && Array.length() > 0) {
                object.put("title", getString(R.string.account_set_lang));
                object.put(LangRowHolder.KEY_ITEM_TYPE, 1);
                langs.put(object);
                // Each session entry becomes a language row. lang_code is matched
                // case-insensitively, so "EN" still gets ITEM_EN, while any other code gets no
                // itemId.
                for (int i = 0; i < Array.length(); i++) {
                    JSONObject _object = Array.optJSONObject(i);
                    JSONObject item = new JSONObject();
                    item.put("leftText", _object.optString("lang_name"));
                    item.put("lang_code", _object.optString("lang_code"));
                    item.put("opt", _object.optInt("opt"));
                    item.put(LangRowHolder.KEY_ITEM_TYPE, 3);
                    if (_object.optString("lang_code").equalsIgnoreCase("cht"))
                        item.put("itemId", LangRowHolder.ITEM_CHT);
                    if (_object.optString("lang_code").equalsIgnoreCase("zh"))
                        item.put("itemId", LangRowHolder.ITEM_ZH);
                    if (_object.optString("lang_code").equalsIgnoreCase("en"))
                        item.put("itemId", LangRowHolder.ITEM_EN);
                    langs.put(item);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        ((TextView) findViewById(R.id.navbar_top_title)).setText(getString(R.string.account_set_lang));
        listView = (ListView) findViewById(R.id.listView);
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // Both null and empty give 0 rows, so getView is never asked for a row while langs
                // is unset.
                return langs == null || langs.length() == 0 ? 0 : langs.length();
            }

            @Override
            public int getViewTypeCount() {
                // Must exceed every value getItemViewType returns (0 to 4 here), because ListView
                // uses the type as an index into its recycled views.
                return 5;
            }

            @Override
            public int getItemViewType(int position) {
                // Positions past the end return 0, which no real row uses; the isLast test in
                // getView relies on this for the final row.
                if (langs == null || position >= langs.length())
                    return 0;
                JSONObject item = langs.optJSONObject(position);
                if (item != null)
                    return item.optInt(LangRowHolder.KEY_ITEM_TYPE);
                else
                    return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                JSONObject item = langs.optJSONObject(i);

                if (item != null){

                    int type = item.optInt(LangRowHolder.KEY_ITEM_TYPE);
                    // A holder is created only when no recycled view is offered. ListView recycles
                    // by view type, so a reused view already has this type's layout. loadLanguages
                    // produces only types 1 and 3.
                    if (view == null) {
                        switch (type) {
                            case LangRowHolder.TYPE_HEADER:
                                view = new LangRowHolder(ChooseLangActivity.this,R.layout.item_list_header).getItemView();
                                break;
                            case LangRowHolder.TYPE_LANG:
                                view = new LangRowHolder(ChooseLangActivity.this, R.layout.item_account_set_msg).getItemView();
                                break;
                            case 2:
                                view = new LangRowHolder(ChooseLangActivity.this,R.layout.listcell_function_user_list).getItemView();
                                break;
                            case 4:
                                view = new LangRowHolder(ChooseLangActivity.this, R.layout.item_account_menu).getItemView();
                                break;
                        }
                    }

                    // Compares this row's type with the next row's. For a header followed by three
                    // languages, rows 1 and 2 get true and row 3 gets false, because position 4 is
                    // past the end and yields 0.
                    boolean isLast = type == getItemViewType(i + 1) ? true : false;
                    ((LangRowHolder) view.getTag()).bind(i, item,isLast);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_lang);
        // The data is loaded before the adapter is built, so the first row count already sees the
        // session languages.
        loadLanguages();
        initView();
    }
}
