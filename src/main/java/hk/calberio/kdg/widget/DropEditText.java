/*
 * Combines an edit field and an arrow image with a popup list of choices, so the user can type a
 * value or pick one. The constructor inflates both the field layout and the list and reads the
 * attributes; onFinishInflate then looks up the field and the arrow and wires the clicks.
 * setAdapter fills the list and creates the popup. After that, arrow clicks toggle the popup, and
 * picking an item copies its text into the field and closes the popup.
 */
package hk.calberio.kdg.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hk.calberio.kdg.R;

public class DropEditText extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private WrapListView listView;
    private PopupWindow popupWindow;
    private EditText editText;
    private ImageView dropImage;
    private int arrowResId;
    private int widthMode;
    private String hint;

    public DropEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.edit_layout, this);
        // Inflated without a parent because the list becomes the popup's content rather than a
        // child of this view.
        listView = (WrapListView) LayoutInflater.from(context).inflate(R.layout.pop_view, null);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DropEditText, defStyleAttr, 0);
        // Attributes are read by index: 0 is the arrow drawable, falling back to
        // icon_list_arrow_next, 1 is the width mode, default 0, and 2 is the hint, which may be
        // null.
        arrowResId = ta.getResourceId(0, R.drawable.icon_list_arrow_next);
        widthMode = ta.getInt(1, 0);
        hint = ta.getString(2);
        ta.recycle();
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dropview_image) {
            // Until setAdapter has run there is no popup, so clicking the arrow does nothing.
            if (popupWindow == null) {
                return;
            }
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                // Opens the popup below this whole view, shifted 5 pixels down, not below the
                // arrow alone.
                popupWindow.showAsDropDown(DropEditText.this, 0, 5);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editText = (EditText) findViewById(R.id.dropview_edit);
        dropImage = (ImageView) findViewById(R.id.dropview_image);
        editText.setSelectAllOnFocus(true);
        dropImage.setImageResource(arrowResId);
        if (!TextUtils.isEmpty(hint))
            editText.setHint(hint);
        dropImage.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The field gets the item's toString(), so adapter items must produce readable text.
        editText.setText(listView.getAdapter().getItem(position).toString());
        popupWindow.dismiss();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // In width mode 0 the list width follows this view's measured width whenever the layout
        // bounds change.
        if (changed && widthMode == 0) {
            listView.setListWidth(getMeasuredWidth());
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
        // Each call builds a new popup around the same list; setting it focusable lets it take
        // touches and key events while shown.
        this.popupWindow = new PopupWindow(listView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
    }
}
