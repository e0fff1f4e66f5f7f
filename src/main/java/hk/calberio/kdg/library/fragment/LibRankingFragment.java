/*
 * Shows a paged list of library books, either recommended or ranked, filtered by a classification
 * the user picks. onCreate builds the two fixed types, wires the views and requests the
 * classifications. That response puts an "all" entry first, selects it and starts a refresh. The
 * list's refresh and load-more callbacks set page and refreshing, then send the recommend or the
 * rank request according to selectedTypeId. Every response comes back through onTaskResult, which
 * replaces or appends books, updates load-more and the empty view, and hands the adapter a single
 * titled section.
 */
package hk.calberio.kdg.library.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bigkoo.pickerview.view.OptionsPickerView;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.LibraryIndexActivity;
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

/**
 * Acts as the click listener for the class and type tag views, so a tap on either opens its
 * picker.
 */
public class LibRankingFragment extends BaseFragment2 implements View.OnClickListener {

    /**
     * One-based page number. Refresh resets it to 1 and load-more raises it before the request;
     * onTaskResult lowers it again when a load-more returns no JSONObject.
     */
    private int page = 1;
    /**
     * A response with exactly this many records is taken to mean more pages may follow.
     */
    private final int pageSize = 10;
    private FullListView listView;
    private TextView emptyView;
    /**
     * True while page 1 is being reloaded, so the result replaces books; false for load-more, so
     * the result is appended.
     */
    private boolean refreshing;
    /**
     * Both hold {name, id} objects in picker order, so a picker's option index is also the index
     * here.
     */
    private JSONArray classes, types;
    /**
     * Sent with every book request; it is the empty id while the "all" entry is selected.
     */
    private String selectedClassId;
    private TextView classTagView, typeTagView;
    private BookGridAdapter adapter;
    /**
     * Records gathered across all pages loaded since the last refresh.
     */
    private JSONArray books;
    /**
     * 0 selects the recommend request and any other value the rank request; matches the ids built
     * in initTypes.
     */
    private int selectedTypeId;

    /**
     * Builds the entries in a fixed order so that position 0 has id 0 and position 1 has id 1;
     * selectType relies on index and id being equal.
     */
    private void initTypes() {
        types = new JSONArray();
        try {
            JSONObject recommendObj = new JSONObject();
            recommendObj.put("name", getString(R.string.lib_for_recommend));
            recommendObj.put("id", 0);

            JSONObject readObj = new JSONObject();
            readObj.put("name", getString(R.string.lib_for_read));
            readObj.put("id", 1);

            types.put(recommendObj);
            types.put(readObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.listView);
        listView.setScrollbarFadingEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setReadmoreText(getString(R.string.refresh_more));
        listView.setReadmoreResource(R.drawable.refresh_animation_list);
        // Both data callbacks set page and the refreshing flag before sending a request, because
        // onTaskResult reads them to decide whether to replace, append or roll back.
        listView.setOnListener(new FullListView.FullListListener() {

            @Override
            public void onStateChanged(int state) {

            }

            @Override
            public void onRefresh() {
                // Set before the request so the response replaces the list instead of merging into
                // it.
                refreshing = true;
                page = 1;
                if (selectedTypeId == 0) {
                    loadBooksByRecommend();
                } else {
                    loadBooksByRank();
                }
            }

            @Override
            public void onLoadMore() {
                refreshing = false;
                // Advanced before the request; if it fails, onTaskResult steps back, e.g. 2
                // becomes 3, the load fails, and it returns to 2 so the next load-more asks for
                // page 2 again.
                page += 1;
                if (selectedTypeId == 0) {
                    loadBooksByRecommend();
                } else {
                    loadBooksByRank();
                }
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Created once; its hasBookWrapper flag is switched per response in onTaskResult.
        adapter = new BookGridAdapter(activity);
        listView.setAdapter(adapter);
    }

    /**
     * Only the first wheel is used; options1 indexes classes because the picker was filled from it
     * in the same order.
     */
    private void onClassSelected(int options1, int option2, int options3, View v) {
        JSONObject obj = classes.optJSONObject(options1);
        classTagView.setText(obj.optString("name"));
        selectedClassId = obj.optString("id");
        // Asks the list to refresh, which reloads page 1 with the new class id.
        listView.startRefresh();
    }

    /**
     * The result arrives in onTaskResult as TaskType_Library_Page_By_Rank, because this fragment
     * is passed as the callback.
     */
    private void loadBooksByRank() {
        HashMap<String, Object> params = TaskParams.buildLibraryRankPageParams(selectedClassId, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void loadBooksByRecommend() {
        HashMap<String, Object> params = TaskParams.getRecommendLibraryPageParams(selectedClassId, page, pageSize);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    private void showClassPicker() {
        // classes stays null until the classification response arrives, so a tap before then does
        // nothing.
        if (classes == null) return;

        OptionsPickerView picker = new OptionsPickerBuilder(activity, (options1, option2, options3, v) -> onClassSelected(options1, option2, options3, v))
                .setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        // Names are added in classes order so the selected index maps straight back to its object.
        List<String> cates = new ArrayList<String>();
        for (int i = 0; i < classes.length(); i++) {
            cates.add(classes.optJSONObject(i).optString("name"));
        }
        picker.setPicker(cates);
        picker.show();
    }

    private void loadClassifications() {
        // Fetches up to 1000 classifications with an empty parent id in one page. The progress key
        // must match dismissDialog(DIALOG_LOADING).
        forwardProgressToActivity(BaseActivity.DIALOG_LOADING);
        HashMap<String, Object> params = TaskParams.libraryClassificationPageParams("", 1, 1000);
        TaskParams.getInstance(activity).executeTask(params, this);
    }

    /**
     * Needs no null check, because types is built in onCreate before any click can happen.
     */
    private void showTypePicker() {
        OptionsPickerView picker = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                JSONObject obj = types.optJSONObject(options1);
                typeTagView.setText(obj.optString("name"));
                selectedTypeId = obj.optInt("id");
                listView.startRefresh();
            }
        }).setCancelText(getString(R.string.cancel)).setSubmitText(getString(R.string.confirm)).build();

        List<String> cates = new ArrayList<String>();
        for (int i = 0; i < types.length(); i++) {
            cates.add(types.optJSONObject(i).optString("name"));
        }
        picker.setPicker(cates);
        picker.show();
    }

    private void initView() {
        emptyView = rootView.findViewById(R.id.null_tv);
        classTagView = rootView.findViewById(R.id.class_tag_tv);
        classTagView.setOnClickListener(this);

        typeTagView = rootView.findViewById(R.id.type_tag_tv);
        typeTagView.setOnClickListener(this);
        // Shows the label for a type that selectType may have stored before the views existed.
        if (selectedTypeId == 0) {
            typeTagView.setText(getString(R.string.lib_for_recommend));
        } else {
            typeTagView.setText(getString(R.string.lib_for_read));
        }

        initListView();
    }

    // before the views exist the type is only remembered for initView
    public void selectType(int selectedTypeId) {
        if (listView != null) {
            JSONObject obj = types.optJSONObject(selectedTypeId);
            typeTagView.setText(obj.optString("name"));
            this.selectedTypeId = obj.optInt("id");
            listView.startRefresh();
        } else {
            this.selectedTypeId = selectedTypeId;
        }
    }

    @Override
    public void onTaskResult(TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);
        // Ignores responses that arrive after the fragment has lost its activity.
        if (activity == null) return;

        // Dismisses the loading dialog on every response, including book pages that never showed
        // it.
        dismissDialog(BaseActivity.DIALOG_LOADING);
        // Ends the list's refresh or load-more indicator whatever the outcome.
        listView.resetState();

        // Rolls back the page advanced by onLoadMore when a book request gives no JSONObject;
        // classification responses and refreshes leave page alone.
        if (!(result instanceof JSONObject) && taskType != TaskType.TaskType_Library_Classification_Page_List && !refreshing) page -= 1;
        if (result instanceof Error) {
            showMessage(((Error) result).getMessage());
            return;
        }

        JSONObject objResult = null;
        if (result instanceof JSONObject) {
            objResult = (JSONObject) result;
        }

        // Non-JSON results that are not Error end here without a message.
        if (objResult == null) return;

        JSONArray items = null;
        switch (taskType) {
            case TaskType_Library_Classification_Page_List:
                // Rebuilt on each response with a local "all" entry (empty id) first, followed by
                // the server records.
                classes = new JSONArray();
                try {
                    JSONObject jObject = new JSONObject();
                    jObject.put("name", getString(R.string.lib_all));
                    jObject.put("id", "");
                    classes.put(jObject);

                    JSONArray jsonArray = objResult.optJSONArray("records");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            classes.put(jsonArray.optJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Always selects the "all" entry, then refreshes so page 1 loads for the current
                // type.
                selectedClassId = classes.optJSONObject(0).optString("id");
                classTagView.setText(classes.optJSONObject(0).optString("name"));
                listView.startRefresh();
                break;
            case TaskType_Library_Page_By_Recommend:
            case TaskType_Library_Page_By_Rank:
                // Rank records are wrapped and recommend records are not, so the flag is set
                // before setData renders them.
                if (taskType == TaskType.TaskType_Library_Page_By_Rank) adapter.hasBookWrapper = true;
                else adapter.hasBookWrapper = false;

                items = objResult.optJSONArray("records");
                if (refreshing) {
                    books = items;
                } else {
                    // Load-more appends this page's records to the ones already shown.
                    books = MiscUtils.mergeJsonArrays(books, items);
                }
                // For example, 10 records keep load-more on, while 7 or a missing array turn it
                // off.
                if (items != null && items.length() == pageSize) {
                    listView.setRemoreable(true);
                } else {
                    listView.setRemoreable(false);
                }
                if (books == null || books.length() == 0) emptyView.setVisibility(View.VISIBLE);
                else emptyView.setVisibility(View.GONE);

                // The adapter takes a list of sections; here there is one section holding all the
                // books, with a title that depends on the request type.
                JSONArray resultItems = new JSONArray();
                try {
                    JSONObject sectionItem = new JSONObject();
                    sectionItem.put("items", books);
                    if (taskType == TaskType.TaskType_Library_Page_By_Rank)
                        sectionItem.put("title", getString(R.string.lib_read_more));
                    else sectionItem.put("title", getString(R.string.lib_recommend_book));
                    resultItems.put(sectionItem);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.setData(resultItems);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.class_tag_tv:
                showClassPicker();
                break;
            case R.id.type_tag_tv:
                showTypePicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the layout in onCreate. initTypes and initView run before loadClassifications,
        // because its response writes to classTagView and listView.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_ranking, null);
        initTypes();
        initView();
        loadClassifications();
        ((LibraryIndexActivity) activity).initialized = true;
    }

}
