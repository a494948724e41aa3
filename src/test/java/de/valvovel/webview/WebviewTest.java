/*
 * Robolectric tests of WebviewActivity. The info menu entry launches it on the extracted
 * info/index.html with no share entry. Its WebViewClient routes links: base-URL links back to
 * MainActivity, existing local files (also with spaces in the name) stay in the web view, and web
 * and mailto links go out as view intents. Back walks the web history before finishing, also after
 * recreation, and a page whose list file is gone loads nothing. A page opened through showActivity
 * with a URL gets a share entry that sends the URL through a chooser.
 */
package de.valvovel.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.valvovel.datamanager.DatamanagerApplication;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;

import java.io.File;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {

    /**
     * Null when the toolbar menu has no share item, which is how the tests tell whether the entry
     * is shown.
     */
    private static MenuItem shareEntry(WebviewActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.webview_toolbar)).getMenu().findItem(R.id.action_share);
    }

    @Test
    public void infoPageShowsTheExtractedIndexAndRoutesItsLinks() throws Exception {
        MainActivity main = AppTest.start().get();
        AppTest.menu(main, R.id.menu_info);
        // The info entry starts an activity instead of switching a fragment, so the test builds
        // WebviewActivity from that intent.
        Intent info = shadowOf(main).getNextStartedActivity();
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, info).setup();
        WebviewActivity activity = controller.get();
        AppTest.idle();
        WebView webView = activity.findViewById(R.id.webView);
        String index = Uri.fromFile(AppTest.files("assets/info/index.html")).toString();
        assertEquals(index, shadowOf(webView).getLastLoadedUrl().replace("file:/", "file:///"));
        assertNull("no share entry without a URL", shareEntry(activity));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the client handled the link itself; a base-URL link becomes an intent for
        // MainActivity.
        assertTrue(client.shouldOverrideUrlLoading(webView, DatamanagerApplication.getBaseURL() + "sites/st_aposteln"));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), link.getComponent().getClassName());

        String impressum = AppTest.files("assets/info/impressum.html").toURI().toString();
        assertFalse("an existing local page stays", client.shouldOverrideUrlLoading(webView, impressum));
        // File.toURI encodes the space as %20, so the client must decode the path to find the file
        // and keep the page.
        File spaced = AppTest.files("assets/info/Anfahrt mit Bus.html");
        assertTrue(spaced.createNewFile());
        assertFalse("also one whose name has a space", client.shouldOverrideUrlLoading(webView, spaced.toURI().toString()));
        // An outside web address returns true and goes to the system as ACTION_VIEW carrying the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.example.org/", outside.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:kontakt@example.org"));
        assertEquals("mailto:kontakt@example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        // Recreation checks that back handling does not depend on state that is lost when the
        // screen turns.
        controller.recreate();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        shadowOf(webView).pushEntryToHistory(index);
        shadowOf(webView).pushEntryToHistory(impressum);
        // With two history entries the first back press goes back one page; the second finds no
        // history and finishes.
        activity.onBackPressed();
        assertFalse("back walks the history first, also after a turn", activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        assertTrue(AppTest.files("assets/info.json").delete());
        // A new activity built from the same info intent, after info.json is deleted, must load no
        // URL at all.
        WebView withoutList = Robolectric.buildActivity(WebviewActivity.class, info).setup().get().findViewById(R.id.webView);
        assertNull("a page whose list is gone shows nothing", shadowOf(withoutList).getLastLoadedUrl());
    }

    @Test
    public void aWebPageCanBeShared() throws Exception {
        MainActivity main = AppTest.start().get();
        URL url = new URL("https://www.example.org/konzert");
        // The same URL is passed as both first and last argument; with it the page loads that URL
        // and offers the share entry.
        WebviewActivity.showActivity(main, url, "Orgelkonzert", url);
        Intent intent = shadowOf(main).getNextStartedActivity();
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        AppTest.idle();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url.toString(), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shareEntry(activity));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser and read back from EXTRA_INTENT; it is an
        // ACTION_SEND carrying the page URL as text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url.toString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
