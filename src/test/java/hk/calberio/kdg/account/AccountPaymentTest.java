/*
 * Drives the login, account, payment, coupon and record screens end to end under Robolectric. Most
 * tests call TestSupport.backend so that requests are answered from files under
 * src/test/resources/backend, and save a session through UserSession. They then build an activity
 * from an intent and work its views, waiting with TestSupport.waitFor until the worker threads and
 * the main looper produce the expected text, dialog, started activity or result. Some tests read
 * requests.log to see what was sent. Dialogs are found through ShadowDialog.getLatestDialog, and
 * started activities are taken with getNextStartedActivity.
 */
package hk.calberio.kdg.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import hk.calberio.kdg.Payment.PayFpsQrActivity;
import hk.calberio.kdg.Payment.PayRecordAdapter;
import hk.calberio.kdg.Payment.PaymentActivity;
import hk.calberio.kdg.Payment.PaymentDialog;
import hk.calberio.kdg.Payment.PaymentPassWordActivity;
import hk.calberio.kdg.Payment.PaymentSuccessDialog;
import hk.calberio.kdg.Payment.coupon.PaymentCouponActivity;
import hk.calberio.kdg.Payment.coupon.PaymentCouponMastercardActivity;
import hk.calberio.kdg.Payment.coupon.PaymentCouponSelectActivity;
import hk.calberio.kdg.Payment.coupon.coupondialog.CouponDialog;
import hk.beldelix.widget.FullListView;
import hk.calberio.kdg.MainActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.TestSupport;
import hk.calberio.kdg.biometrics.GestureSetActivity;
import hk.beldelix.widget.GestureLockView;
import hk.calberio.kdg.widget.gridpassword.GridPasswordView;
import hk.welrolor.AppConfig;
import hk.galtevik.camera.CameraManager;
import hk.welrolor.AppPrefsCache;
import hk.welrolor.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountPaymentTest {
    /** Job 1: the parent page loads the area codes, and a wrong password shows the server's message. */
    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        TestSupport.backend("account");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView area = login.findViewById(R.id.area_text);
        // contentEquals compares against the CharSequence directly, so the check works while the
        // text is still empty and waitFor keeps polling until Hong Kong arrives from the area code
        // reply.
        TestSupport.waitFor(() -> "Hong Kong".contentEquals(area.getText()));
        View page = (View) login.findViewById(R.id.btn_parent_login).getParent(); // the teacher page has the same field ids
        ((EditText) page.findViewById(R.id.login_user_name)).setText("91234567");
        ((EditText) page.findViewById(R.id.login_user_pass)).setText("bad");
        // The error message is shown in a dialog whose message view exists only after the reply is
        // handled, so the wait below checks both the dialog and that view.
        login.findViewById(R.id.btn_parent_login).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        assertEquals("Wrong password", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    /** Job 1: a finger drawing the teacher page to the left brings in a login page, not a blank one. */
    @Test
    public void dragFromTeacherPageShowsNoBlank() throws Exception {
        TestSupport.backend("account");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewGroup pager = login.findViewById(R.id.view_pager);
        // Tapping the teacher tab makes the pager scroll to the teacher page; settle then runs the
        // frames that finish that scroll.
        login.findViewById(R.id.tv_teacher_item).performClick();
        settle(pager);
        // All the events share the down time t and are 20 ms apart.
        long t = SystemClock.uptimeMillis();
        // The finger moves left, from 90% of the pager width to 30%. No ACTION_UP is sent, so the
        // drag is still in progress when the layout is checked.
        float[] xs = {0.9f, 0.6f, 0.3f};
        for (int i = 0; i < xs.length; i++) {
            // The first event is ACTION_DOWN and the rest are ACTION_MOVE, all at mid-height. For
            // a pager 1000 px wide, x goes 900, 600, 300.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i] * pager.getWidth(), pager.getHeight() / 2f, 0));
        }
        // rightEdge is the last visible pixel column in the pager's scrolled coordinates; for
        // example, a scroll of 1000 and a width of 1000 give 1999.
        int rightEdge = pager.getScrollX() + pager.getWidth() - 1;
        boolean shown = false;
        // shown becomes true if any child spans that column, meaning a page, not empty space,
        // fills the right edge.
        for (int i = 0; i < pager.getChildCount(); i++) shown |= pager.getChildAt(i).getLeft() <= rightEdge && rightEdge < pager.getChildAt(i).getRight();
        assertTrue(shown);
    }

    /** Half a second of frames for a pager's page scroll (the host draws none, and a frame's draw moves the scroll on). */
    private static void settle(View pager) {
        // 30 frames of 16 ms each come to 480 ms.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll moves the pager's scroller on by one step; idleFor alone advances the
            // clock but leaves the scroll where it was.
            pager.computeScroll();
        }
    }

    /** Job 1: deleting a saved account from the login page's list keeps the others in their saved order, the newest last. */
    @Test
    public void deletedAccountKeepsSavedOrder() throws Exception {
        TestSupport.backend("account");
        // The three accounts are saved in this order before the login screen reads them.
        new AppPrefsCache().saveUserList(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{\"account\":\"91110001\",\"user_type\":3},{\"account\":\"91110002\",\"user_type\":3},{\"account\":\"91110003\",\"user_type\":3}]"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View page = (View) login.findViewById(R.id.btn_parent_login).getParent();
        // Tapping the user name field opens accountPopup, which lists the saved accounts.
        page.findViewById(R.id.login_user_name).performClick();
        ListView list = login.accountPopup.getContentView().findViewById(R.id.noscroll_listview);
        // Row 0 is account 91110001, the one missing from the saved list afterwards, as the
        // asserts below show.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_img).performClick();
        // The delete is confirmed in a dialog before the saved list is read back.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // The saved list is read back from the preferences; the two remaining accounts keep the
        // order they were saved in.
        JSONArray saved = new AppPrefsCache().getUserList(login);
        assertEquals("91110002", saved.optJSONObject(0).optString("account"));
        assertEquals("91110003", saved.optJSONObject(1).optString("account"));
    }

    /** Job 8: the payment centre opens on the pending bills and shows their total. */
    @Test
    public void paymentCentreShowsPendingTotal() throws Exception {
        TestSupport.backend("account");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // The price view is null-checked because it may not exist until the bills arrive; $120.00
        // is the total the account reply leads to.
        TestSupport.waitFor(() -> pay.findViewById(R.id.head_peyment_price) != null
                && "$120.00".contentEquals(((TextView) pay.findViewById(R.id.head_peyment_price)).getText()));
    }

    /** Job 8, records: a month's order that comes without an items array is listed, with no item lines. */
    @Test
    public void recordOrderWithoutItemsIsListed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PayRecordAdapter records = new PayRecordAdapter(host);
        // The order has id, data_type, name, amount and status but no items key, and the adapter
        // still has to build the month row for it.
        records.setData(new JSONArray("[{\"month\":\"2026-11\",\"orders\":[{\"id\":\"58\",\"data_type\":1,\"name\":\"School trip fee\",\"amount\":\"120.00\",\"status\":\"3\"}]}]"));
        View month = records.getView(0, null, new ListView(host));
        // The row is measured at an exact 320 px width with unlimited height, then laid out at its
        // measured height, as a list does before showing a row.
        month.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        month.layout(0, 0, 320, month.getMeasuredHeight());
        assertEquals("School trip fee", ((TextView) month.findViewById(R.id.order_title)).getText().toString());
    }

    /** Job 9: unbinding a card by payment password checks the password, unbinds, then returns RESULT_OK. */
    @Test
    public void payPasswordUnbindsCard() throws Exception {
        TestSupport.backend("account");
        Intent intent = new Intent().putExtra("type", 2).putExtra("cardid", "9");
        PaymentPassWordActivity page = Robolectric.buildActivity(PaymentPassWordActivity.class, intent).setup().get();
        ((GridPasswordView) page.findViewById(R.id.password_view)).setPassword("135790");
        // No button is pressed: setting the password is enough to start the check and the unbind,
        // so the test only waits for the page to finish.
        TestSupport.waitFor(page::isFinishing);
        // The page sets RESULT_OK before finishing, so the calling screen learns the card was
        // unbound.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    /** Job 9: changing the payment password checks the current one and hands it on to the change page (type_tag 8). */
    @Test
    public void payPasswordChangeTakesTheCheckedOne() throws Exception {
        TestSupport.backend("account");
        // With TYPE_CHECK the page only checks the entered password, then finishes with that
        // password in its result intent.
        Intent check = new Intent().putExtra("type", PaymentPassWordActivity.TYPE_CHECK);
        PaymentPassWordActivity page = Robolectric.buildActivity(PaymentPassWordActivity.class, check).setup().get();
        ((GridPasswordView) page.findViewById(R.id.password_view)).setPassword("135790");
        TestSupport.waitFor(page::isFinishing);
        // The checked password is handed on as the password extra together with type_tag 8, just
        // as the result would reach the change page.
        Intent change = new Intent().putExtra("type_tag", 8).putExtra("password", shadowOf(page).getResultIntent().getStringExtra("password"));
        ParentRegisterActivity register = Robolectric.buildActivity(ParentRegisterActivity.class, change).setup().get();
        ((EditText) register.findViewById(R.id.bind_pwd)).setText("246813");
        ((EditText) register.findViewById(R.id.bind_pwd_confirm)).setText("246813");
        register.findViewById(R.id.btn_register).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        // The expected text is read from R.string.payment_password_tips5 through the same
        // activity, so the assert does not depend on one language's wording.
        assertEquals(register.getString(R.string.payment_password_tips5), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    /** Parent bind page with no one logged in: the bind (user/binding) succeeds, its user is saved and the main screen opens. */
    @Test
    public void bindWithoutLoginOpensMainScreen() throws Exception {
        TestSupport.backend("account");
        // The base data lists relation code 1, and the rela_code of the bindUsers entry below
        // refers to it.
        new AppPrefsCache().saveBaseData(RuntimeEnvironment.getApplication(), new JSONObject("{\"parentRelas\":[{\"code\":\"1\",\"name\":\"Father\"}]}"));
        // No session is saved, so the bind runs without a login. bindUsers is passed as a JSON
        // string, not as an array extra.
        Intent bind = new Intent().putExtra("type_tag", ParentRegisterActivity.TYPE_PARENT_BIND).putExtra("student_name", "Lee Ka Yan")
                .putExtra("bindUsers", "[{\"user_id\":\"304\",\"relation_type\":\"1\",\"rela_code\":\"1\"}]");
        ParentRegisterActivity register = Robolectric.buildActivity(ParentRegisterActivity.class, bind).setup().get();
        register.findViewById(R.id.btn_p_bind_next).performClick();
        // peekNextStartedActivity checks for the intent without removing it, so the next line can
        // still take it and check its target.
        TestSupport.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        // The token t-bound comes from the bind reply and is saved as the login info.
        assertEquals("t-bound", UserSession.getInstance(register).getLoginInfo().optString("token"));
    }

    /** The class-code scanner (QrAccountActivity): a camera frame holding a QR code is read and handed back as the result. */
    @Test
    public void qrAccountScannerReadsCameraFrame() throws Exception {
        TestSupport.backend("account");
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        QrAccountActivity page = Robolectric.buildActivity(QrAccountActivity.class).setup().get();
        // Robolectric creates no real surface, so surfaceCreated is called by hand; this opens the
        // camera that CameraManager then returns.
        page.surfaceCreated(((SurfaceView) page.findViewById(R.id.preview_view)).getHolder());
        Camera camera = CameraManager.get().getCamera();
        Camera.Parameters size = camera.getParameters();
        // The preview size is set to 320x240 so it matches the frame built below.
        size.setPreviewSize(320, 240);
        camera.setParameters(size);
        BitMatrix code = new QRCodeWriter().encode("class-5", BarcodeFormat.QR_CODE, 320, 240);
        // A YUV 4:2:0 preview frame holds width*height luma bytes plus half as many chroma bytes:
        // 320*240*3/2 = 115200.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // Only the luma plane is filled, with 0 for a dark QR module and 255 for a light one; the
        // chroma bytes stay 0.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 320; x++) frame[y * 320 + x] = (byte) (code.get(x, y) ? 0 : 255);
        // invokePreviewCallback hands the frame to the preview callback the scanner registered, as
        // the camera would.
        shadowOf(camera).invokePreviewCallback(frame);
        TestSupport.waitFor(page::isFinishing);
        // The decoded text class-5 comes back in the result intent's result extra.
        assertEquals("class-5", shadowOf(page).getResultIntent().getStringExtra("result"));
    }

    /** Job 5: choosing a language and confirming returns its lang_code. */
    @Test
    public void chosenLanguageIsReturned() throws Exception {
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject(
                "{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3},\"langs\":[{\"lang_code\":\"en\",\"name\":\"English\"}]}"));
        ChooseLangActivity lang = Robolectric.buildActivity(ChooseLangActivity.class).setup().get();
        ListView list = lang.findViewById(R.id.listView);
        // With one language saved, row 1 is the English entry, whose lang_code is en.
        list.getAdapter().getView(1, null, list).performClick();
        // The choice is confirmed in a dialog before the page sets its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals("en", shadowOf(lang).getResultIntent().getStringExtra("lang_code"));
    }

    /** Job 10: the expired-coupon list shows the coupons the server returns. */
    @Test
    public void expiredCouponsAreListed() throws Exception {
        TestSupport.backend("account");
        PaymentCouponActivity coupons = Robolectric.buildActivity(PaymentCouponActivity.class).setup().get();
        // FullListView keeps its ListView behind getPrototype, and TestSupport.rows counts that
        // list's own items, without header or footer views.
        ListView rows = ((FullListView) coupons.findViewById(R.id.listView)).getPrototype();
        // The expired coupon reply from the account files holds two coupons.
        TestSupport.waitFor(() -> TestSupport.rows(rows) == 2);
    }

    /** Job 2: the account switch screen lists the accounts saved on the device, newest first. */
    @Test
    public void savedAccountsAreListed() throws Exception {
        new AppPrefsCache().saveUserList(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{\"account\":\"91110000\",\"user_type\":3},{\"account\":\"t.chan\",\"user_type\":1}]"));
        AccountSwitchActivity sw = Robolectric.buildActivity(AccountSwitchActivity.class).setup().get();
        ListView list = sw.findViewById(R.id.listView);
        // Two saved accounts give 6 adapter items, so the adapter adds rows of its own besides the
        // accounts.
        assertEquals(6, list.getAdapter().getCount());
        // Item 1 shows t.chan, the account saved last, which places the newest account first.
        TextView first = list.getAdapter().getView(1, null, list).findViewById(R.id.account_tv);
        assertEquals("t.chan", first.getText().toString());
    }

    /** Job 4: the SMS code is checked on the device against the server's hash before the new password page opens. */
    @Test
    public void forgottenPasswordCodeIsChecked() throws Exception {
        TestSupport.backend("account");
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class, new Intent().putExtra("pageType", 1)).setup().get();
        ((EditText) forget.findViewById(R.id.phone_num)).setText("91234567");
        // The code request ends in a dialog; once its message view exists, the reply, with the
        // code's hash, has been handled.
        forget.findViewById(R.id.check_vcode_btn).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        ((EditText) forget.findViewById(R.id.phone_text)).setText("1234");
        // The code 1234 is checked on the device against the hash from the reply, so the next page
        // starts at once, with no wait; user_id 42 also comes from that reply.
        forget.findViewById(R.id.forget_next_btn).performClick();
        assertEquals("42", shadowOf(forget).getNextStartedActivity().getStringExtra("user_id"));
    }

    /** Job 7: a gesture drawn twice alike is saved as the app lock once the user confirms. */
    @Test
    public void gestureLockIsSaved() throws Exception {
        GestureSetActivity set = Robolectric.buildActivity(GestureSetActivity.class).setup().get();
        // The view's listener field is private, so it is read by reflection, and patterns are
        // passed to it directly instead of being drawn on the view.
        Field field = GestureLockView.class.getDeclaredField("listener");
        field.setAccessible(true);
        GestureLockView.GestureLockListener drawn = (GestureLockView.GestureLockListener) field.get(set.findViewById(R.id.gestureView));
        // The second call with the same pattern 0148 confirms the first, and a dialog then asks to
        // save it.
        drawn.onPatternComplete("0148");
        drawn.onPatternComplete("0148");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals("0148", new AppPrefsCache().getCurrentVerifyBean(set).getGesturePassword());
    }

    /** Job 3: the terms screen goes on to the main screen only after the terms are ticked. */
    @Test
    public void termsMustBeAccepted() throws Exception {
        LimitedActivity terms = Robolectric.buildActivity(LimitedActivity.class).setup().get();
        terms.findViewById(R.id.next_btn).performClick();
        // Before the terms are ticked, the next button starts nothing.
        assertNull(shadowOf(terms).getNextStartedActivity());
        // Tapping check_layout ticks the terms; after that, the same button opens MainActivity.
        terms.findViewById(R.id.check_layout).performClick();
        terms.findViewById(R.id.next_btn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 6: a school placeholder of the records list opens the editor; saving sends the school and returns the saved record. */
    @Test
    public void schoolRecordIsSaved() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"userid\":7,\"type\":1}}"));
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class).setup().get();
        ListView list = ((FullListView) records.editFragment.getView()).getPrototype();
        // The list needs more than 8 items before row 8, the school placeholder, exists.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 8);
        list.getAdapter().getView(8, null, list).performClick();
        // The editor is built from the intent the records screen started, so it gets exactly the
        // extras chosen by the row.
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, shadowOf(records).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edit_school_name)).setText("Sha Tin School");
        edit.findViewById(R.id.time_begin).performClick();
        edit.findViewById(R.id.navbar_top_right_text).performClick();
        TestSupport.waitFor(edit::isFinishing);
        // The data extra of the result is JSON, and its id of 88 comes from the add_experience
        // reply.
        assertEquals("88", new JSONObject(shadowOf(edit).getResultIntent().getStringExtra("data")).optString("id"));
        String log = new String(Files.readAllBytes(Paths.get("src/test/resources/backend/jobtests/requests.log")), "UTF-8");
        // (?s) lets .* match across lines; [^\n]* keeps the name on the add_experience line, and
        // the & that follows makes it a whole parameter value.
        assertTrue(log.matches("(?s).*add_experience [^\\n]*name=Sha Tin School&.*"));
    }

    /** Records: the club editor sends its category type (the intent's 5), the form's own fields (its in/out type among them) in ext_json. */
    @Test
    public void clubRecordSendsCategoryType() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"userid\":7,\"type\":1}}"));
        Path log = Paths.get("src/test/resources/backend/jobtests/requests.log");
        // Only log text written after this point is read, because earlier tests may have added to
        // the same file; the offset is 0 when the file does not exist yet.
        long before = Files.exists(log) ? Files.size(log) : 0;
        // ext_json is a JSON string nested inside the data JSON. It holds the form's own fields,
        // among them a type of 0 that must not be confused with the intent's type of 5.
        String club = new JSONObject().put("id", "51").put("name", "Robot club").put("ext_json",
                new JSONObject("{\"role\":\"Member\",\"type\":\"0\",\"term\":\"Term 1\",\"sdate\":\"2025\",\"edate\":\"2026\"}").toString()).toString();
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class,
                new Intent().putExtra("editType", 3).putExtra("type", 5).putExtra("data", club)).setup().get();
        edit.findViewById(R.id.navbar_top_right_text).performClick();
        TestSupport.waitFor(edit::isFinishing);
        String sent = new String(Files.readAllBytes(log), "UTF-8").substring((int) before);
        // [ &]type=5& matches type only as a whole parameter name, so neither the type inside
        // ext_json nor a longer name ending in type can satisfy it.
        assertTrue(sent, sent.matches("(?s).*add_experience [^\\n]*[ &]type=5&.*"));
        // The inner fields are searched for after ext_json=, with their JSON quotes, so the form's
        // type of 0 is shown to travel inside ext_json.
        assertTrue(sent, sent.matches("(?s).*add_experience [^\\n]*ext_json=\\{[^\\n]*\"role\":\"Member\".*"));
        assertTrue(sent, sent.matches("(?s).*add_experience [^\\n]*ext_json=\\{[^\\n]*\"type\":\"0\".*"));
    }

    /** Records: a new award asks for the terms of the first school year by base_school_year_id and picks the current one. */
    @Test
    public void newAwardLoadsTermsOfYear() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"userid\":7,\"type\":1}}"));
        // A single school year with id 1 is saved; its id is sent as base_school_year_id in the
        // terms request.
        new AppPrefsCache().saveBaseData(RuntimeEnvironment.getApplication(), new JSONObject("{\"years\":[{\"id\":1,\"start_year\":2026,\"end_year\":2027}]}"));
        EditAchievementActivity award = Robolectric.buildActivity(EditAchievementActivity.class).setup().get();
        TextView term = award.findViewById(R.id.text_term);
        // The term text combines the year's start and end with the term name from the reply; the
        // wait ends once Term 1, the current term, is shown.
        TestSupport.waitFor(() -> "2026-2027 Term 1".contentEquals(term.getText()));
    }

    /** Records: the activity editor opened on a saved activity asks for its term, which closes the loading dialog. */
    @Test
    public void savedActivityEditorClosesLoading() throws Exception {
        TestSupport.backend("jobtests");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        // The data extra holds only an id. The editor asks for the activity's term, and handling
        // that reply closes the loading dialog.
        Robolectric.buildActivity(AddActivityActivity.class, new Intent().putExtra("data", "{\"id\":\"21\"}")).setup();
        // The latest dialog is the loading dialog, and the wait ends once it stops showing.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 8: FPS "Confirm" on an order the server has not been paid for shows its message; the QR page stays open. */
    @Test
    public void unpaidFpsConfirmStaysOpen() throws Exception {
        TestSupport.backend("account");
        PayFpsQrActivity page = Robolectric.buildActivity(PayFpsQrActivity.class, new Intent().putExtra("orderid", "55")).setup().get();
        // Confirm first opens a dialog, and that dialog's own confirm button sends the payment
        // check for order 55.
        page.findViewById(R.id.confirm_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // The wait stops once the latest dialog shows the message from the unpaid-order reply.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && "No FPS payment has been received for this order.".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText()));
        // An unpaid reply does not finish the page.
        assertFalse(page.isFinishing());
    }

    /** Job 8: the payment result dialog loads the recommended goods under it. */
    @Test
    public void paySuccessShowsRecommendedGoods() throws Exception {
        TestSupport.backend("account");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentSuccessDialog dialog = new PaymentSuccessDialog(activity, "0.00", 1, "0", "55");
        dialog.showFullScreen();
        ListView goods = ((FullListView) dialog.findViewById(R.id.listView)).getPrototype();
        // The recommended goods reply holds one item; rows leaves out any header or footer view.
        TestSupport.waitFor(() -> TestSupport.rows(goods) == 1);
    }

    /** Job 8: an order without a coupon list still opens the coupon choice from the payment dialog's coupon row. */
    @Test
    public void couponRowOpensWithoutCouponList() throws Exception {
        TestSupport.backend("account");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The coupon array is empty and one payment method is marked as checked; even so, the
        // coupon row still has to open the selection screen.
        PaymentDialog dialog = PaymentDialog.createInstance(new JSONObject("{\"id\":\"55\",\"name\":\"Lunch fee (December)\",\"amount\":\"120.00\"}"),
                new JSONArray(), new JSONArray("[{\"code\":\"03\",\"name\":\"Alipay HK\",\"isCheck\":1}]"), true, false, 0);
        dialog.show(host.getSupportFragmentManager(), "pay");
        // idle runs the fragment transaction posted by show, so getDialog returns the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getDialog().findViewById(R.id.pay_coupon_layout).performClick();
        // The selection screen is started from the host activity, so the host's shadow records it.
        assertEquals(PaymentCouponSelectActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** Me tab: a profile page's link to another site opens outside the app; the app's own pages stay in the profile's web view. */
    @Test
    public void profileLinkToOtherSiteOpensOutside() throws Exception {
        TestSupport.backend("account");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        ProfileActivity page = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ProfileFragment profile = (ProfileFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment_profile);
        WebView web = profile.leftWebView;
        // The empty loop takes every intent the page started while opening, so the next intent
        // read is the one started by the link.
        while (shadowOf(page).getNextStartedActivity() != null) {
        }
        // As on the study report, an outside host is overridden and opened with an ACTION_VIEW
        // intent.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/story"));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story", outside.getDataString());
        // The profile detail URL with the student id stays in the web view and becomes its last
        // loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AppConfig.profileDetailUrl + "?stu_user_id=7");
        assertEquals(AppConfig.profileDetailUrl + "?stu_user_id=7", shadowOf(web).getLastLoadedUrl());
    }

    /** Mastercard offer: the page's bind-card call comes on the web view's script thread, not the main one; a guest gets the login prompt. */
    @Test
    public void mastercardBindCallShowsLoginPrompt() throws Exception {
        TestSupport.backend("account");
        PaymentCouponMastercardActivity page = Robolectric.buildActivity(PaymentCouponMastercardActivity.class,
                new Intent().putExtra("url", "https://app.example/h5/mastercard")).setup().get();
        // MastercardJsInterface is an inner class, so the bridge is created on this page instance.
        PaymentCouponMastercardActivity.MastercardJsInterface bridge = page.new MastercardJsInterface();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // bang_ka runs on a plain thread, just as a script interface call arrives off the main
        // thread. The handler catches anything thrown there so the test can see it.
        Thread script = new Thread(bridge::bang_ka);
        script.setUncaughtExceptionHandler((thread, e) -> failure.set(e));
        script.start();
        script.join();
        // A null failure means bang_ka returned on that thread without throwing.
        assertNull(failure.get());
        // idle runs what the call posted to the main thread; with no session saved, this shows the
        // login prompt.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(prompt.findViewById(R.id.login_btn) != null);
    }

    /** Merchant coupons: a coupon sheet closed at once leaves no loading dialog over the cart. */
    @Test
    public void couponSheetClosedAtOnceLeavesNoLoading() throws Exception {
        TestSupport.backend("account");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CouponDialog sheet = CouponDialog.newInstance("M100", "7");
        sheet.show(host.getSupportFragmentManager(), "coupon");
        // idle runs the show transaction, so the sheet is created and its dialog exists before the
        // close button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet is closed right after opening, while its reply may still be on its way.
        sheet.getDialog().findViewById(R.id.close_btn).performClick();
        // 300 ms of looper time lets a late reply, or the dismissal of the loading dialog, run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The latest dialog must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
