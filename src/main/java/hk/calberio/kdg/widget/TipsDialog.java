/*
 * Shows a paged tips dialog whose pages and buttons depend on the type code given to the
 * four-argument constructor. onCreate inflates and sets the root layout and blocks cancelling;
 * buildPages then inflates the pages and wires the tick and right buttons; setupGallery hands the
 * pages to a GuideGallery and restyles the tick button on each page change. buildPages must run
 * before setupGallery, because the adapter and page listener read pages. For the diary and agenda
 * types the tick button steps through the pages and only the last press fires rightCallback and
 * closes the dialog.
 */
package hk.calberio.kdg.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirario.widget.GuideGallery;

import hk.calberio.kdg.R;
import hk.welrolor.TaskParams;
import hk.beldelix.widget.BaseListAdapter;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;

/**
 * First use tips dialog.
 */
public class TipsDialog extends AlertDialog {

    /**
     * Type codes read by buildPages and the page listener. With type 0, as the one-argument
     * constructor leaves it, no branch matches, pages stays null and the adapter reports no items.
     */
    public static final int TYPE_DIARY = 1;
    public static final int TYPE_AGENDA = 2;
    public static final int TYPE_OTHER = 3;
    public static final int TYPE_STATEMENT = 4;
    public static final int TYPE_ATTEND = 5;

    private Context context;

    /**
     * Views built by buildPages; the adapter returns them directly, ignoring convertView.
     */
    private View[] pages;

    /**
     * Called only by the TYPE_OTHER tick button, after the dialog is cancelled.
     */
    private TickCallback tickCallback;

    private int type;

    private GuideGallery gallery;

    private BaseAdapter adapter;

    private View rootView;

    /**
     * Called by the TYPE_OTHER right button and by tickClickListener on the final tick press.
     */
    private ActionCallback rightCallback;

    /**
     * Receives the TYPE_OTHER tick press.
     */
    public interface TickCallback {
        public void onClick();
    }

    /**
     * Receives the right-button press and the final tick press of the paged types.
     */
    public interface ActionCallback {
        public void onClick();
    }

    protected void setupGallery() {

        // findViewById searches the dialog's content, so this needs the setContentView done in
        // onCreate.
        gallery = (GuideGallery) findViewById(R.id.guideGallery);
        // Indicator dots are 8 dp by 8 dp with 10 dp spacing, using the two drawables for selected
        // and unselected.
        gallery.setIndicatorStyle(R.drawable.bg_point_p_yellow, R.drawable.bg_point_n, DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 8), DensityUtils.dpToPx(context, 10));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        lp.bottomMargin = DensityUtils.dpToPx(context, 10);
        // Replaces the BOTTOM|RIGHT gravity passed to the constructor, so the indicator sits
        // centred 10 dp above the bottom.
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        gallery.setGuideLayoutParams(lp);
        adapter = new BaseListAdapter() {
            @Override
            public int getCount() {
                // Guards the null pages left when no type branch matched.
                return pages == null ? 0 : pages.length;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return pages[position];
            }
        };
        gallery.setAdapter(adapter);

        gallery.setOnItemSelectedListener(new GuideGallery.PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                // The statement and other types have a single page and keep the button setup from
                // buildPages.
                if(type!=TYPE_OTHER && type!=TYPE_STATEMENT) {
                    // On the last page the tick gets the pressed-state drawable with 3 dp bottom
                    // corners and becomes enabled; on earlier pages it is disabled and turned
                    // grey.
                    if (position == pages.length - 1) {
                        findViewById(R.id.tick_btn).setBackground(hk.beldelix.widget.ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                                hk.beldelix.widget.ShapeDrawables.buildCornerRadii(context, 3, hk.beldelix.widget.ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                        findViewById(R.id.tick_btn).setEnabled(true);
                    } else {
                        findViewById(R.id.tick_btn).setEnabled(false);
                        findViewById(R.id.tick_btn).setBackgroundColor(Color.parseColor("#F0F0F0"));
                    }

                    // For diary and agenda this overrides the block above: the tick stays enabled
                    // on every page, because tickClickListener uses it to advance, and only its
                    // label changes to the final wording on the last page.
                    if (type == TYPE_AGENDA || type == TYPE_DIARY) {
                        findViewById(R.id.tick_btn).setBackground(hk.beldelix.widget.ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                                hk.beldelix.widget.ShapeDrawables.buildCornerRadii(context, 3, hk.beldelix.widget.ShapeDrawables.CornerStyle.BOTTOM_ALL)));
                        findViewById(R.id.tick_btn).setEnabled(true);

                        if (position == pages.length - 1) {
                            rootView.<TextView>findViewById(R.id.left_btn_text).setText(context.getString(R.string.first_use_understand));
                        } else {
                            rootView.<TextView>findViewById(R.id.left_btn_text).setText(context.getString(R.string.next_step));
                        }
                    }
                }

            }
        });

    }

    protected void buildPages() {
        // The statement type builds one page and returns before the three shared inflations below.
        if (type == TYPE_STATEMENT) {

            View page = View.inflate(context, R.layout.item_first_tips, null);
            page.findViewById(R.id.imageView).setBackgroundResource(R.drawable.student_read_tnc);
            // INVISIBLE keeps the bottom text's space in the layout, unlike GONE.
            page.findViewById(R.id.bottom_text).setVisibility(View.INVISIBLE);
            page.<TextView>findViewById(R.id.title).setText(context.getString(R.string.calberio_report_statement2));
            page.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.calberio_report_statement3));

            // Here the tick only cancels the dialog, with no callback, and the right button is
            // hidden.
            View btn = findViewById(R.id.tick_btn);
            btn.setEnabled(true);
            findViewById(R.id.right_btn).setVisibility(View.GONE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            btn.setBackground(hk.beldelix.widget.ShapeDrawables.createPressedDrawable(Color.parseColor("#08B8BF"), Color.parseColor("#049DA3"),
                    hk.beldelix.widget.ShapeDrawables.buildCornerRadii(context, 3, hk.beldelix.widget.ShapeDrawables.CornerStyle.BOTTOM_ALL)));
            pages = new View[1];
            pages[0] = page;
            return;
        }

        // Three pages are inflated for every remaining type, though TYPE_OTHER uses one and
        // TYPE_ATTEND uses two.
        View page1 = View.inflate(context, R.layout.item_first_tips, null);
        View page2 = View.inflate(context, R.layout.item_first_tips, null);
        View page3 = View.inflate(context, R.layout.item_first_tips, null);

        switch (type) {
            case TYPE_DIARY: {
                pages = new View[3];
                pages[0] = page1;
                pages[1] = page2;
                pages[2] = page3;

                findViewById(R.id.right_btn).setVisibility(View.GONE);
                // Stepping and closing for this type are done by tickClickListener.
                findViewById(R.id.tick_btn).setOnClickListener(tickClickListener);

                page1.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsdiary_01);
                page1.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_diary_add));
                page1.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_diary_tip));
                page1.<TextView>findViewById(R.id.bottom_text).setText(context.getString(R.string.first_use_diary_tip2));

                page2.findViewById(R.id.imageView).setBackgroundResource(R.drawable.diary_02);
                page2.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_mond_record));
                page2.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_mond_tip));
                // Later pages clear the bottom text that only the first page shows.
                page2.<TextView>findViewById(R.id.bottom_text).setText("");

                page3.<View>findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsdiary_03);
                page3.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_study_record));
                page3.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_study_tip));
                page3.<TextView>findViewById(R.id.bottom_text).setText("");

                break;
            }
            case TYPE_AGENDA: {
                pages = new View[3];
                pages[0] = page1;
                pages[1] = page2;
                pages[2] = page3;

                findViewById(R.id.right_btn).setVisibility(View.GONE);
                findViewById(R.id.tick_btn).setOnClickListener(tickClickListener);

                page1.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsagenda_01);
                page1.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_agenda));
                page1.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_agenda_tip));
                page1.<TextView>findViewById(R.id.bottom_text).setText(context.getString(R.string.first_use_agenda_tips2));

                page2.findViewById(R.id.imageView).setBackgroundResource(R.drawable.agenda_02);
                page2.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_deal));
                page2.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_deal_tips));
                page2.<TextView>findViewById(R.id.bottom_text).setText("");

                page3.<View>findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsagenda_03);
                page3.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_important));
                page3.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_study_tip));
                page3.<TextView>findViewById(R.id.bottom_text).setText("");

                break;
            }
            // TYPE_OTHER offers two actions: the tick and the right button each cancel first, then
            // invoke their own callback if one was set.
            case TYPE_OTHER: {
                pages = new View[1];
                pages[0] = page1;

                View btn = findViewById(R.id.tick_btn);
                // Selector background instead of the teal drawable used by the paged types.
                btn.setBackgroundResource(R.drawable.no_tick__selector);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                        if (tickCallback != null)
                            tickCallback.onClick();
                    }
                });

                findViewById(R.id.right_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                        if (rightCallback != null)
                            rightCallback.onClick();
                    }
                });

                page1.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsother_01);
                page1.<TextView>findViewById(R.id.title).setText(context.getString(R.string.first_use_pair_account));
                page1.<TextView>findViewById(R.id.content_text).setText(context.getString(R.string.first_use_other));
                page1.<TextView>findViewById(R.id.bottom_text).setText("");

                ((TextView) findViewById(R.id.left_btn_text)).setText(context.getString(R.string.first_use_later_notice));
                ((TextView) findViewById(R.id.right_btn_text)).setText(context.getString(R.string.first_use_pair_account));
                // The tick stays visible next to the right button, and the divider line gets its
                // own colour.
                btn.setVisibility(View.VISIBLE);
                findViewById(R.id.line).setBackgroundColor(Color.parseColor("#13B597"));
                break;
            }
            case TYPE_ATTEND: {
                pages = new View[2];
                pages[0] = page1;
                pages[1] = page2;

                // Both images switch together on the locale check, so the two pages always match
                // in language.
                if(TaskParams.isChineseLocale(context)) {
                    page1.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsattend_01);
                    page2.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsattend_02);
                }
                else {
                    page1.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsattend_01_en);
                    page2.findViewById(R.id.imageView).setBackgroundResource(R.drawable.tipsattend_02_en);
                }

                findViewById(R.id.right_btn).setVisibility(View.GONE);
                findViewById(R.id.tick_btn).setOnClickListener(tickClickListener);

                // Attend pages carry no title or bottom text; their content is left-aligned.
                page1.<TextView>findViewById(R.id.title).setText("");

                TextView tv = page1.<TextView>findViewById(R.id.content_text);
                tv.setGravity(Gravity.LEFT);
                tv.setText(context.getString(R.string.atte_first_tip1));

                page1.<TextView>findViewById(R.id.bottom_text).setText("");


                page2.<TextView>findViewById(R.id.title).setText("");

                TextView tv2 = page2.<TextView>findViewById(R.id.content_text);
                tv2.setGravity(Gravity.LEFT);
                tv2.setText(context.getString(R.string.atte_first_tip2));

                page2.<TextView>findViewById(R.id.bottom_text).setText("");


                break;
            }
        }

    }

    /**
     * For diary and agenda a press moves to the next page until the last one. With 3 pages,
     * position 0 goes to 1 and 1 goes to 2; at 2, or on any press for the attend type,
     * rightCallback runs and then the dialog is cancelled.
     */
    View.OnClickListener tickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tick_btn) {
                if (type == TYPE_AGENDA || type == TYPE_DIARY) {
                    int pos = gallery.getGallery().getSelectedItemPosition();
                    if (pos < pages.length - 1) {
                        gallery.getGallery().setSelection(pos + 1);
                        return;
                    }
                }
                if (rightCallback != null)
                    rightCallback.onClick();
                cancel();
            }
        }
    };

    /**
     * The second argument sets the type; fListener becomes rightCallback, fired by the right
     * button or the final tick.
     */
    public TipsDialog(Context context, int type,ActionCallback fListener,TickCallback tickCallback) {
        super(context, R.style.AwardDialog);
        this.context = context;
        this.type = type;
        rightCallback = fListener;
        this.tickCallback = tickCallback;
    }

    /**
     * Leaves type 0 and both callbacks null.
     */
    public TipsDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Centres the window before showing; any exception from the window setup or show() is printed
     * and swallowed, so the caller gets no error.
     */
    public void showCentered() {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
            wl.gravity = Gravity.CENTER;
            window.setAttributes(wl);
            setCanceledOnTouchOutside(true);
            show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view must be set before buildPages, which looks up the tick, right and label
        // views.
        rootView = View.inflate(context, R.layout.dialog_tips, null);
        setContentView(rootView);
        // The back key and outside touches do not close the dialog; only the button handlers do.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        buildPages();
        setupGallery();

    }

}
