/*
 * Every test begins with user 1 logged in, saved by login. It builds its first screen with start
 * and uses TestSupport.waitFor to wait for the asynchronous replies. List screens are read through
 * rows, which unwraps the header adapter and builds every row, so bound cell text can be asserted.
 * Tests that check sent requests first note the byte length of the shared requests.log and search
 * only text written after it, so lines from earlier tests or earlier steps never match. Some tests
 * instead host a fragment in a plain FragmentActivity or drive an adapter directly with hand-made
 * JSON.
 */
package hk.calberio.kdg.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import hk.beldelix.widget.FullListView;
import hk.beldelix.widget.ReadmoreListView;
import hk.beldelix.widget.ycrefreshviewlib.view.YCRefreshView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.adapter.DailyArticleAdapter;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.campaign.CampaignDetailActivity;
import hk.calberio.kdg.campaign.CampaignListActivity;
import hk.calberio.kdg.campaign.StudentCampaignListActivity;
import hk.calberio.kdg.campaign.TeachRoomActivity;
import hk.calberio.kdg.community.adapter.CommunityServiceAdapter;
import hk.calberio.kdg.community.growth.GrowthDetailActivity;
import hk.calberio.kdg.community.growth.GrowthFilterActivity;
import hk.calberio.kdg.community.growth.GrowthTypeActivity;
import hk.calberio.kdg.community.message.CommunityNewMessageActivity;
import hk.calberio.kdg.daily.DailyArticleDetailActivity;
import hk.calberio.kdg.eshop.CommentAddActivity;
import hk.calberio.kdg.eshop.EShopGoodsDetailActivity;
import hk.calberio.kdg.eshop.EShopIndexActivity;
import hk.calberio.kdg.eshop.OrderDetailActivity;
import hk.calberio.kdg.eshop.ShoppingCartActivity;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community, campaign and e-shop jobs, each from its first screen, on replies in backend/community. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
    /**
     * Runs before each test, so every screen starts with a logged-in user 1 and the community
     * replies.
     */
    @Before
    public void login() throws Exception {
        TestSupport.backend("community");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":1,\"type\":1}}"));
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Builds the activity through setup (create, start and resume) with the given intent and
        // returns the live instance.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for at least that many rows of the reply (headers and footers aside) and builds each, so every row's cell binds its reply. */
    private static ListAdapter rows(Activity a, int list, int atLeast) throws Exception {
        ListView view = ((FullListView) a.findViewById(list)).getPrototype();
        // The cast requires the list's adapter to be a HeaderViewListAdapter. Counting on the
        // wrapped adapter keeps headers and footers out of the atLeast check.
        TestSupport.waitFor(() -> view.getAdapter() != null && ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter().getCount() >= atLeast);
        // This loop walks the outer adapter, so header and footer positions are built too.
        for (int i = 0; i < view.getAdapter().getCount(); i++) view.getAdapter().getView(i, null, view);
        // Returns the wrapped adapter, so callers index reply rows from 0 without counting
        // headers.
        return ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter();
    }

    private static String text(View row, int id) {
        // The view with that id must exist and be a TextView, or this throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void teacherClassGridOpensItsCampaigns() throws Exception {
        TeachRoomActivity rooms = start(TeachRoomActivity.class, new Intent());
        GridView grid = rooms.findViewById(R.id.gridView);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        View cell = grid.getAdapter().getView(0, null, grid);
        // The first teacher class cell shows its activity count.
        assertEquals("3 activities", text(cell, R.id.tv_active_num));
        // The click queues the next activity's intent. The test replays that intent to build the
        // campaign list, so the list gets exactly the extras the grid set.
        grid.performItemClick(cell, 0, 0);
        CampaignListActivity list = start(CampaignListActivity.class, shadowOf(rooms).getNextStartedActivity());
        assertEquals("Chess club", text(rows(list, R.id.listView, 1).getView(0, null, null), R.id.tv_camp_name));
    }

    /** The teacher's campaign search: the keyboard's key on the header's field sends the typed keyword. */
    @Test
    public void campaignSearchKeySendsKeyword() throws Exception {
        // Class id 5 must come back in the search request's class_id parameter.
        CampaignListActivity list = start(CampaignListActivity.class, new Intent().putExtra("class_id", "5"));
        // Waiting for the first row ensures the initial load is done before the log offset is
        // taken.
        rows(list, R.id.listView, 1);
        Path log = Paths.get("src/test/resources/backend/community/requests.log");
        // Only bytes written after this length are searched, so the initial load's request cannot
        // satisfy the wait.
        int before = Files.readAllBytes(log).length;
        EditText search = list.findViewById(R.id.et_search);
        search.setText("robot");
        // Masking imeOptions to its action bits sends the action the field declares, as the
        // keyboard's key would.
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        TestSupport.waitFor(() -> {
            try {
                // The keyword follows class_id in the logged parameters, so both are checked in
                // one match.
                return new String(Files.readAllBytes(log)).substring(before).contains("class_id=5&keyword=robot");
            } catch (IOException e) {
                return false;
            }
        });
        // Waits until the list is no longer refreshing, so the search's reply has been handled
        // before the test ends.
        TestSupport.waitFor(() -> ((FullListView) list.findViewById(R.id.listView)).getCurrentState() != FullListView.STATE_REFRESHING);
    }

    @Test
    public void parentCampaignRowOpensItsCampaign() throws Exception {
        StudentCampaignListActivity list = start(StudentCampaignListActivity.class, new Intent());
        View row = rows(list, R.id.listView, 1).getView(0, null, null);
        assertEquals("Chess club", text(row, R.id.tv_camp_name));
        // The row itself holds the click that opens the campaign detail; only the target class is
        // checked.
        row.performClick();
        assertEquals(CampaignDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void growthPathShowsTagClassesWithRemarks() throws Exception {
        // Id 21 selects the tag class group whose reply has one tag class.
        RecyclerView classes = start(GrowthTypeActivity.class, new Intent().putExtra("id", "21")).findViewById(R.id.recyclerView);
        // One child means the single tag class has been bound.
        TestSupport.waitFor(() -> classes.getChildCount() == 1);
        assertEquals("Reads with a parent", text(classes.getChildAt(0), R.id.remark_tv));
    }

    /** The growth filter lists the articles of the level's tag; its "more" footer waits for them. Tapping an article's title
     *  reaches the card's click (item_layout) and opens the article. */
    @Test
    public void growthFilterListsTagArticles() throws Exception {
        Intent intent = new Intent().putExtra("title", "Picture books").putExtra("tagClassGroupId", "21").putExtra("tagClassId", "211");
        GrowthFilterActivity filter = start(GrowthFilterActivity.class, intent);
        RecyclerView articles = ((YCRefreshView) filter.findViewById(R.id.bottom_recyclerview)).getRecyclerView();
        // The wait needs the name field, not just a child, because the footer can be a child
        // without that field.
        TestSupport.waitFor(() -> articles.getChildCount() > 0 && articles.getChildAt(0).findViewById(R.id.name_tv) != null);
        assertEquals("Five reading games for the holiday", text(articles.getChildAt(0), R.id.name_tv));
        // From the title, the loop that follows climbs to the nearest ancestor that has a click
        // listener, stopping at the RecyclerView.
        View tapped = articles.getChildAt(0).findViewById(R.id.name_tv);
        while (tapped != articles && !tapped.hasOnClickListeners()) tapped = (View) tapped.getParent();
        assertTrue("the title sits inside the card the code makes clickable", tapped.performClick());
        Intent opened = shadowOf(filter).getNextStartedActivity();
        assertEquals(DailyArticleDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The opened article's id is passed as a string extra.
        assertEquals("301", opened.getStringExtra("id"));
    }

    /** The growth detail opened on its first tag (the whole level): the "all" chip asks that tag's path again. */
    @Test
    public void growthDetailAllChipAsksFirstTagPath() throws Exception {
        Path log = Paths.get("src/test/resources/backend/community/requests.log");
        int before = Files.readAllBytes(log).length;
        // One level, Starter, with two tags. The first tag, 310, is checked and has no name. The
        // second tag, 311, is named.
        String levels = "[{\"skillLevelId\":\"31\",\"skillLevelNameEn\":\"Starter\",\"tags\":[{\"id\":\"310\",\"isCheck\":true},{\"id\":\"311\",\"nameEn\":\"Looking at pictures\"}]}]";
        Intent intent = new Intent().putExtra("title", "Picture books").putExtra("tagClassGroupId", "21").putExtra("tagClassId", "211").putExtra("data", levels);
        ViewGroup chips = start(GrowthDetailActivity.class, intent).findViewById(R.id.growth_tags_layout);
        // Opening the page asks tag_home once. The wait also needs the chips to be drawn before
        // the first one is clicked.
        TestSupport.waitFor(() -> chips.getChildCount() > 0 && tagHomeAsks(log, before).length == 1);
        chips.getChildAt(0).performClick();
        TestSupport.waitFor(() -> tagHomeAsks(log, before).length == 2);
        // The second ask, made by the "all" chip, must carry the checked tag 310 as its directory
        // path.
        assertTrue(tagHomeAsks(log, before)[1].contains("directory_id=/310&"));
    }

    private static String[] tagHomeAsks(Path log, int from) {
        try {
            // Splits the text after the offset into lines and keeps only those for tag_home. The
            // trailing space ends the match at the path.
            return Arrays.stream(new String(Files.readAllBytes(log)).substring(from).split("\n"))
                    .filter(line -> line.contains("/tags/tag_home ")).toArray(String[]::new);
        } catch (IOException e) {
            // On a read failure no asks are reported, so the caller's wait keeps polling.
            return new String[0];
        }
    }

    /** A sponsor with no classes (sponsor/detail without sponsor_class): the page shows, and its Filter's OK asks sponsor/find with no class. */
    @Test
    public void sponsorWithoutClassesShowsAndFilters() throws Exception {
        Path log = Paths.get("src/test/resources/backend/community/requests.log");
        int before = Files.readAllBytes(log).length;
        Activity sponsor = start(SponsorDetailActivity.class, new Intent().putExtra("id", "5"));
        // The name showing means the detail reply has been bound, so the class layout is ready to
        // be tapped.
        TestSupport.waitFor(() -> "Acme Education Fund".equals(text(sponsor.getWindow().getDecorView(), R.id.name_tv)));
        sponsor.findViewById(R.id.head_class_layout).performClick();
        // The class filter opens as a popup window, and its confirm button sends the filtered
        // search.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.confirm_change_tv).performClick();
        TestSupport.waitFor(() -> {
            try {
                // Empty sc_ids and ssc_id show that no class was sent, since the sponsor has none.
                return new String(Files.readAllBytes(log)).substring(before).contains("sponsor/find sponsor_type=0&sc_ids=&user_id=1&ssc_id=&");
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void recommendTabLoadsCartCount() throws Exception {
        // A plain FragmentActivity hosts the tab in its content view.
        FragmentActivity host = start(FragmentActivity.class, new Intent());
        RecommendFragment tab = new RecommendFragment();
        // commitNow attaches the fragment synchronously, so tab.getView() is set before the wait
        // starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        // The cart count shows once its reply is bound.
        TestSupport.waitFor(() -> "2".equals(text(tab.getView(), R.id.cart_number)));
    }

    /** A community home without a growth-path font colour (community/home) still shows its growth path card. */
    @Test
    public void recommendTabShowsGrowthPathWithoutFontColour() throws Exception {
        FragmentActivity host = start(FragmentActivity.class, new Intent());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecommendFragment()).commitNow();
        // rows finds the list inside the host, because the fragment's views sit in the host's
        // content view.
        assertEquals("Growth path", text(rows(host, R.id.listView, 1).getView(0, null, null), R.id.item_remark_tv));
    }

    /** Plaza rows: the recommended courses row is titled so, and an activity whose price is null shows as free. */
    @Test
    public void plazaRowsShowRecommendedCoursesAndFreeActivity() throws Exception {
        CommunityServiceAdapter plaza = new CommunityServiceAdapter(start(FragmentActivity.class, new Intent()));
        // Row 0 is a type 1 cell with one course. Row 1 is a type 3 activity whose specific_moyen
        // is null.
        plaza.setData(new JSONArray("[{\"CellViewType\":1,\"items\":[{\"id\":\"8\",\"title\":\"Piano\"}]},"
                + "{\"CellViewType\":3,\"type\":1,\"title\":\"Beach day\",\"specific_moyen\":null}]"));
        assertEquals("Recommended courses", text(plaza.getView(0, null, null), R.id.tv_title));
        // The null price must read as "Free".
        assertEquals("Free", text(plaza.getView(1, null, null), R.id.tv_tag_money));
    }

    @Test
    public void collectionsShowFavouriteGoods() throws Exception {
        Activity collect = start(ActivityCollectActivity.class, new Intent());
        RecyclerView goods = ((YCRefreshView) collect.findViewById(R.id.recyclerView)).getRecyclerView();
        // The goods list reaching a non-empty adapter is the whole check.
        TestSupport.waitFor(() -> goods.getAdapter() != null && goods.getAdapter().getItemCount() > 0);
    }

    @Test
    public void messageCentreListsTodaysMessageAndEmptySections() throws Exception {
        ListAdapter sections = rows(start(CommunityNewMessageActivity.class, new Intent()), R.id.listview, 1);
        // Item 0 is the first section, and its items array holds that section's entries.
        JSONArray items = ((JSONObject) sections.getItem(0)).optJSONArray("items");
        // Three items: one message, then entries up to index 2.
        assertEquals(3, items.length());
        assertEquals("Hi", items.optJSONObject(0).optString("content"));
        // The entry at index 2 carries CATE_NULL set to true.
        assertTrue(items.optJSONObject(2).optBoolean("CATE_NULL"));
    }

    @Test
    public void contentListShowsNewActivities() throws Exception {
        Intent intent = ActivityListActivity.newIntent(RuntimeEnvironment.getApplication(), "New", ActivityListActivity.CateType.ActivityNew);
        // The wait needs at least two rows and the check needs exactly two, so no third row is
        // present by then.
        assertEquals(2, rows(start(ActivityListActivity.class, intent), R.id.listView, 2).getCount());
    }

    /** The merchants list on a reply without a channels array: the list is empty and says so. */
    @Test
    public void merchantsListWithoutChannelsShowsEmpty() throws Exception {
        Intent intent = ActivityListActivity.newIntent(RuntimeEnvironment.getApplication(), "Merchants", ActivityListActivity.CateType.Merchants);
        ActivityListActivity page = start(ActivityListActivity.class, intent);
        // The empty-content view turns visible only after the reply is handled, so the check waits
        // for it.
        TestSupport.waitFor(() -> page.findViewById(R.id.content_null).getVisibility() == View.VISIBLE);
    }

    /** A sponsor's merchant list whose first reply (user/find_subAccount) has no sponsor_class: its row shows, with no classes. */
    @Test
    public void sponsorMerchantsWithoutClassesShowRows() throws Exception {
        Intent intent = ActivityListActivity.newIntentWithSponsorClass(RuntimeEnvironment.getApplication(), "Merchants", ActivityListActivity.CateType.SponsorMerchant, "5", "");
        ListView list = ((FullListView) start(ActivityListActivity.class, intent).findViewById(R.id.listView)).getPrototype();
        // Exactly one row must arrive, even without sponsor_class in the first reply.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
    }

    /** A topic's activity list whose first page is full: load-more asks for page 2 and appends its row once. */
    @Test
    public void topicActivityLoadMoreAppendsTheNextPage() throws Exception {
        Intent intent = ActivityListActivity.newIntentWithTopic(RuntimeEnvironment.getApplication(), "Topic", ActivityListActivity.CateType.Topic_Activity, "401");
        ListView list = ((FullListView) start(ActivityListActivity.class, intent).findViewById(R.id.listView)).getPrototype();
        // At least ten rows make the first page full, so load-more may ask for more.
        TestSupport.waitFor(() -> TestSupport.rows(list) >= 10);
        while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(list.getHeight());
        ((ReadmoreListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // More than ten rows means the next page has arrived.
        TestSupport.waitFor(() -> TestSupport.rows(list) > 10);
        long settled = System.currentTimeMillis() + 500; // a refetched first page would come in this time too
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        // Eleven means page 2 added exactly one row and the first page's rows were not added
        // again.
        assertEquals(11, TestSupport.rows(list));
    }

    @Test
    public void shopHomeShowsNewAndHotGoodsRows() throws Exception {
        // Two rows are expected: one for new goods and one for hot goods.
        assertEquals(2, rows(start(EShopIndexActivity.class, new Intent()), R.id.listView, 2).getCount());
    }

    @Test
    public void specsDialogDisablesSoldOutChoiceAndAddsPickedSkuToCart() throws Exception {
        EShopGoodsDetailActivity goods = start(EShopGoodsDetailActivity.class, new Intent().putExtra("id", "7"));
        // The title showing "Cap" means the goods reply has been bound before add_cart is tapped.
        TestSupport.waitFor(() -> "Cap".contentEquals(((TextView) goods.findViewById(R.id.navbar_top_title)).getText()));
        goods.findViewById(R.id.add_cart).performClick();
        // The specs dialog is a DialogFragment found by its tag, "specsDialog".
        TestSupport.waitFor(() -> goods.getSupportFragmentManager().findFragmentByTag("specsDialog") != null);
        Dialog specs = ((DialogFragment) goods.getSupportFragmentManager().findFragmentByTag("specsDialog")).getDialog();
        RecyclerView groups = specs.findViewById(R.id.recycler_view);
        // One child means one group of choices.
        TestSupport.waitFor(() -> groups.getChildCount() == 1);
        ViewGroup choices = groups.getChildAt(0).findViewById(R.id.fl_container);
        // The second choice is sold out, so it must be disabled.
        assertFalse(choices.getChildAt(1).findViewById(R.id.tv).isEnabled());
        // The first choice is picked before buying, so the request carries its SKU.
        choices.getChildAt(0).findViewById(R.id.tv).performClick();
        specs.findViewById(R.id.buy_btn).performClick();
        // The dialog closing shows the add step finished before the log is read.
        TestSupport.waitFor(() -> !specs.isShowing());
        String log = new String(Files.readAllBytes(Paths.get("src/test/resources/backend/community/requests.log")));
        // "(?s)" lets ".*" cross line breaks, so "add_cart" and "sku_id=71" may appear on
        // different lines, as long as they come in that order.
        assertTrue(log.matches("(?s).*add_cart.*sku_id=71.*"));
    }

    /** A first comment on goods (no "comment" of its own yet) shows the server's guess-like tags. */
    @Test
    public void newCommentShowsGuessLikeTags() throws Exception {
        // The data has only a goods name and no "comment" of its own.
        Activity add = start(CommentAddActivity.class, new Intent().putExtra("pageType", CommentAddActivity.PAGE_TYPE_ADD).putExtra("data", "{\"goodsName\":\"Cap\"}"));
        ViewGroup tags = add.findViewById(R.id.like_layout);
        // Two children are the two tags sent by the server.
        TestSupport.waitFor(() -> tags.getChildCount() == 2);
    }

    /** A cart whose goods carry no spend rule (rulePrice null) shows no spend tip. */
    @Test
    public void cartWithoutSpendRuleShowsNoTip() throws Exception {
        Activity cart = start(ShoppingCartActivity.class, new Intent());
        // Row 0 is built with the list itself as its parent.
        View row = rows(cart, R.id.listView, 1).getView(0, null, ((FullListView) cart.findViewById(R.id.listView)).getPrototype());
        // GONE, not merely invisible, is required for the tip area.
        assertEquals(View.GONE, row.findViewById(R.id.tips_layout).getVisibility());
    }

    @Test
    public void orderDetailShowsAmountAndRefundSection() throws Exception {
        Activity order = start(OrderDetailActivity.class, new Intent().putExtra("id", "5").putExtra(OrderDetailActivity.KEY_PAGE_TYPE, 2));
        ViewGroup content = order.findViewById(R.id.content_layout);
        // Two children are the amount section and the refund section.
        TestSupport.waitFor(() -> content.getChildCount() == 2);
        // The amount shows in the order_num field as "$30".
        assertEquals("$30", text(content.getChildAt(0), R.id.order_num));
        // Some dialog must have been shown while loading. The latest one must be closed once both
        // sections are in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The search's article list: an article that carries another cell type still gets its article row. */
    @Test
    public void articleOfAnotherCellTypeGetsItsRow() throws Exception {
        DailyArticleAdapter adapter = new DailyArticleAdapter(RuntimeEnvironment.getApplication());
        // The article carries CellViewType 1, yet the adapter must still build its article row.
        adapter.setData(new JSONArray("[{\"id\":\"301\",\"title\":\"Five reading games\",\"CellViewType\":1}]"));
        // A fresh ListView serves only as the parent for building the row.
        View row = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        assertEquals("Five reading games", text(row, R.id.tv_article_title));
    }
}
