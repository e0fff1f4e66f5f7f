/*
 * Shows one library book's details and lets the signed-in user favourite it, reserve it, ask for a
 * renewal or report it lost. onCreate reads the book id from the launching intent, binds the
 * views, builds a one-page tab pager, then requests the book detail. Every request goes through
 * UserSession with this activity as listener, and each response arrives in onTaskError, which
 * branches on the task type. A detail response replaces the book JSON and bindBook redraws
 * everything and refreshes the boolean flags. Every action request ends by reloading the detail,
 * either at once or after the user confirms a message, so the screen always reflects server state.
 */
package hk.calberio.kdg.library;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import hk.calberio.kdg.widget.gridpassword.DensityUtils;
import hk.calberio.kdg.AppCompatBaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.library.fragment.BookDataFragment;
import hk.calberio.kdg.library.widget.LibResonDialog;
import hk.calberio.kdg.widget.LoadingDialog;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.ApiTask;
import hk.welrolor.UserSession;
import hk.beldelix.widget.ShapeDrawables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view on the screen and as the callback for all of
 * its network requests.
 */
public class BookDetailActivity extends AppCompatBaseActivity implements View.OnClickListener {

    private XTabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    /**
     * Loaded from a string array resource, but only the first entry becomes a page title.
     */
    String[] tabTitles;
    private List<String> pageTitles;

    private String bookId;
    private JSONObject book;

    private ImageView coverImg;
    private TextView nameTv;
    private TextView tagTv;
    private TextView descTv;
    private TextView authorTv;
    private TextView publishTv;

    private LinearLayout borrowLayout;
    private TextView reserveTv;
    private TextView reportLostTv;
    private TextView renewTv;
    private TextView borrowStatusTv;
    private ImageView favoriteImg;

    /**
     * The six flags below are copied from the book JSON in bindBook and read by the click handlers
     * to choose between a 1 (apply) and 0 (cancel) request flag.
     */
    private boolean isFavorite;
    private boolean hasBorrowed;
    private boolean isReserved;
    private boolean canApplyRenew;
    private boolean isApplyingLost;
    private boolean isReservable;

    private BookDataFragment infoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // The order matters: loadBookDetail needs bookId from readBookId and loadingDialog2, which
        // only initView creates.
        readBookId();
        initView();
        loadBookDetail();
    }

    private void readBookId() {
        this.bookId = getIntent().getStringExtra("id");
    }

    private void initTabs() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewPager);
        tabTitles = getResources().getStringArray(R.array.lib_tab_book_detail);
        pageTitles = new ArrayList<>();
        // Exactly one title and one fragment are added, so the pager has a single page and its tab
        // count matches the title list.
        pageTitles.add(tabTitles[0]);
        infoFragment = new BookDataFragment();
        fragments = new ArrayList<>();
        fragments.add(infoFragment);
        viewPager.setAdapter(new BookPagerAdapter(getSupportFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 shows the borrow buttons and hides the comment bar; any other
                // position does the reverse.
                if (position == 0) {
                    findViewById(R.id.borrow_layout).setVisibility(View.VISIBLE);
                    findViewById(R.id.commend_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.borrow_layout).setVisibility(View.GONE);
                    findViewById(R.id.commend_layout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Reads the activity's fragments and pageTitles lists by position, so the two lists must stay
     * the same length.
     */
    public class BookPagerAdapter extends FragmentPagerAdapter {

        public BookPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(fragments.get(position).getView());
            return fragments.get(position);
        }
    }


    /**
     * The reason dialog is closed before the request is sent, whether or not applyLost goes on to
     * reject an empty reason.
     */
    private void applyLostWithReason(LibResonDialog dlg, String reason) {
        dlg.dismiss();
        applyLost(reason);
    }

    /**
     * A new report needs a non-empty reason, but cancelling a pending report (isApplyingLost true)
     * is allowed with an empty one, which is how onClick calls it.
     */
    private void applyLost(String reason) {
        if (!isApplyingLost && TextUtils.isEmpty(reason)) {
            showSimpleMessage(getString(R.string.lib_tips6));
            return;
        }
        loadingDialog2.show();
        // Falls back to an empty id when the book has no userBorrow object, that is, when it is
        // not on loan to this user.
        String userBorrowId = book.optJSONObject("userBorrow") != null ? book.optJSONObject("userBorrow").optString("id") : "";
        // The flag is 1 to file a report and 0 to withdraw it: with isApplyingLost false the
        // server receives 1.
        HashMap<String, Object> params = UserSession.libraryApplyLostParams(userBorrowId, !isApplyingLost ? 1 : 0, reason);
        UserSession.getInstance(this).executeTask(params, this);
    }

    private void applyRenew() {
        loadingDialog2.show();
        String userBorrowId = book.optJSONObject("userBorrow") != null ? book.optJSONObject("userBorrow").optString("id") : "";
        // canApplyRenew true means a renewal request already exists (the button then reads
        // cancel), so 0 is sent; otherwise 1 is sent.
        HashMap<String, Object> params = UserSession.libraryApplyRenewParams(userBorrowId, !canApplyRenew ? 1 : 0);
        UserSession.getInstance(this).executeTask(params, this);
    }


    private void toggleFavorite() {
        loadingDialog2.show();
        // Sends the opposite of the current state, for example 1 when the book is not yet a
        // favourite; the icon changes only after the detail reload.
        HashMap<String, Object> params = UserSession.buildLibraryFavoriteParams(bookId, !isFavorite ? 1 : 0);
        UserSession.getInstance(this).executeTask(params, this);

    }

    private void reserveBook() {
        // The user must confirm first; the prompt differs for cancelling an existing reservation
        // versus making a new one.
        String message = isReserved ? getString(R.string.lib_tips4) : getString(R.string.lib_tips3);
        showMessage(message, new MsgDialog.ConfirmCallback() {
            @Override
            public void onClick() {
                loadingDialog2.show();
                // 1 reserves, 0 cancels, chosen from isReserved as it stood when the prompt was
                // shown.
                HashMap<String, Object> params = UserSession.getLibraryReserveParams(bookId, !isReserved ? 1 : 0);
                UserSession.getInstance(appContext).executeTask(params, BookDetailActivity.this);
            }
        }, new MsgDialog.CancelCallback() {
            @Override
            public void onClick() {

            }
        });
    }

    /**
     * Created in initView; every request shows it and onTaskError dismisses it.
     */
    LoadingDialog loadingDialog2;

    /**
     * The response is handled by the TaskType_library_Detail case, which stores it in book and
     * calls bindBook.
     */
    private void loadBookDetail() {
        loadingDialog2.show();
        HashMap<String, Object> params = UserSession.getLibraryDetailParams(this.bookId);
        UserSession.getInstance(this).executeTask(params, this);
    }

    /**
     * Requires book to be non-null and initView to have run, since it dereferences both without
     * checks.
     */
    private void bindBook() {
        nameTv.setText(book.optString("name"));
        if (appContext != null) {
            // Crops the cover and rounds it by 8dp, shows a grey rounded placeholder while loading
            // and a fallback drawable on failure.
            Glide.with(this.coverImg).load(book.optString("coverUrl")).centerCrop()
                    .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(DensityUtils.dpToPx(this.appContext, 8.0F)))).placeholder(ShapeDrawables.createRoundedDrawable(this.appContext, Color.parseColor("#DEDEDE"), 8)).error(R.drawable.bg_books_null).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImg);
        }

        String tag = null;
        JSONObject classification = null;
        // parentClassification is preferred whenever the key exists; if its value is not an object
        // the tag is hidden rather than falling back to classification.
        if (book.has("parentClassification")) {
            classification = book.optJSONObject("parentClassification");
        } else {
            classification = book.optJSONObject("classification");
        }

        if (classification != null) {
            tagTv.setVisibility(View.VISIBLE);
            tag = classification.optString("name");
            String tagFontColor = classification.optString("fontColor");
            String tagBackgroundColor = classification.optString("backgroundColor");
            // Color.parseColor throws on a missing or malformed colour (optString gives an empty
            // string), so the text is kept but any colour not yet applied is skipped.
            try {
                tagTv.setText(tag);
                tagTv.setTextColor(Color.parseColor(tagFontColor));
                tagTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor(tagBackgroundColor), 50));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // INVISIBLE rather than GONE keeps the tag's space so the layout does not shift.
            tagTv.setVisibility(View.INVISIBLE);
        }

        descTv.setText(book.optString("intro"));
        authorTv.setText(getString(R.string.lib_author) + book.optString("author"));
        publishTv.setText(getString(R.string.lib_publish) + "\n" + book.optString("publisher"));
        infoFragment.bindBook(book);

        // Missing keys read as 0 through optInt, so every flag defaults to false.
        isFavorite = book.optInt("favorite") == 1;
        updateFavoriteIcon();
        isReservable = book.optInt("reservable") == 1;
        isReserved = book.optInt("isReserve") == 1;
        // Being on loan is inferred only from the presence of a userBorrow object, not from a
        // flag.
        hasBorrowed = book.optJSONObject("userBorrow") != null;
        canApplyRenew = book.optInt("isApplyRenew") == 1;
        isApplyingLost = book.optInt("isApplyLost") == 1;

        borrowLayout.setVisibility(View.VISIBLE);
        // A borrowed book offers renew and report-lost buttons instead of the reserve button.
        if (hasBorrowed) {
            reserveTv.setVisibility(View.GONE);
            borrowStatusTv.setVisibility(View.VISIBLE);
            borrowStatusTv.setText("• " + getString(R.string.lib_borrow_ing));
            borrowStatusTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.WHITE, 50));
            reportLostTv.setVisibility(View.VISIBLE);
            renewTv.setVisibility(View.VISIBLE);

            // Grey "cancel" styling when a renewal is pending, blue "apply" styling otherwise.
            if(canApplyRenew){
                renewTv.setText(R.string.lib_cancel_renew);
                renewTv.setTextColor(Color.parseColor("#646464"));
                renewTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext,Color.parseColor("#EDEDED"),50));
            }else{
                renewTv.setText(R.string.lib_apply_renew);
                renewTv.setTextColor(Color.parseColor("#FFFFFF"));
                renewTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext,Color.parseColor("#1C84EC"),50));
            }

            if(isApplyingLost){
                reportLostTv.setText(R.string.lib_cancel_lost);
            }else{
                reportLostTv.setText(R.string.lib_apply_lost);
            }
            reportLostTv.setTextColor(Color.parseColor("#646464"));
            reportLostTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext,Color.parseColor("#EDEDED"),50));
        } else {
            reportLostTv.setVisibility(View.GONE);
            renewTv.setVisibility(View.GONE);
            borrowStatusTv.setVisibility(View.GONE);
            reserveTv.setVisibility(View.VISIBLE);

            // Not borrowed gives three reserve states; this branch does not touch the click
            // listener, so it keeps whatever the last bind or initView set.
            if (isReserved) {
                reserveTv.setText(R.string.lib_reserve_cancel);
                reserveTv.setTextColor(Color.parseColor("#FFFFFF"));
                reserveTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#1C84EC"), 50));
            } else if (isReservable) {
                reserveTv.setText(R.string.lib_reserve_fast);
                reserveTv.setTextColor(Color.parseColor("#FFFFFF"));
                reserveTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#1C84EC"), 50));
                // Re-attached here because the not-reservable branch may have removed it on an
                // earlier bind.
                reserveTv.setOnClickListener(this);
            } else {
                reserveTv.setText(R.string.lib_reserve_not);
                reserveTv.setTextColor(Color.parseColor("#646464"));
                reserveTv.setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#EDEDED"), 50));
                // Removing the listener makes taps on an unavailable book do nothing.
                reserveTv.setOnClickListener(null);
            }
        }
    }

    private void updateFavoriteIcon() {
        if (isFavorite) {
            favoriteImg.setImageResource(R.drawable.comment_form_quest_star_on);
        } else {
            favoriteImg.setImageResource(R.drawable.comment_form_quest_star_off);
        }
    }

    private void showLostReasonDialog() {
        LibResonDialog resonDialog = new LibResonDialog(this);
        // The entered text is passed as the reason, so an empty entry is rejected in applyLost
        // with a message.
        resonDialog.setListener(content -> applyLostWithReason(resonDialog, content));
        resonDialog.showAtCenter();
    }

    private void initView() {
        loadingDialog2 = new LoadingDialog(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.commend_tv).setOnClickListener(this);
        findViewById(R.id.author_layout).setBackground(ShapeDrawables.createRoundedDrawable(appContext, Color.parseColor("#F5FCE8"), 8));

        nameTv = findViewById(R.id.book_name_tv);
        coverImg = findViewById(R.id.cover_img);
        tagTv = findViewById(R.id.tag_tv);
        descTv = findViewById(R.id.desc_tv);
        authorTv = findViewById(R.id.author_tv);
        publishTv = findViewById(R.id.publish_tv);
        borrowLayout = findViewById(R.id.borrow_layout);
        reserveTv = findViewById(R.id.reserve_tv);
        // bindBook later keeps or removes this listener depending on reservability.
        reserveTv.setOnClickListener(this);

        reportLostTv = findViewById(R.id.report_lost_tv);
        reportLostTv.setOnClickListener(this);
        renewTv = findViewById(R.id.renew_tv);
        renewTv.setOnClickListener(this);
        borrowStatusTv = findViewById(R.id.borrow_status_tv);
        favoriteImg = findViewById(R.id.favorite_img);
        favoriteImg.setOnClickListener(this);

        initTabs();
    }

    /**
     * Handles every response for this screen, successful or not; the loading dialog is dismissed
     * before anything else.
     */
    @Override
    public void onTaskError(ApiTask.TaskType taskType, Object result) {
        super.onTaskError(taskType, result);
        loadingDialog2.dismiss();
        // An Error result is shown to the user and no type-specific handling runs.
        if (result instanceof Error) {
            showSimpleMessage(((Error) result).getMessage());
            return;
        }
        JSONObject res = null;
        if (result instanceof JSONObject) {
            res = (JSONObject) result;
        }
        switch (taskType) {
            case TaskType_library_Detail:
                // A non-JSON detail result is ignored, leaving the previous book and views
                // unchanged.
                if (res == null) break;
                book = res;
                bindBook();
                break;
            // Reserve and favourite responses reload at once; renew and lost responses reload only
            // after the user confirms their message.
            case TaskType_Library_Reserve:
                loadBookDetail();
                break;
            case TaskType_Library_Favorite:
                loadBookDetail();
                break;
            case TaskType_Library_Apply_Renew:
                showMessage(getString(R.string.lib_tips5), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        loadBookDetail();
                    }
                }, null);
                break;
            case TaskType_Library_Apply_Lost:
                showMessage(getString(R.string.lib_tips7), new MsgDialog.ConfirmCallback() {
                    @Override
                    public void onClick() {
                        loadBookDetail();
                    }
                }, null);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.commend_tv:
                startActivity(new Intent(appContext, CommentLibAddActivity.class));
                break;
            case R.id.favorite_img:
                toggleFavorite();
                break;
            case R.id.reserve_tv:
                reserveBook();
                break;
            case R.id.report_lost_tv:
                // A pending loss report is withdrawn directly with an empty reason, while a new
                // report first asks for a reason.
                if (isApplyingLost) {
                    applyLost("");
                } else {
                    showLostReasonDialog();
                }
                break;
            case R.id.renew_tv:
                applyRenew();
                break;
        }
    }

}
