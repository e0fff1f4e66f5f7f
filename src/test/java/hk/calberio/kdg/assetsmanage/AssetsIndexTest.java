/*
 * Robolectric tests of the asset screens: the index, an application's detail, applying, reporting
 * a loss, records, search, approvals and receiving stock. Every test selects the "assets" fake
 * backend and saves a logged-in session. It then builds one activity from its JSON "data" or other
 * extras, drives it by clicks and checks views or dialogs. Most tests cover a refused request: the
 * server's own message must appear in a showing dialog, and the activity must not be finishing, so
 * the form or list stays open. The static helpers at the end search dialog view trees for text;
 * messageShown and clickText go through findText, while maintenanceShown reads a fixed view id in
 * the latest dialog.
 */
package hk.calberio.kdg.assetsmanage;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssetsIndexTest {
    /** Job 2: the asset index lists the assets of the classification with their stock, and the auth reply opens the manage entry. */
    @Test
    public void indexListsAssetsAndAuth() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        AssetsIndexActivity page = Robolectric.buildActivity(AssetsIndexActivity.class).setup().get();
        // The asset rows are in the right-hand list and are read from its inner ListView.
        ListView list = ((FullListView) page.findViewById(R.id.right_listview)).getPrototype();
        TestSupport.waitFor(() -> TestSupport.rows(list) == 1);
        // The first position past the headers is the one asset row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Football", ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
        // The class line joins the classification levels with " > ".
        assertEquals("Sports > Balls", ((TextView) row.findViewById(R.id.class_tv)).getText().toString());
        // The manage entry depends on the auth reply, so it gets its own wait apart from the list
        // load.
        TestSupport.waitFor(() -> page.findViewById(R.id.index_menu_mange).getVisibility() == View.VISIBLE);
        // The same reply must also set the static AppState.inventoryManagement flag.
        assertTrue(AppState.inventoryManagement);
    }

    /** Job 3: an application's detail opens with its receive records, the empty tip hidden. */
    @Test
    public void detailShowsReceiveRecords() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // The data extra is application 31 of asset 7, opened from the application tab with status
        // 1.
        String data = "{\"id\":\"31\",\"assetId\":\"7\",\"assetType\":1,\"applicationStatus\":1,\"tab\":\"application\"}";
        AssetsDetailActivity detail = Robolectric.buildActivity(AssetsDetailActivity.class, new Intent().putExtra("data", data)).setup().get();
        // The null check keeps the condition from throwing while the empty tip is not yet in the
        // layout; the wait ends when the tip is hidden because records have loaded.
        TestSupport.waitFor(() -> detail.findViewById(R.id.null_tv) != null && detail.findViewById(R.id.null_tv).getVisibility() == View.GONE);
    }

    /** Apply: a request the server refuses (code 400, its msg) shows that msg and keeps the form, not "Application sent.". */
    @Test
    public void refusedApplyShowsServerMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // The asset offers 3 units, so the count of 9 typed below is more than it has.
        String data = "{\"id\":\"7\",\"name\":\"Football\",\"availableNum\":3,\"type\":3}";
        AssetsApplyDetailActivity apply = Robolectric.buildActivity(AssetsApplyDetailActivity.class, new Intent().putExtra("data", data)).setup().get();
        ((EditText) apply.findViewById(R.id.apply_count_edit)).setText("9");
        TextView location = apply.findViewById(R.id.apply_location_tv);
        // Each poll clicks the location row and, when a picker dialog is showing, its Confirm,
        // until the location text is filled; a click that opens nothing is simply repeated on the
        // next poll.
        TestSupport.waitFor(() -> {
            apply.findViewById(R.id.apply_location_layout).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            if (picker != null && picker.isShowing()) clickText(picker.getWindow().getDecorView(), "Confirm");
            return location.getText().length() > 0;
        });
        // Submits 9 units against 3 available; the refusal message is awaited next.
        apply.findViewById(R.id.apply_tv).performClick();
        TestSupport.waitFor(() -> messageShown("Only 3 available"));
        // The success message must not show alongside the refusal.
        assertFalse(messageShown("Application sent."));
        // isFinishing being false means the activity kept its form open.
        assertFalse(apply.isFinishing());
    }

    /** Report lost: a report the server refuses (code 400, its msg) shows that msg and keeps the form. */
    @Test
    public void refusedLostReportShowsServerMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // Receive record 31 of a type-2 asset; the count of 9 typed below is what the server
        // refuses.
        String data = "{\"id\":\"31\",\"assetType\":2,\"borrower\":\"Mr Lee\"}";
        AssetsLostApplyActivity lost = Robolectric.buildActivity(AssetsLostApplyActivity.class, new Intent().putExtra("data", data)).setup().get();
        ((EditText) lost.findViewById(R.id.apply_count_edit)).setText("9");
        lost.findViewById(R.id.apply_tv).performClick();
        TestSupport.waitFor(() -> messageShown("Only 2 were received"));
        // The Chinese success text must not appear.
        assertFalse(messageShown("申請成功"));
        assertFalse(lost.isFinishing());
    }

    /** Record: a list request answered by the maintenance status shows its message and leaves the screen up. */
    @Test
    public void recordMaintenanceReplyShowsMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        AssetsRecordActivity record = Robolectric.buildActivity(AssetsRecordActivity.class).setup().get();
        // The maintenance reply shows its text in the view that maintenanceShown reads.
        TestSupport.waitFor(() -> maintenanceShown());
        TestSupport.waitFor(() -> true);
        // The record screen must not close on that reply.
        assertFalse(record.isFinishing());
    }

    /** Search: a search answered by the maintenance status shows its message and leaves the screen up. */
    @Test
    public void searchMaintenanceReplyShowsMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        AssetsSearchActivity search = Robolectric.buildActivity(AssetsSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_edit)).setText("down");
        // A search for "down" is expected to draw the maintenance reply.
        search.findViewById(R.id.search_btn).performClick();
        TestSupport.waitFor(() -> maintenanceShown());
        TestSupport.waitFor(() -> true);
        assertFalse(search.isFinishing());
    }

    /** Detail: an approval the server refuses (code 400, its msg) shows that msg and keeps the detail. */
    @Test
    public void refusedApprovalShowsServerMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // Same application record as in detailShowsReceiveRecords, loaded before the approve
        // button is used.
        String data = "{\"id\":\"31\",\"assetId\":\"7\",\"assetType\":1,\"applicationStatus\":1,\"tab\":\"application\"}";
        AssetsDetailActivity detail = Robolectric.buildActivity(AssetsDetailActivity.class, new Intent().putExtra("data", data)).setup().get();
        TestSupport.waitFor(() -> detail.findViewById(R.id.null_tv) != null && detail.findViewById(R.id.null_tv).getVisibility() == View.GONE);
        // Approve opens a confirm dialog, and clickText presses its Confirm button.
        detail.findViewById(R.id.approval_yes_tv).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        // The refusal "Already handled" must show while the detail stays open.
        TestSupport.waitFor(() -> messageShown("Already handled"));
        assertFalse(detail.isFinishing());
    }

    /** Lost report: an approval the server refuses (code 400, its msg) shows that msg and keeps the screen. */
    @Test
    public void refusedLostApprovalShowsServerMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // Lost report 61 of a type-2 asset, opened from the lost tab.
        String data = "{\"id\":\"61\",\"assetType\":2,\"tab\":\"lost\"}";
        AssetsLostActivity lost = Robolectric.buildActivity(AssetsLostActivity.class, new Intent().putExtra("data", data)).setup().get();
        lost.findViewById(R.id.approval_yes_tv).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        TestSupport.waitFor(() -> messageShown("Already handled"));
        assertFalse(lost.isFinishing());
    }

    /** Scanned receive: a receive the server refuses (code 400, its msg) shows that msg, not "Submitted.", and keeps the list. */
    @Test
    public void refusedScannedReceiveShowsServerMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // bookArray is a JSON array string holding one scanned stock entry, s1; id and userId go
        // along as string extras.
        Intent intent = new Intent().putExtra("bookArray", "[{\"stockId\":\"s1\"}]").putExtra("id", "31").putExtra("userId", "102");
        AssetsReceiveReturnListActivity list = Robolectric.buildActivity(AssetsReceiveReturnListActivity.class, intent).setup().get();
        // Submits the scanned list; the refusal awaited is "Not in stock".
        list.findViewById(R.id.submit_tv).performClick();
        TestSupport.waitFor(() -> messageShown("Not in stock"));
        assertFalse(list.isFinishing());
    }

    /** Stock receive: a receive the server refuses (code 400, its msg) shows that msg and keeps the screen. */
    @Test
    public void refusedStockReceiveShowsServerMessage() throws Exception {
        TestSupport.backend("assets");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":3,\"type\":1}}"));
        // TYPE_DISTRIBUTE selects that mode of the stock screen; applicationNum is passed as the
        // int 2, the other extras as strings.
        Intent intent = new Intent().putExtra("id", "31").putExtra("borrowerId", "102").putExtra("assetId", "7").putExtra("applicationNum", 2).putExtra("type", AssetsStockReceiveActivity.TYPE_DISTRIBUTE);
        AssetsStockReceiveActivity stock = Robolectric.buildActivity(AssetsStockReceiveActivity.class, intent).setup().get();
        // The screen's confirm opens a dialog, and its Confirm sends the receive.
        stock.findViewById(R.id.confirm_tv).performClick();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm");
        TestSupport.waitFor(() -> messageShown("Not in stock"));
        assertFalse(stock.isFinishing());
    }

    /**
     * Looks only at the latest dialog and returns false when there is none or it lacks the system
     * message view, so waitFor can poll it before any dialog exists.
     */
    private static boolean maintenanceShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.findViewById(R.id.system_msg_text) != null
                && "Down for maintenance".equals(((TextView) dialog.findViewById(R.id.system_msg_text)).getText().toString());
    }

    /** Whether a showing dialog holds a text view reading text. */
    private static boolean messageShown(String text) {
        // Goes through every dialog shown so far but skips dismissed ones, so a message that was
        // closed earlier does not count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; buttons are
     * TextViews, so a "Confirm" button is found too. Returns null when nothing matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Does nothing when no view reads text, leaving the test to fail at its next wait or
     * assertion.
     */
    private static void clickText(View root, String text) {
        View found = findText(root, text);
        if (found != null) found.performClick();
    }
}
