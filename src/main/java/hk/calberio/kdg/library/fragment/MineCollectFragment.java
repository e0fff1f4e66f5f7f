/*
 * Lists the user's favourite books, filtered through a two-level tag hierarchy. onCreate requests
 * classifications with an empty parent. The first response fills the parent tags, and picking a
 * parent other than "all" requests its children, whose response fills the child tags. Each tag
 * change refreshes the list. Book requests send selectedChildId, which falls back to the parent id
 * when the child is "all". Responses are paged and merged as in the ranking list, and each record
 * is marked notTag before display.
 */
package hk.calberio.kdg.library.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.adapter.BookGridAdapter;
import hk.welrolor.ApiTask.TaskType;
import hk.welrolor.TaskParams;
import hk.beldelix.MiscUtils;
import hk.beldelix.widget.FullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public class MineCollectFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * One-based page number, reset by refresh, raised by load-more and lowered again when a
     * favourites load-more fails.
     */
    int page = 1;
    /**
     * A page of exactly this size keeps load-more enabled.
     */
    int pageSize = 10;
    private FullListView listView;
    private TextView emptyView;
    boolean refreshing;
    /**
     * Set to false by the first classification response and never reset, so every later response
     * is treated as child tags.
     */
    private boolean firstLoad = true;
    private JSONArray parentTags, childTags;
    /**
     * selectedChildId is the only id sent with book requests; it is the empty id only while both
     * levels are "all".
     */
    private String selectedParentId, selectedChildId;
    private TextView parentTagView, childTagView;
    private BookGridAdapter adapter;
    private JSONArray books;

    /**
     * Puts an "all" entry (empty id) before the records, resets both selections to the empty id
     * and clears the child tags back to "all" only.
     */
    private void fillParentTags(JSONArray tags) {
        parentTags = new JSONArray();
        try {
            JSONObject jObject = new JSONObject();
            jObject.put("name", getString(R.string.lib_all));
            jObject.put("id", "");
            parentTags.put(jObject);

            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    parentTags.put(tags.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parentTagView.setText(parentTags.optJSONObject(0).optString("name"));
        selectedParentId = "";
        selectedChildId = "";

        // With a null array this leaves only the "all" child, whose empty id falls back to the
        // just-cleared parent id.
        fillChildTags(null);
    }

    /**
     * Each fill starts from a fresh "all" entry, so index 0 is always "all". For example, with
     * parent "12" selected the child id starts as "" and then falls back to "12".
     */
    private void fillChildTags(JSONArray tags) {
        childTags = new JSONArray();

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("name", getString(R.string.lib_all));
            jObject.put("id", "");
            childTags.put(jObject);

            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    childTags.put(tags.optJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        childTagView.setText(childTags.optJSONObject(0).optString("name"));
        selectedChildId = childTags.optJSONObject(0).optString("id");
        // "All" child tag falls back to the selected parent tag
        if (TextUtils.isEmpty(selectedChildId)) selectedChildId = selectedParentId;
    }

    private void loadClassifications() {
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
        // Fetches up to 1000 classifications under the current parent in a single page. The
        // progress key 1000 must match the dismissDialog(DIALOG_LOADING) in onTaskResult.
        HashMap<String, Object> params = TaskParams.libraryClassificationPageParams(selectedParentId, 1, 1000);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadBooks() {
        HashMap<String, Object> params = TaskParams.getLibraryFavoriteParams(selectedChildId, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void showChildTagPicker() {
        // childTags is null until the first classification response, so an early tap does nothing.
        if (childTags == null) return;

        OptionsPickerView picker = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject obj = childTags.optJSONObject(options1);
                childTagView.setText(obj.optString("name"));
                selectedChildId = obj.optString("id");
                // Same fallback as in fillChildTags, so choosing "all" children filters by the
                // parent.
                if (TextUtils.isEmpty(selectedChildId)) selectedChildId = selectedParentId;
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> cates = new ArrayList<>();
        for (int i = 0; i < childTags.length(); i++) {
            cates.add(childTags.optJSONObject(i).optString("name"));
        }
        picker.setPicker(cates);
        picker.show();
    }

    private void showParentTagPicker() {
        if (parentTags == null) return;

        OptionsPickerView picker = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject obj = parentTags.optJSONObject(options1);
                parentTagView.setText(obj.optString("name"));
                selectedParentId = obj.optString("id");
                // Choosing "all" needs no server call: the children are reset locally and the list
                // refreshes at once. Any other parent first loads its children, and that response
                // refreshes the list.
                if (TextUtils.isEmpty(selectedParentId)) {
                    fillChildTags(null);
                    listView.startRefresh();
                } else {
                    // firstLoad is already false here, so the response goes to fillChildTags
                    // rather than replacing the parents.
                    loadClassifications();
                }
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> cates = new ArrayList<String>();
        for (int i = 0; i < parentTags.length(); i++) {
            cates.add(parentTags.optJSONObject(i).optString("name"));
        }
        picker.setPicker(cates);
        picker.show();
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
            public void onRefresh() {
                // Page 1 with refreshing set makes onTaskResult replace books instead of
                // appending.
                page = 1;
                refreshing = true;
                loadBooks();
            }

            @Override
            public void onLoadMore() {
                // Advanced before the request; onTaskResult steps it back if the result is not a
                // JSONObject.
                page++;
                refreshing = false;
                loadBooks();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        adapter = new BookGridAdapter(activity);
        // Favourites are always shown wrapped and as library books, so these flags are set once,
        // not per response.
        adapter.hasBookWrapper = true;
        adapter.isLibraryBook = true;
        listView.setAdapter(adapter);
    }

    private void initView() {
        emptyView = rootView.findViewById(R.id.null_tv);
        parentTagView = rootView.findViewById(R.id.parent_tag_tv);
        parentTagView.setOnClickListener(this);

        childTagView = rootView.findViewById(R.id.child_tag_tv);
        childTagView.setOnClickListener(this);

        initListView();
    }

    @Override
    public void onTaskResult(TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        if (activity == null) return;

        dismissDialog(BaseActivity.DIALOG_LOADING);
        listView.resetState();

        // Rolls back only for a failed favourites load-more; classification failures and refreshes
        // leave page alone.
        if (!(result instanceof JSONObject) && taskType == TaskType.TaskType_Library_Page_Favorite && !refreshing) page--;
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject objResult = null;
        if (result instanceof JSONObject) {
            objResult = (JSONObject) result;
        }

        if (objResult == null) return;

        JSONArray items = null;
        switch (taskType) {
            case TaskType_Library_Page_Favorite: {
                items = objResult.optJSONArray("records");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            // Marks every record in this page with notTag before the merge,
                            // changing the response objects in place.
                            items.optJSONObject(i).put("notTag", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (refreshing) {
                    books = items;
                } else {
                    books = MiscUtils.mergeJsonArrays(books, items);
                }

                // For example, 10 records enable load-more, while 3 or none disable it.
                if (items != null && items.length() == pageSize) listView.setRemoreable(true);
                else listView.setRemoreable(false);
                if (books == null || books.length() == 0) emptyView.setVisibility(View.VISIBLE);
                else emptyView.setVisibility(View.GONE);

                // Wraps all books in a single section with no title, the shape the adapter takes.
                JSONArray resultItems = new JSONArray();
                try {
                    JSONObject sectionItem = new JSONObject();
                    sectionItem.put("items", books);
                    resultItems.put(sectionItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setData(resultItems);
                break;
            }
            case TaskType_Library_Classification_Page_List:
                // the first response fills the parent tags, later ones the child tags
                if (firstLoad) {
                    firstLoad = false;
                    fillParentTags(objResult.optJSONArray("records"));
                } else {
                    fillChildTags(objResult.optJSONArray("records"));
                }
                // Refreshes after either kind of tag fill so the books match the new selection.
                listView.startRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent_tag_tv:
                showParentTagPicker();
                break;
            case R.id.child_tag_tv:
                showChildTagPicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before loadClassifications, since the response writes to the tag views
        // and the list.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_mine_collect, null);
        initView();
        loadClassifications();
    }
}
