package hk.calberio.kdg;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
        assertEquals("http://docs.google.com/gview?embedded=true&url=https://school.example/rules.pdf", shadowOf(web).getLastLoadedUrl());
    }
}
