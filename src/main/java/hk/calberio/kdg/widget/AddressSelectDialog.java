/*
 * Shows a panel pinned to the right edge and inset from the left, for picking grouped options and
 * an area. newInstance packs the option array, area code and area name into fragment arguments as
 * strings. onCreateView parses them back and hands the array to an InterestSelectAdapter, whose
 * data is then edited in place. Tapping the header opens SelectAdressActivity for request 101, and
 * onActivityResult stores the area it returns. Confirm passes the adapter's array with the current
 * code and name to the OnConfirmListener set through setListener, then closes the dialog.
 */
package hk.calberio.kdg.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import hk.calberio.kdg.R;
import hk.calberio.kdg.community.SelectAdressActivity;
import hk.calberio.kdg.community.adapter.InterestSelectAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

public class AddressSelectDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Receives the final selection: the adapter's option array, including any selected flags
     * changed in the list, plus the area code and name current at confirm time.
     */
    public interface OnConfirmListener {
        void onConfirm(JSONArray data
                , String code, String address);
    }

    /**
     * Holds the dialog most recently created by newInstance. Each call replaces it, and it is
     * cleared when that dialog is destroyed.
     */
    private static AddressSelectDialog instance;

    private View rootView;
    private RelativeLayout topView;
    private TextView addressText;
    private RelativeLayout selectHeader;
    private TextView resetButton;
    private ImageView backButton;
    private TextView confirmButton;
    private ListView listView;
    private InterestSelectAdapter adapter;
    private View.OnClickListener headerClickListener;

    private Context context;

    private JSONArray datas;
    private OnConfirmListener listener;

    private String areaCode;
    private String areaName;

    /**
     * Binds the header, buttons and list from rootView, so it must run after inflation and after
     * areaCode, areaName and datas are read from the arguments. The back button is wired to this
     * listener but starts hidden.
     */
    private void initView() {
        backButton = rootView.findViewById(R.id.img_back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.GONE);
        topView = rootView.findViewById(R.id.top_view);
        topView.setOnClickListener(this);
        addressText = rootView.findViewById(R.id.currunt_address_text);
        addressText.setText(areaName);
        selectHeader = rootView.findViewById(R.id.select_header);
        selectHeader.setOnClickListener(this);
        resetButton = rootView.findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
        confirmButton = rootView.findViewById(R.id.certain_button);
        confirmButton.setOnClickListener(this);
        listView = rootView.findViewById(R.id.list_view);
        adapter = new InterestSelectAdapter(datas, getContext());
        adapter.setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * The array is stored as its JSON text because a Bundle cannot hold a JSONArray, so the dialog
     * later works on a parsed copy, not the caller's object. The new dialog is also recorded in
     * the static instance field.
     */
    public static AddressSelectDialog newInstance(JSONArray datas
            , String code, String area
    ) {
        instance = new AddressSelectDialog();
        Bundle args = new Bundle();
        args.putString("datas", datas.toString());
        args.putString("areaCode", code);
        args.putString("area", area);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a view that is registered but has no case here does
        // nothing.
        switch (v.getId()) {

            case R.id.certain_button:
                if (listener != null) {
                    // getData supplies the array as the list left it, so selections changed in the
                    // list reach the caller.
                    listener.onConfirm(adapter.getData(), areaCode, areaName);
                }
                dismiss();
                break;
            case R.id.reset_button:
                resetSelection();
                break;
            case R.id.select_header:
                // Launched through the fragment so the result comes back to this fragment's
                // onActivityResult, matched on request code 101.
                Intent intent = new Intent(getActivity(), SelectAdressActivity.class);
                intent.putExtra("code", areaCode);
                startActivityForResult(intent, 101);
                break;

            case R.id.img_back:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AwardDialog);//dialog的显示风格
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_activity_select, container, false);

        try {
            // Rebuilds the options from the string saved by newInstance. If parsing fails, the two
            // string reads after it are skipped too, so datas, areaCode and areaName all stay
            // null.
            datas = new JSONArray(getArguments().getString("datas"));
            areaCode = getArguments().getString("areaCode");
            areaName = getArguments().getString("area");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initView();

        // Set here, before the dialog is shown, so its enter animation uses the dialogRight style.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogRight;

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Pins the window to the right edge, then sizes it to full height and to the screen
            // width minus 67 dp. For example, a 1080 px wide screen where 67 dp converts to 201 px
            // gives an 879 px wide panel.
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.gravity = Gravity.RIGHT;
            dialog.getWindow().setAttributes(params);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            dialog.getWindow().setLayout(displayMetrics.widthPixels - DensityUtils.dpToPx(getContext(), 67.0F), WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the dialog the static field still refers to clears it, so destroying an older
        // dialog leaves a newer one's reference in place.
        if (instance == this) {
            instance = null;
        }
    }


    /**
     * Expects each top-level entry to carry an "items" array of child objects. It sets "selected"
     * to false on each child in place, then notifies the adapter so the list redraws.
     */
    private void resetSelection() {
        JSONArray datas = adapter.getData();
        for (int i = 0; i < datas.length(); i++) {
            JSONArray children = datas.optJSONObject(i).optJSONArray("items");
            for (int j = 0; j < children.length(); j++) {
                try {
                    children.optJSONObject(j).put("selected", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Only a successful result for request 101 replaces the area; the new name is also put in
        // the label so it matches what confirm will report.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            areaName = data.getStringExtra("address");
            areaCode = data.getStringExtra("code");
            addressText.setText(areaName);
        }
    }
}
