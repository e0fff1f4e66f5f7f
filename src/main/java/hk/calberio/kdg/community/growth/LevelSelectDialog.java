/*
 * Shows a bottom-sheet dialog that lists skill levels from a JSON array and reports which row the
 * user taps. newInstance stores the array as a JSON string and the skill name in the fragment
 * arguments. onCreateDialog sizes and anchors the window, then initViews parses the string back
 * and hands the array to the private list adapter. Each row shows the Chinese or English level
 * name and remark, depending on the device locale, plus an icon, and a tap passes the row position
 * to the listener registered with setOnLevelClickListener. The window's animation style is cleared
 * in onStop and set again shortly after onStart.
 */
package hk.calberio.kdg.community.growth;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import hk.calberio.kdg.R;
import hk.calberio.kdg.config.ImageLoaderHelper;
import hk.calberio.kdg.widget.gridpassword.DisplayUtils;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseAdapter;
import hk.beldelix.widget.ShapeDrawables;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelSelectDialog extends DialogFragment {
    /**
     * Holds the last dialog built by newInstance; onDestroy clears it only when the dialog being
     * destroyed is still that one, so destroying an older dialog leaves a newer reference in
     * place.
     */
    private static LevelSelectDialog instance;
    /**
     * Cached in onCreateDialog and used later by onStart and onStop to swap animation styles, so
     * those calls rely on onCreateDialog having run first.
     */
    private Window window;
    private OnLevelClickListener listener;
    private ListView listView;
    private JSONArray dataArray;
    private LevelAdapter adapter;

    /**
     * Both the array and the title go into the arguments only when the array is non-null;
     * otherwise the bundle is empty, and initViews finds neither a title nor any data.
     */
    public static LevelSelectDialog newInstance(JSONArray dataArray, String skillName) {
        instance = new LevelSelectDialog();
        Bundle bundle = new Bundle();
        if (null != dataArray) {
            bundle.putString("dataArray", dataArray.toString());
            bundle.putString("title", skillName);
        }
        instance.setArguments(bundle);
        return instance;
    }

    private void initViews(Dialog dialog) {
        int radius = DensityUtils.dp2px(getActivity(), 15);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners in that order; with 15dp at density 3, the first four become 45px.
        float r = radius;
        // rounded top corners, square bottom corners
        dialog.findViewById(R.id.top_layout).setBackground(ShapeDrawables.createSolidDrawable(
                Color.WHITE, new float[]{r, r, r, r, 0, 0, 0, 0}));
        ((TextView) dialog.findViewById(R.id.title_tv)).setText(getString(R.string.growth_dialog_tips, getArguments().getString("title")));
        listView = dialog.findViewById(R.id.listview);
        adapter = new LevelAdapter(getActivity());
        listView.setAdapter(adapter);
        // The string was written by newInstance; on a parse error the stack trace is printed and
        // dataArray keeps its previous value, which is null for a fresh dialog.
        String json = getArguments().getString("dataArray");
        if (json != null) {
            try {
                dataArray = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setData(dataArray);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_growth_select_level);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
        // Anchors the window to the bottom edge at full screen width and a fixed 470dp height, for
        // example 1410px at density 3, however many rows there are.
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = DisplayUtils.dpToPx(getActivity(), 470);
        window.setAttributes(params);
        // initViews runs only after setContentView, because it looks up views inside that content.
        initViews(dialog);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the slide animation 200 ms after the dialog starts, undoing the style that
        // onStop set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.setWindowAnimations(R.style.AnimBottom);
            }
        }, 200);
    }

    @Override
    public void onStop() {
        // Switches to the no-animation style before the dialog stops; onStart puts the slide style
        // back after a delay.
        window.setWindowAnimations(R.style.AnimBottomNone);
        super.onStop();
    }

    public void setOnLevelClickListener(OnLevelClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the position the adapter used to read that row's object from its data array.
     */
    public interface OnLevelClickListener {
        void onClick(int index);
    }

    private class LevelAdapter extends BaseAdapter {
        public LevelAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The stroked background is applied only when a row is first inflated; recycled rows
            // keep it.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_growth_select_list, null);
                convertView.findViewById(R.id.content_layout).setBackground(ShapeDrawables.createStrokedDrawable(
                        getActivity(), 10, Color.parseColor("#d8fdff"),
                        Color.parseColor("#76d6da"), 2
                ));
            }
            // The opt calls read each field, so a missing key yields an empty string on screen.
            JSONObject item = data.optJSONObject(position);
            TextView titleTv = convertView.findViewById(R.id.title_tv);
            TextView resumeTv = convertView.findViewById(R.id.resume_tv);
            ImageView imageView = convertView.findViewById(R.id.imageView);
            if (TaskParams.isChineseLocale(getActivity())) {
                titleTv.setText(item.optString("skillLevelNameZh"));
                resumeTv.setText(item.optString("skillLevelRemark"));
            } else {
                titleTv.setText(item.optString("skillLevelNameEn"));
                resumeTv.setText(item.optString("skillLevelRemarkEn"));
            }
            ImageLoaderHelper.displayRoundedCorner(
                    item.optString("skillLevelIcon"),
                    imageView,
                    0,
                    R.drawable.bg_banner_null);
            // The listener is set again on every bind, so a recycled row reports its current
            // position rather than the one it was created for; with no listener registered, a tap
            // does nothing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(position);
                    }
                }
            });
            return convertView;
        }
    }
}
