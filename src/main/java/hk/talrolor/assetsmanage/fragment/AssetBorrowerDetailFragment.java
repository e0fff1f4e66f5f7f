/*
 * Shows the details of one asset borrow application. onCreate reads the "id" argument, inflates
 * the layout, looks up the text views and then requests the application through UserSession, with
 * this fragment as the callback. onTaskResult shows an Error as a message and passes a JSONObject
 * result of the borrower-application task type to bindDetail. It ignores every other result.
 * bindDetail pushes applicationStatus up to the hosting AssetsDetailActivity, reveals the content
 * layout and fills each view, which relies on initView having run first.
 */
package hk.talrolor.assetsmanage.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.calberio.kdg.assetsmanage.AssetsDetailActivity;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.MiscUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBorrowerDetailFragment extends BaseFragment2 {

    // data
    private String assetId;

    // view
    private TextView nameZhTv;
    private TextView nameEnTv;
    private TextView typeTv;
    private TextView classTv;
    private TextView codeTv;
    private TextView borrowerTv;
    private TextView applyCountTv;
    private TextView useCycleTv;
    private TextView useDateTv;
    private TextView classCountTv;
    private TextView applyDateTv;
    private TextView reasonTv;
    private TextView remarkTv;

    /**
     * Leaves assetId null when no arguments were set; newInstance is what stores it under the "id"
     * key read here.
     */
    private void readArguments() {
        if (getArguments() != null) {
            assetId = getArguments().getString("id");
        }
    }

    private void bindDetail(JSONObject detail) {
        if (detail == null) return;
        if (activity == null) return;

        // The cast requires the host to be an AssetsDetailActivity; any other host throws
        // ClassCastException before anything is shown.
        AssetsDetailActivity detailActivity = (AssetsDetailActivity) activity;
        detailActivity.setApplicationStatus(detail.optInt("applicationStatus"));

        // The content layout is made visible only here, once a detail object has arrived.
        rootView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);

        nameZhTv.setText(detail.optString("assetNameZh"));
        nameEnTv.setText(detail.optString("assetNameEn"));

        // optInt yields 0 when "type" is missing, which matches no branch and leaves the type text
        // empty.
        int type = detail.optInt("type");

        String typeString = "";
        if (type == 1) {
            typeString = getString(R.string.assets_gdzc) + " - " + getString(R.string.assets_single_item);
        } else if (type == 2) {
            typeString = getString(R.string.assets_gdzc) + " - " + getString(R.string.assets_large_number);
        } else if (type == 3) {
            typeString = getString(R.string.assets_xhp);
        }

        typeTv.setText(typeString);

        JSONObject classification = detail.optJSONObject("classificationVo");

        if (classification != null) {
            String typeName = classification.optString("name");
            JSONArray children = classification.optJSONArray("children");

            // Only the first child's name is appended. For example, name "A" with children
            // [{"name":"B"},{"name":"C"}] shows "A>B"; with no classification object, classTv is
            // left untouched.
            if (children != null && children.length() != 0) {
                String childName = children.optJSONObject(0).optString("name");
                typeName += ">" + childName;
            }
            classTv.setText(typeName);
        }

        codeTv.setText(detail.optString("assetCode"));
        borrowerTv.setText(detail.optString("borrower"));
        applyCountTv.setText(detail.optString("applicationNum"));
        applyDateTv.setText(detail.optString("createTime"));

        // The reason view and the remark view both read the "remark" field; only the remark view
        // falls back to the nil string when it is empty.
        reasonTv.setText(detail.optString("remark"));

        // Type 3 items have no usage period, so the cycle, date and class-count views show dashes
        // instead.
        if (type == 3) {
            useCycleTv.setText("- - -");
            useDateTv.setText("- - -");
            classCountTv.setText("- - -");
        } else {
            // A useCycleType of 0, which is also the value when the field is missing, means a date
            // range: start and end are shortened by MiscUtils and joined with " - ". Any other
            // value is treated as class-based.
            int useCycleType = detail.optInt("useCycleType");
            if (useCycleType == 0) {
                useCycleTv.setText(R.string.assets_date_type);
                String start = MiscUtils.toShortDateTime(detail.optString("borrowStartTime"));
                String end = MiscUtils.toShortDateTime(detail.optString("borrowEndTime"));
                useDateTv.setText(start + " - " + end);
                classCountTv.setText(R.string.assets_nil);
            } else {
                useCycleTv.setText(R.string.assets_class_type);
                useDateTv.setText(detail.optString("useTime"));
                int lessonStart = detail.optInt("lessonStart");
                int lessonEnd = detail.optInt("lessonEnd");

                // Both lesson numbers must be positive. For example, lessonStart 2 and lessonEnd 4
                // give the assets_count_class text for "2", the add_othernew_to text, then the
                // text for "4"; a 0 on either side shows nil.
                if (lessonEnd > 0 && lessonStart > 0) {
                    String start = getString(R.string.assets_count_class, lessonStart + "");
                    String end = getString(R.string.assets_count_class, lessonEnd + "");
                    classCountTv.setText(start + " " + getString(R.string.add_othernew_to) + " " + end);
                } else {
                    classCountTv.setText(R.string.assets_nil);
                }
            }
        }

        if (!TextUtils.isEmpty(detail.optString("remark"))) {
            remarkTv.setText(detail.optString("remark"));
        } else {
            remarkTv.setText(R.string.assets_nil);
        }
    }

    private void initView() {
        nameZhTv = rootView.findViewById(R.id.name_zh_tv);
        nameEnTv = rootView.findViewById(R.id.name_en_tv);
        typeTv = rootView.findViewById(R.id.assets_type_tv);
        classTv = rootView.findViewById(R.id.assets_class_tv);
        codeTv = rootView.findViewById(R.id.assets_code_tv);
        borrowerTv = rootView.findViewById(R.id.apply_user_tv);
        applyCountTv = rootView.findViewById(R.id.apply_count_tv);
        useCycleTv = rootView.findViewById(R.id.use_cycle_tv);
        useDateTv = rootView.findViewById(R.id.use_date_tv);
        classCountTv = rootView.findViewById(R.id.class_count_tv);
        applyDateTv = rootView.findViewById(R.id.apply_date_tv);

        reasonTv = rootView.findViewById(R.id.apply_reson_tv);
        remarkTv = rootView.findViewById(R.id.apply_remark_tv);
    }

    public static AssetBorrowerDetailFragment newInstance(String assetId) {
        AssetBorrowerDetailFragment fragment = new AssetBorrowerDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", assetId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public so the detail can be reloaded; it sends whatever assetId readArguments stored, null
     * included.
     */
    public void loadDetail() {
        HashMap<String, Object> params =
                UserSession.buildAssetBorrowerApplicationParams(assetId);
        UserSession.getInstance(activity).executeTask(params, this);
    }

    @Override
    public void onTaskResult(ApiTask.TaskType taskType, Object result) {
        super.onTaskResult(taskType, result);

        // An Error only produces a message and leaves the views as they were.
        if (result instanceof Error) {
            Error err = (Error) result;
            showMessage(err.getMessage());
            return;
        }

        JSONObject json = null;
        if (result instanceof JSONObject) {
            json = (JSONObject) result;
        }

        if (json == null) return;

        switch (taskType) {
            case TaskType_Asset_Get_Borrower_Application: {
                bindDetail(json);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments();

        // Inflated with no parent during onCreate, so the views exist before loadDetail's response
        // can reach bindDetail.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_assets_borrower_detail, null);

        initView();

        loadDetail();
    }
}
