/*
 * Shows a paged list of library items filtered by a two-level classification that the user picks
 * in two picker dialogs. On creation it requests a classification list: the first response fills
 * the parent picker, every later one fills the child picker, and each then starts a list refresh.
 * The list's refresh and load-more callbacks request one page of items for childId, and
 * onTaskResult either replaces or extends pageItems depending on isRefresh. parentId, childId,
 * pageNo and isRefresh are shared state between the pickers, the list callbacks and the result
 * handler, so each step reads what the previous one set.
 */
package hk.calberio.kdg.library.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.LibSearchActivity;
import hk.calberio.kdg.library.adapter.ClassAdapter;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibClassFragment extends BaseFragment2 implements View.OnClickListener {
    private TextView parentTagTv, childTagTv, emptyTv;
    private FullListView listView;
    private ClassAdapter classAdapter;
    private JSONArray parentTags, childTags;
    private String parentId, childId;
    /**
     * pageNo is the page being requested; pageSize is also compared with the returned page length
     * to decide whether more pages exist.
     */
    int pageNo = 1, pageSize = 10;
    /**
     * True means the next item page replaces pageItems; false means it is appended and that pageNo
     * is rolled back if the request fails.
     */
    boolean isRefresh;
    /**
     * Accumulates records across load-more pages; it is handed to the adapter wrapped in a single
     * section.
     */
    private JSONArray pageItems;
    /**
     * The first classification response is treated as parent tags; all later ones are treated as
     * child tags.
     */
    private boolean firstLoad = true;

    /**
     * Rebuilds childTags as an "all" entry with an empty id followed by the given entries, then
     * selects that first entry. A null array leaves only the "all" entry.
     */
    private void setChildTags(JSONArray array) {
        this.childTags = new JSONArray();
        try {
            JSONObject o = new JSONObject();
            o.put("name", getString(R.string.lib_all));
            o.put("id", "");
            this.childTags.put(o);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    this.childTags.put(array.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Index 0 is the "all" entry added above, so it exists even when the array is null.
        childTagTv.setText(this.childTags.optJSONObject(0).optString("name"));
        this.childId = this.childTags.optJSONObject(0).optString("id");
        // The "all" entry has an empty id, so childId falls back to parentId and the list shows
        // everything under the current parent.
        if (TextUtils.isEmpty(this.childId)) {
            this.childId = this.parentId;
        }
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        listView.setOnListener(new FullListView.FullListListener() {
            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onRefresh() {
                // A refresh always restarts at page 1 and replaces the list.
                pageNo = 1;
                isRefresh = true;
                loadPageByClassification();
            }

            @Override
            public void onLoadMore() {
                // pageNo is advanced before the request; onTaskResult moves it back if the result
                // is not a JSON object.
                pageNo++;
                isRefresh = false;
                loadPageByClassification();
            }
        });

        classAdapter = new ClassAdapter(activity);
        listView.setAdapter(classAdapter);
    }

    /**
     * Builds parentTags with the same leading "all" entry, selects it, clears both ids and resets
     * the child tags to only "all". Because setChildTags copies parentId, childId ends up empty as
     * well.
     */
    private void setParentTags(JSONArray array) {
        this.parentTags = new JSONArray();
        try {
            JSONObject o = new JSONObject();
            o.put("name", getString(R.string.lib_all));
            o.put("id", "");
            this.parentTags.put(o);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    this.parentTags.put(array.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        parentTagTv.setText(this.parentTags.optJSONObject(0).optString("name"));
        this.parentId = "";
        this.childId = "";
        setChildTags(null);
    }

    private void initSearchBar() {
        TextView editText = rootView.findViewById(R.id.search_edit);
        Drawable background = ShapeDrawables.createRoundedDrawable(activity, Color.parseColor("#10555555"), 20);
        editText.setBackground(background);
        editText.setOnClickListener(v -> onSearchEditClick(v));

        TextView btn = rootView.findViewById(R.id.search_btn);
        background = ShapeDrawables.createRoundedDrawable(activity, Color.WHITE, 20);
        btn.setBackground(background);
        btn.setOnClickListener(v -> onSearchButtonClick(v));
    }

    private void onSearchEditClick(View v) {
        Intent intent = new Intent(activity, LibSearchActivity.class);
        startActivity(intent);
    }

    private void onSearchButtonClick(View v) {
        Intent intent = new Intent(activity, LibSearchActivity.class);
        startActivity(intent);
    }

    private void loadChildClassList() {
        // Paired with dismissDialog(DIALOG_LOADING) in onTaskResult, which runs for every result.
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
        // Requests page 1 with a size of 1000, so the children of parentId are fetched in a single
        // request with no paging.
        HashMap<String, Object> params = UserSession.libraryClassificationPageParams(this.parentId, 1, 1000);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    private void loadPageByClassification() {
        // Requests page pageNo of pageSize items for childId; the response arrives through
        // onTaskResult.
        HashMap<String, Object> params = UserSession.buildLibraryClassificationPageParams(this.childId, "", pageNo, pageSize);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    /**
     * Returns until the first classification response has built childTags. The picker lists names
     * in childTags order, so the selected index maps straight back into childTags.
     */
    private void showChildPicker() {
        if (this.childTags == null) {
            return;
        }
        com.bigkoo.pickerview.view.OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject o = childTags.optJSONObject(options1);
                childTagTv.setText(o.optString("name"));
                childId = o.optString("id");
                // Choosing "all" falls back to parentId, then a list refresh is started for the
                // new selection.
                if (TextUtils.isEmpty(childId)) childId = parentId;
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .build();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < this.childTags.length(); i++) {
            items.add(this.childTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }

    /**
     * Choosing "all" resets the child tags locally and refreshes. Choosing a real parent fetches
     * its children instead; because firstLoad is already false, that response goes to setChildTags
     * and then starts the refresh.
     */
    private void showParentPicker() {
        if (this.parentTags == null) {
            return;
        }
        com.bigkoo.pickerview.view.OptionsPickerView pvOptions = new com.bigkoo.pickerview.builder.OptionsPickerBuilder(activity, new com.bigkoo.pickerview.listener.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                JSONObject o = parentTags.optJSONObject(options1);
                parentTagTv.setText(o.optString("name"));
                parentId = o.optString("id");
                if (TextUtils.isEmpty(parentId)) {
                    setChildTags(null);
                    listView.startRefresh();
                } else {
                    loadChildClassList();
                }
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm))
                .build();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < this.parentTags.length(); i++) {
            items.add(this.parentTags.optJSONObject(i).optString("name"));
        }
        pvOptions.setPicker(items);
        pvOptions.show();
    }

    private void initView() {
        emptyTv = rootView.findViewById(R.id.null_tv);

        parentTagTv = rootView.findViewById(R.id.parent_tag_tv);
        parentTagTv.setOnClickListener(this);
        childTagTv = rootView.findViewById(R.id.child_tag_tv);
        childTagTv.setOnClickListener(this);

        initSearchBar();
        initListView();
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        // Steps run in this order: dismiss the loading dialog, reset the list state, roll back
        // pageNo after a failed load-more, show any error message, then dispatch by task type.
        super.onTaskResult(taskType, result);
        if (activity == null) {
            return;
        }
        dismissDialog(BaseActivity.DIALOG_LOADING);
        listView.resetState();
        // Example: with page 2 shown, load-more sets pageNo to 3; if that request fails, pageNo
        // returns to 2, so the next load-more asks for page 3 again.
        if (!(result instanceof JSONObject) && taskType == ApiTask.TaskType.TaskType_Library_Page_By_Classification && !isRefresh) {
            pageNo--;
        }
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }
        JSONObject jsonObject = null;
        if (result instanceof JSONObject) {
            jsonObject = (JSONObject) result;
        }
        // A result that is neither an Error nor a JSON object is dropped here, after any rollback.
        if (jsonObject == null) return;
        switch (taskType) {
            case TaskType_Library_Classification_Page_List:
                if (firstLoad) {
                    firstLoad = false;
                    // The first response is the one requested in onCreate, before any parent was
                    // chosen.
                    setParentTags(jsonObject.optJSONArray("records"));
                } else {
                    setChildTags(jsonObject.optJSONArray("records"));
                }
                listView.startRefresh();
                break;
            case TaskType_Library_Page_By_Classification:
                JSONArray items = jsonObject.optJSONArray("records");
                if (isRefresh) {
                    pageItems = items;
                } else {
                    pageItems = MiscUtils.mergeJsonArrays(pageItems, items);
                }
                // A short or missing page ends paging. With pageSize 10, 7 records disable
                // load-more, while exactly 10 keep it enabled until a later page comes back short.
                if (items == null || items.length() != pageSize) {
                    listView.setRemoreable(false);
                } else {
                    listView.setRemoreable(true);
                }
                if (!(pageItems == null || pageItems.length() == 0)) {
                    emptyTv.setVisibility(View.GONE);
                } else {
                    emptyTv.setVisibility(View.VISIBLE);
                }
                // The adapter takes an array of sections, so all loaded items go into one section
                // under "items".
                JSONArray sections = new JSONArray();
                try {
                    sections.put(new JSONObject().put("items", pageItems));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                classAdapter.setData(sections);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent_tag_tv:
                showParentPicker();
                break;
            case R.id.child_tag_tv:
                showChildPicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_class, null);
        initView();
        // The first classification request is sent before any parent has been chosen, while
        // parentId has not been set yet.
        loadChildClassList();
    }
}
