/*
 * Shows the ability groups passed in by the caller, with a search box, and lets the user tick up
 * to five abilities, then returns the choice. The intent provides "intelligences", a JSON array of
 * groups each holding "abilitys" and "cates"; an optional "results" map of points already chosen;
 * and an optional "cateId" to scroll to. Each outer row holds a nested list whose AbilityAdapter
 * reads and toggles the shared selectedPoints map, which is keyed by ability id. Search swaps
 * displayList between the full array and a filtered copy. Confirm puts the map back under
 * "results" and finishes with RESULT_OK.
 */
package hk.calberio.kdg.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirario.widget.StaticListView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.beldelix.widget.BaseListAdapter;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTalentPointActivity extends BaseActivity {
    /**
     * Minimum gap in milliseconds between two "limit reached" tips.
     */
    private static final int MIN_TIP_INTERVAL = 500;
    private ListView listView;
    private BaseAdapter pointAdapter;
    /**
     * Chosen points keyed by ability id. initData replaces it with the "results" extra, which
     * leaves it null when that extra is absent, so isSelected and togglePoint recreate it on
     * demand.
     */
    private HashMap<String, TalentPoint> selectedPoints = new HashMap();
    private JSONArray intelligenceList;
    /**
     * Array the outer adapter shows. It is the same object as intelligenceList whenever the search
     * text is blank.
     */
    private JSONArray displayList;
    /**
     * Index in intelligenceList of the group whose "cates" contains the requested cateId, or -1 if
     * none. cateIndex is that entry's index within "cates".
     */
    int catePosition = -1;
    int cateIndex = -1;
    /**
     * Static, so tip throttling is shared by every instance of this screen in the process.
     */
    private static long lastTipTime;


    /**
     * Serializable so that the map of points can travel in intent extras both ways.
     */
    public static class TalentPoint implements Serializable {
        String id;
        String name;
    }

    /**
     * Builds a filtered copy of the groups. An ability matches when its lowercased name contains
     * the key or the key contains that name. For example, key "rea" matches "Reading", and key
     * "reading" matches "Read". A missing or empty name matches any key, since every string
     * contains "". Every non-null group is kept, even one with no matches.
     */
    private JSONArray filterAbilities(String data) {
        JSONArray result = new JSONArray();
        if (this.intelligenceList != null && this.intelligenceList.length() > 0) {
            for (int i = 0; i < this.intelligenceList.length(); i++) {
                JSONObject origin = this.intelligenceList.optJSONObject(i);
                JSONArray abilities = null;
                if ((origin != null)) {
                    abilities = origin.optJSONArray("abilitys");
                }
                JSONArray newAbilities = new JSONArray();
                if ((abilities != null) && (abilities.length() > 0)) {
                    for (int j = 0; j < abilities.length(); j++) {
                        JSONObject jsonAbility = abilities.optJSONObject(j);
                        if (jsonAbility != null)
                        {
                            boolean isFind = false;
                            if (jsonAbility.optString("name").toLowerCase().contains(data)) {
                                isFind = true;
                            } else if (data.contains(jsonAbility.optString("name").toLowerCase())) {
                                isFind = true;
                            }
                            if (isFind) {
                                newAbilities.put(jsonAbility);
                            }
                        }
                    }
                }
                if (origin == null) {
                    continue;
                }
                try {
                    // Each group is rebuilt from its text so that replacing "abilitys" here does
                    // not change the group objects in intelligenceList.
                    JSONObject newObject = new JSONObject(origin.toString());
                    newObject.put("abilitys", newAbilities);
                    result.put(newObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

    /**
     * Runs before initData and initListView. The watcher only touches pointAdapter when the user
     * types, by which time the adapter exists.
     */
    private void initTitleBar() {
        findViewById(R.id.navbar_top_title).requestFocus();
        ((TextView) findViewById(R.id.navbar_top_title)).setText(R.string.edit_arc_talent_point);
        TextView view = findViewById(R.id.navbar_top_right_text);
        view.setText(getString(R.string.confirm));
        view.setTextColor(Color.parseColor("#629EEA"));
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitResult();
            }
        });
        final EditText editText = findViewById(R.id.search_text);
        editText.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence  s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence  s, int start, int count, int after){

            }

            @Override
            public void afterTextChanged(Editable  s) {
                // The key is trimmed and lowercased, so leading or trailing spaces are ignored,
                // and the name side of the match is lowercased in filterAbilities.
                String key = editText.getText().toString().trim().toLowerCase();
                if (key.equalsIgnoreCase("")) {
                    displayList = intelligenceList;
                } else {
                    displayList = filterAbilities(key);
                }
                // Only the outer adapter is notified; each visible row rebinds its nested adapter
                // in getView.
                pointAdapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * If parsing fails, for example when "intelligences" is missing, the exception is swallowed:
     * both arrays stay null and selectedPoints keeps its initial empty map. If parsing succeeds
     * but "results" is absent, selectedPoints becomes null.
     */
    private void initData() {
        if (getIntent() == null) {
            return;
        }
        String str = getIntent().getStringExtra("intelligences");
        try {
            intelligenceList = new JSONArray(str);
            displayList = intelligenceList;
            selectedPoints = (HashMap) getIntent().getSerializableExtra("results");
        } catch (Exception localException1) {

        }
    }


    private void initListView() {
        this.listView = findViewById(R.id.listView);
        this.pointAdapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // With no data the outer list shows zero rows instead of failing.
                return displayList == null ? 0 : displayList.length();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup arg2) {
                ViewHolder holder;
                // Each new outer row gets its own nested AbilityAdapter, stored in the holder and
                // reused when the row is recycled.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = View.inflate(SelectTalentPointActivity.this, R.layout.item_select_talent_point, null);
                    holder.titleView = convertView.findViewById(R.id.textview);
                    holder.abilityList = convertView.findViewById(R.id.listView);
                    holder.abilityAdapter = new AbilityAdapter();
                    holder.abilityList.setAdapter(holder.abilityAdapter);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                JSONObject jsonObject = displayList.optJSONObject(position);

                if (jsonObject != null) {
                    holder.titleView.setText(jsonObject.optString("name"));
                    // The nested adapter receives this group's abilities, so a recycled row
                    // switches to the new group's entries.
                    holder.abilityAdapter.setData(jsonObject.optJSONArray("abilitys"),jsonObject.optString("name"));
                    holder.abilityList.setAdapter(holder.abilityAdapter);
                } else {
                    // A null group empties the nested list.
                    holder.abilityAdapter.setData(null,"");
                }
                holder.abilityAdapter.notifyDataSetChanged();
                return convertView;
            }

            class ViewHolder {
                TextView titleView;
                AbilityAdapter abilityAdapter;
                StaticListView abilityList;
            }


            class AbilityAdapter extends BaseListAdapter {
                JSONArray abilities;
                String title;

                /**
                 * Selection is looked up in the activity's shared map, so every nested adapter
                 * sees the same choices.
                 */
                public boolean isSelected(String id) {
                    if (selectedPoints == null) {
                        selectedPoints = new HashMap();
                    }
                    return selectedPoints.containsKey(id);
                }

                public void setData(JSONArray abilities, String title) {
                    this.abilities = abilities;
                    this.title = title;
                }

                @Override
                public int getCount() {
                    return abilities == null ? 0 : abilities.length();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup arg2) {
                    if (convertView == null) {
                        convertView = View.inflate(SelectTalentPointActivity.this, R.layout.item_select_point_list_content, null);
                    }

                    TextView textView = convertView.findViewById(R.id.tv_title);
                    JSONObject jsonObject = abilities.optJSONObject(position);
                    if (jsonObject != null) {
                        final String id = jsonObject.optString("id");
                        textView.setText(jsonObject.optString("name"));
                        final JSONObject ability = jsonObject;
                        View cb = convertView.findViewById(R.id.checkBox);

                        // The checkbox background reflects the map each time the row is bound.
                        if (isSelected(id)) {
                            cb.setBackgroundResource(R.drawable.form_check_on);
                        } else {
                            cb.setBackgroundResource(R.drawable.form_check_off);
                        }
                        // A tap toggles the point and refreshes only this nested list, which
                        // redraws the checkboxes in the same group.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                togglePoint(id, ability.optString("name"));
                                notifyDataSetChanged();
                            }
                        });
                    }

                    return convertView;
                }
            }
        };

        this.listView.setAdapter(this.pointAdapter);
    }

    /**
     * Returns true when at least 500 ms have passed since the previous call, and records the call
     * time either way. Calls at 0, 300 and 600 ms return true, false, false, because the 600 ms
     * call is only 300 ms after the one before.
     */
    public static boolean canShowTip() {
        long currentTime = System.currentTimeMillis();
        boolean isAllow = currentTime - lastTipTime >= MIN_TIP_INTERVAL;
        lastTipTime = currentTime;
        return isAllow;
    }

    /**
     * Finds the first group whose "cates" has an id equal to cateId, ignoring case. The inner
     * break ends the cate loop and the outer check ends the group loop.
     */
    private void scrollToCate() {
        String preCate = getIntent().getStringExtra("cateId");
        if (preCate == null) {
            return;
        }
        if ((this.intelligenceList != null) && (this.intelligenceList.length() > 0)) {
            for (int i = 0; i < this.intelligenceList.length(); i++) {
                JSONObject jsonObject = this.intelligenceList.optJSONObject(i);
                JSONArray cates = null;
                if (jsonObject != null) {
                    cates = jsonObject.optJSONArray("cates");
                }
                if ((cates != null) && (cates.length() > 0)) {
                    for (int j = 0; j < cates.length(); j++) {
                        JSONObject jsonCate = cates.optJSONObject(j);
                        if (jsonCate != null)
                        {
                            if (jsonCate.optString("id").equalsIgnoreCase(preCate))
                            {
                                this.catePosition = i;
                                this.cateIndex = j;
                                break;
                            }
                        }
                    }
                }
                if (this.catePosition != -1) {
                    break;
                }
            }
        }
        if (this.catePosition != -1) {
            // catePosition indexes intelligenceList, which is also the displayed array at this
            // point because no search text has been entered yet. The selection is applied 1000 ms
            // after posting.
            this.listView.postDelayed(new Runnable() {
                public void run() {
                    SelectTalentPointActivity.this.listView.setSelection(SelectTalentPointActivity.this.catePosition);
                }
            }, 1000);
        }
    }

    /**
     * Adds the point if absent and fewer than five are held, otherwise removes it. With five
     * already chosen, a sixth is refused and a throttled tip is shown; removal is always allowed.
     */
    private void togglePoint(String id, String name) {
        TalentPoint point = new TalentPoint();
        point.id = id;
        point.name = name;
        if (this.selectedPoints == null) {
            this.selectedPoints = new HashMap();
        }
        if (!this.selectedPoints.containsKey(id)) {
            int size = this.selectedPoints.size();
            if (size >= 5) {
                if (canShowTip()) {
                    showSimpleMessage(getString(R.string.edit_activity_salent_num));
                }
                return;
            }
            this.selectedPoints.put(id, point);
        } else {
            this.selectedPoints.remove(id);
        }
    }


    /**
     * The map is returned under "results", the same key initData reads, so the caller can pass it
     * back to restore the ticks.
     */
    private void submitResult() {
        Intent intent = new Intent();
        intent.putExtra("results", selectedPoints);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_talent_point);
        initTitleBar();
        initData();
        // initListView runs before scrollToCate, which needs listView to be set.
        initListView();
        scrollToCate();
    }


}
