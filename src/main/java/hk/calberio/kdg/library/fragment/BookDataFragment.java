/*
 * Shows one library book's details. onCreate inflates the layout and caches its views, and
 * bindBook then fills them from a JSON book object. A borrowing box appears only when the book has
 * a userBorrow object. The class line joins the parent and child classification names. bindBook
 * writes into the cached views, so onCreate must have run first.
 */
package hk.calberio.kdg.library.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.calberio.kdg.BaseFragment2;
import hk.calberio.kdg.R;
import hk.beldelix.widget.ShapeDrawables;

import org.json.JSONObject;

public class BookDataFragment extends BaseFragment2 {
    private LinearLayout borrowLayout;
    private TextView borrowStartDateTv;
    private TextView borrowEndDateTv;
    private TextView overdueTv;
    private TextView nameZhTv;
    private TextView nameEnTv;
    private TextView isbnTv;
    private TextView authorTv;
    private TextView publishTv;
    private TextView classTv;
    private TextView ageTv;
    private TextView remindTv;
    private TextView descTv;

    /**
     * Every view is looked up in rootView once, so bindBook can write to fields. This must run
     * after rootView is inflated.
     */
    private void initView() {
        borrowLayout = (LinearLayout) rootView.findViewById(R.id.borrow_layout);
        borrowStartDateTv = (TextView) rootView.findViewById(R.id.borrow_start_date_tv);
        borrowEndDateTv = (TextView) rootView.findViewById(R.id.borrow_end_date_tv);
        overdueTv = (TextView) rootView.findViewById(R.id.overdue_tv);
        // The borrowing box gets a background built in code: light fill, grey border, corner 8 and
        // stroke 2, as passed to ShapeDrawables.
        borrowLayout.setBackground(ShapeDrawables.createStrokedDrawable(activity, 8, Color.parseColor("#F5FCE8"), Color.parseColor("#EDEDED"), 2));
        nameZhTv = (TextView) rootView.findViewById(R.id.name_zh_tv);
        nameEnTv = (TextView) rootView.findViewById(R.id.name_en_tv);
        isbnTv = (TextView) rootView.findViewById(R.id.isbn_tv);
        authorTv = (TextView) rootView.findViewById(R.id.author_tv);
        publishTv = (TextView) rootView.findViewById(R.id.publish_tv);
        classTv = (TextView) rootView.findViewById(R.id.class_tv);
        ageTv = (TextView) rootView.findViewById(R.id.age_tv);
        remindTv = (TextView) rootView.findViewById(R.id.remind_tv);
        descTv = (TextView) rootView.findViewById(R.id.desc_tv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates with a null parent; initView then reads its views from this detached tree.
        rootView = (ViewGroup) View.inflate(activity, R.layout.fragment_lib_book_data, null);
        initView();
    }

    /**
     * A null book leaves every view as it was. optString turns a missing key into an empty string
     * instead of throwing.
     */
    public void bindBook(JSONObject book) {
        if (book == null) {
            return;
        }

        JSONObject userBorrow = book.optJSONObject("userBorrow");
        if (userBorrow != null) {
            // Without userBorrow the box is hidden, so dates from an earlier bind do not stay
            // visible.
            borrowLayout.setVisibility(View.VISIBLE);
            borrowStartDateTv.setText(userBorrow.optString("borrowStartTime"));
            borrowEndDateTv.setText(userBorrow.optString("borrowEndTime"));
            overdueTv.setText(userBorrow.optString("expireDay"));
        } else {
            borrowLayout.setVisibility(View.GONE);
        }

        nameEnTv.setText(book.optString("nameEn"));
        nameZhTv.setText(book.optString("nameZh"));
        isbnTv.setText(book.optString("isbn"));
        authorTv.setText(book.optString("author"));
        publishTv.setText(book.optString("publisher"));
        ageTv.setText(book.optString("suitableAge"));
        remindTv.setText(book.optString("borrowRemind"));
        descTv.setText(book.optString("intro"));

        // With both objects the line reads e.g. "Fiction > Picture books". With only one, it shows
        // just that name. With neither, classTv keeps its previous text.
        if (book.optJSONObject("parentClassification") != null) {
            if (book.optJSONObject("classification") != null) {
                classTv.setText(book.optJSONObject("parentClassification").optString("name") +
                        " > " +
                        book.optJSONObject("classification").optString("name"));
            } else {
                classTv.setText(book.optJSONObject("parentClassification").optString("name"));
            }
        } else {
            if (book.optJSONObject("classification") != null) {
                classTv.setText(book.optJSONObject("classification").optString("name"));
            }
        }
    }
}
