/*
 * Checks the app's web screens under Robolectric. The activities are built from intents carrying
 * url, title and menu extras. The WebView shadow reports the last URL loaded, and the activity
 * shadow reports what was started. CommonEventUtil.handleLink is called directly with action
 * links. The WebViewClient of the study report is also called by hand, to see which links stay in
 * the web view and which leave the app.
 */
package hk.calberio.kdg;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import hk.calberio.kdg.attendance.StudyReportWebActivity;
import hk.welrolor.AppConfig;
import hk.welrolor.CommonEventUtil;
import hk.welrolor.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /** Job 7: a web page screen shows its title and loads its URL; a PDF goes through the document viewer. */
    @Test
    public void pageLoadsUrl() {
        Intent intent = new Intent().putExtra("title", "Rules").putExtra("url", "https://school.example/rules.pdf");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Rules", ((TextView) page.findViewById(R.id.navbar_top_title)).getText().toString());
        WebView web = page.findViewById(R.id.webview_view);
        // This .pdf URL is not loaded as it is: it is appended unescaped after url= in the
        // document viewer address.
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://school.example/rules.pdf", shadowOf(web).getLastLoadedUrl());
    }

    /** Job 7 on the base web screen: its more menu offers Copy link, which puts the page's URL on the clipboard. */
    @Test
    public void moreMenuCopiesLink() {
        Intent intent = new Intent().putExtra("url", "https://school.example/page").putExtra("showMoreSetting", "1");
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class, intent).setup().get();
        page.findViewById(R.id.btn_memu).performClick();
        // The first child of the menu dialog's content view is its ListView, and item 1 of that
        // list is Copy link.
        ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        View copy = menu.getAdapter().getView(1, null, menu);
        assertEquals("Copy link", ((TextView) ((ViewGroup) copy).getChildAt(0)).getText().toString());
        // performItemClick runs the list's item listener for position 1, as a tap on that row
        // would.
        menu.performItemClick(copy, 1, 1);
        // The copied text is the intent's URL with ?Accept-Language=en added, because that URL had
        // no query of its own.
        assertEquals("https://school.example/page?Accept-Language=en", ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    /** Job 7: a page's token web view link adds the session token to a page of the app's server, not to a page of another site. */
    @Test
    public void tokenLinkAddsTokenOnlyForOwnServer() throws Exception {
        // backend sets the app environment before currentBaseUrl is read below.
        TestSupport.backend("account");
        UserSession.getInstance(RuntimeEnvironment.getApplication()).saveUserInfo(new JSONObject("{\"token\":\"t\",\"user\":{\"id\":7,\"type\":3}}"));
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class, new Intent().putExtra("url", "https://school.example/page")).setup().get();
        // The target is Uri-encoded so it travels as a single url parameter. Because it lies under
        // currentBaseUrl, the saved token t is appended as ?token=t.
        CommonEventUtil.handleLink(page, "https://school.example/page?action=gotoTokenWebView&url=" + Uri.encode(AppConfig.currentBaseUrl + "h5/help"));
        assertEquals(AppConfig.currentBaseUrl + "h5/help?token=t", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        // A target on another host is passed on unchanged, without the token.
        CommonEventUtil.handleLink(page, "https://school.example/page?action=gotoTokenWebView&url=" + Uri.encode("https://news.example/story?id=3"));
        assertEquals("https://news.example/story?id=3", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
        // getNextStartedActivity removes each intent as it returns it, so every assert reads only
        // the intent started by the call just before it.
        CommonEventUtil.handleLink(page, "https://school.example/page?action=gotoCouponActivity&url=" + Uri.encode("https://news.example/offer?id=4"));
        assertEquals("https://news.example/offer?id=4", shadowOf(page).getNextStartedActivity().getStringExtra("url"));
    }

    /** Job 7 on the study report: a link to another site opens outside the app; the report's own pages stay in its web view. */
    @Test
    public void studyReportLinkToOtherSiteOpensOutside() {
        String report = "https://app.example/h5/nest/AllReport?token=t";
        StudyReportWebActivity page = Robolectric.buildActivity(StudyReportWebActivity.class, new Intent().putExtra("url", report)).setup().get();
        WebView web = page.findViewById(R.id.webview_view);
        // For an outside host, shouldOverrideUrlLoading returns true, so the web view does not
        // load the link. An ACTION_VIEW intent with that URL is started instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://news.example/story"));
        Intent outside = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://news.example/story", outside.getDataString());
        // The last loaded URL is still the report: &Accept-Language=en is added after its existing
        // token query.
        assertEquals(report + "&Accept-Language=en", shadowOf(web).getLastLoadedUrl());
        // A link under the report's own path is loaded in the web view and becomes the last loaded
        // URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example/h5/nest/Detail?id=1");
        assertEquals("https://app.example/h5/nest/Detail?id=1", shadowOf(web).getLastLoadedUrl());
    }
}
