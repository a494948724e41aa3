/*
 * Hosts a WebviewFragment in a screen with a toolbar. The static showActivity helpers pack the
 * content source, the toolbar title, an optional share URL and an optional base URL into intent
 * extras. onCreate hands the whole extras bundle to the fragment as its arguments, so the fragment
 * finds its keys there. A share action appears only when a share URL was given. Up and back first
 * step back through the web history and close the screen only when there is none.
 */
package de.valvovel.webview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.valvovel.datamanager.AssetList;

import java.net.URL;

public class WebviewActivity extends AppCompatActivity {
    private static final String EXTRA_TOOLBAR_TITLE = "de.valvovel.webview.EXTRA_TOOLBAR_TITLE";
    private static final String EXTRA_URL_FOR_SHARING = "de.valvovel.webview.EXTRA_URL_FOR_SHARING";
    public static final String TAG = WebviewActivity.class.getCanonicalName();
    /**
     * Text sent by the share action; null or empty keeps the share item out of the menu.
     */
    private String URLstring = null;
    /**
     * Consulted by onBackPressed; null makes back fall straight through to the default behaviour.
     */
    private WebviewFragment webviewFragment = null;

    @Deprecated
    public static void showActivity(final Context context, final AssetList assetList, final String title) {
        // Passes null for the share URL, so no share item is shown.
        WebviewActivity.showActivity(context, assetList, title, null, null);
    }

    @Deprecated
    public static void showActivity(final Context context, final AssetList assetList, final String title, final String baseUrl) {
        WebviewActivity.showActivity(context, assetList, title, null, baseUrl);
    }

    public static void showActivity(final Context context, final AssetList assetList, final String title, final URL url, final String baseUrl) {
        Intent intent = new Intent(context, WebviewActivity.class);
        // The base URL is not passed to serializeArguments but added below as a separate string
        // extra under the fragment's key, which works because onCreate gives the fragment these
        // same extras.
        intent.putExtras(WebviewFragment.serializeArguments(assetList, null));
        intent.putExtra(EXTRA_TOOLBAR_TITLE, title);
        // Without a share URL the extra is absent, getStringExtra later returns null and the menu
        // stays empty.
        if (url != null) {
            intent.putExtra(EXTRA_URL_FOR_SHARING, url.toString());
        }
        if (baseUrl != null) {
            intent.putExtra(WebviewFragment.EXTRA_BASE_URL, baseUrl);
        }
        context.startActivity(intent);
    }

    @Deprecated
    public static void showActivity(final Context context, final URL webpageUrl, final String title) {
        WebviewActivity.showActivity(context, webpageUrl, title, null);
    }

    public static void showActivity(final Context context, final URL webpageUrl, final String title, final URL url) {
        Intent intent = new Intent(context, WebviewActivity.class);
        // No base URL is set, so the fragment has no prefix to hand to the application, and for a
        // page that is not a file URL every clicked link goes to an external app.
        intent.putExtras(WebviewFragment.serializeArguments(webpageUrl, null));
        intent.putExtra(EXTRA_TOOLBAR_TITLE, title);
        if (url != null) {
            intent.putExtra(EXTRA_URL_FOR_SHARING, url.toString());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        Toolbar toolbar = findViewById(R.id.webview_toolbar);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_TOOLBAR_TITLE));
        setSupportActionBar(toolbar);
        // show the action bar app icon as up button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e(TAG, "getSupportActionBar() returned null");
        }

        // Read here so onCreateOptionsMenu can decide from it whether to inflate the share menu.
        URLstring = getIntent().getStringExtra(EXTRA_URL_FOR_SHARING);

        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding another would stack a second one. In that case the restored fragment
        // is looked up, so back presses still walk its history.
        if (savedInstanceState == null) {
            webviewFragment = new WebviewFragment();
            // Arguments are the full intent extras, including the toolbar title and share URL,
            // which the fragment ignores.
            webviewFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.webview_fragment_container, webviewFragment).commit();
        } else {
            // The fragment manager restored the fragment; looking it up keeps the back handling
            // tied to the live web view instead of leaving the field null.
            webviewFragment = (WebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_fragment_container);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true even when nothing was inflated still shows the (empty) options menu.
        if((URLstring != null) && (URLstring.length() > 0)) {
            getMenuInflater().inflate(R.menu.menu_share, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up is routed through back so it also walks the web history before leaving.
            onBackPressed();
            return true;
        } else if(itemId == R.id.action_share) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Marks the share target to be cleared from this task when the task is reset.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
            shareIntent.putExtra(Intent.EXTRA_TEXT, URLstring);
            startActivity(Intent.createChooser(shareIntent, "Share using"));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment's goBack returns false before its view exists or at the start of the
        // history; only then does the activity finish via the default handler.
        if (webviewFragment==null || !webviewFragment.goBack()) {
            super.onBackPressed();
        }
    }


}
