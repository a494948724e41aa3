/*
 * Shows web content in a WebView from one of two sources: the index.html inside a local asset
 * list, or a single URL. The static serializeArguments and newInstance helpers write the source
 * and an optional base URL into the argument bundle, and onCreate reads them back into assetList
 * or url, expecting exactly one. onCreateView then loads that content, while goBack and reload let
 * the host activity drive the view. Every link click passes through the inner client: links
 * starting with the base URL are handed to the application object when it is a
 * DatamanagerApplication, existing local files stay in the view when the content came from local
 * files, and everything else opens in an external app.
 */
package de.valvovel.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.DatamanagerApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class WebviewFragment extends Fragment {
    public static final String TAG = WebviewFragment.class.getCanonicalName();

    /**
     * These keys are written only by the helpers below; the base URL key is public because
     * WebviewActivity puts it into its intent directly.
     */
    private static final String EXTRA_PATH_TO_ASSET_LIST = "de.valvovel.webview.EXTRA_PATH_TO_ASSET_LIST";
    private static final String EXTRA_URL_OF_WEBCONTENT = "de.valvovel.webview.EXTRA_URL_OF_WEBCONTENT";

    public static final String EXTRA_BASE_URL = "de.valvovel.webview.EXTRA_BASE_URL";

    /**
     * Set in onCreateView; null before the view exists, which goBack and reload check for.
     */
    private WebView webView = null;
    private AssetList assetList = null;
    private URL url = null;
    /**
     * Kept as a string because it is only used as a text prefix for clicked links.
     */
    private String baseURL = null;

    @Deprecated
    public static Bundle serializeArguments(final AssetList assetList) {
        return serializeArguments(assetList, null);
    }
    
    public static Bundle serializeArguments(final AssetList assetList, final URL baseUrl) {
        Bundle bundle = new Bundle();
        // Only the path is stored; onCreate builds a new AssetList from it.
        bundle.putString(EXTRA_PATH_TO_ASSET_LIST, assetList.getPath());
        if (baseUrl != null) {
            bundle.putString(EXTRA_BASE_URL, baseUrl.toString());
        }
        return bundle;
    }

    @Deprecated
    public static WebviewFragment newInstance(final AssetList assetList) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(WebviewFragment.serializeArguments(assetList, null));
        return fragment;
    }

    public static WebviewFragment newInstance(final AssetList assetList, final URL baseUrl) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(WebviewFragment.serializeArguments(assetList, baseUrl));
        return fragment;
    }

    @Deprecated
    public static Bundle serializeArguments(final URL url) {
        return serializeArguments(url, null);
    }

    public static Bundle serializeArguments(final URL url, final URL baseUrl) {
        Bundle bundle = new Bundle();
        // url must not be null, since toString is called on it unconditionally.
        bundle.putString(EXTRA_URL_OF_WEBCONTENT, url.toString());
        if (baseUrl != null) {
            bundle.putString(EXTRA_BASE_URL, baseUrl.toString());
        }
        return bundle;
    }

    @Deprecated
    public static WebviewFragment newInstance(final URL url) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(WebviewFragment.serializeArguments(url, null));
        return fragment;
    }

    public static WebviewFragment newInstance(final URL url, final URL baseUrl) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(WebviewFragment.serializeArguments(url, baseUrl));
        return fragment;
    }

    public WebviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are kept across recreation, so this re-parses them each time the fragment is
        // created.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String pathToAssetList = bundle.getString(EXTRA_PATH_TO_ASSET_LIST);
            String urlOfWebcontent = bundle.getString(EXTRA_URL_OF_WEBCONTENT);
            baseURL = bundle.getString(EXTRA_BASE_URL);
            // Exactly one source must be present; with both or neither the error is logged,
            // assetList and url stay null and onCreateView loads nothing.
            if (pathToAssetList != null && urlOfWebcontent == null) {
                try {
                    // If the list is missing the exception is logged and assetList stays null, so
                    // the view stays blank.
                    assetList = new AssetList(pathToAssetList);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, String.format("Assetlist does not exist '%s'", pathToAssetList));
                }
                url = null;
            } else if (pathToAssetList == null && urlOfWebcontent != null) {
                assetList = null;
                try {
                    url = new URL(urlOfWebcontent);
                } catch (MalformedURLException e) {
                    // url stays null on a malformed string, so nothing is loaded.
                    Log.e(TAG, String.format("Malformed URL '%s'", urlOfWebcontent));
                }
            } else {
                Log.e(TAG, "Either we have url AND assetlist or neither");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts may run but cannot open new windows on their own.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // Without this client the WebView would apply its default handling to every link, skipping
        // the base URL and external-app handling below.
        webView.setWebViewClient(new WebViewClientThatOverridesUrlLoading());

        if (assetList != null) {
            try {
                // The asset list takes precedence; the index.html inside it is turned into a file:
                // URL string for the WebView.
                URL indexHtmlUrl = new File(assetList, "index.html").toURI().toURL(); // TODO: where to store index.html file name?
                webView.loadUrl(indexHtmlUrl.toString());
            } catch (IOException e) {
                Log.e(TAG, "Got IOException from loadUrl: "+e.getMessage());
            }
        } else if (url != null) {
            webView.loadUrl(url.toString());
        }
        return view;
    }

    /**
     * Returns whether the back press was consumed, so the caller knows whether to run its own back
     * handling.
     */
    public boolean goBack() {
        if (webView!=null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Returns false when the view has not been created yet, true once a reload was requested.
     */
    public boolean reload() {
        if (webView==null) {
            return false;
        } else {
            webView.reload();
            return true;
        }
    }


    /**
     * Non-static so it can read the enclosing fragment's baseURL, assetList and url.
     */
    private class WebViewClientThatOverridesUrlLoading extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String currentUrlStr) {
            Log.i(TAG, String.format("URL opened from webview: '%s'", currentUrlStr));

            // A plain string prefix test: with base URL B, any link whose text begins with B is
            // taken out of the WebView.
            if (baseURL!=null && currentUrlStr.startsWith(baseURL)) {
                Log.d(TAG, "URL starts with baseURL");
                try {
                    if (WebviewFragment.this.getActivity().getApplication() instanceof DatamanagerApplication) {
                        ((DatamanagerApplication) WebviewFragment.this.getActivity().getApplication()).handleURL(new URL(currentUrlStr));
                    }
                    // True is returned even when the application is not a DatamanagerApplication,
                    // so such a link is then silently dropped.
                    return true;
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Malformed URL opened from webview", e);
                    // False lets the WebView try to load the link itself.
                    return false;
                }
            } else {
                if (baseURL !=null) {
                    Log.d(TAG, String.format("URL '%s' does not start with baseURL '%s'", currentUrlStr, baseURL));
                } else {
                    Log.d(TAG, String.format("URL '%s' does not start with baseURL as no baseURL was given", currentUrlStr));
                }
                // Content counts as local when it came from an asset list or from a file URL; only
                // then may file links stay in the view.
                boolean iAmTrustworthy = assetList != null ||
                        (url!=null && url.getProtocol().equals("file"));

                if (iAmTrustworthy) {
                    try {
                        URL currentUrl = new URL(currentUrlStr);
                        String protocol = currentUrl.getProtocol();
                        // The path is decoded, so a name such as "a%20b.html" finds "a b.html".
                        File f = new File(Uri.decode(currentUrl.getFile()));

                        // Links with other protocols from local content are not kept and fall
                        // through to the external app below.
                        if (protocol.equals("file")) {
                            // URL starts with "file://"
                            if (f.exists()) {
                                // keep browsing -- we trust the source
                                return false;
                            } else {
                                // something went wrong
                                Log.e(TAG, String.format(
                                        "Trying to replace webview content with non-existent file: '%s'",
                                        currentUrlStr));
                            }
                        }
                    } catch (MalformedURLException e) {
                        // Falls through to the external open below.
                        Log.e(TAG, String.format("Malformed URL opened from webview: '%s'", currentUrlStr));
                    }
                }

                // everything not handled above is opened in an external browser
                Log.i(TAG, "Will open URL externally with Android browser");
                // The link is handed to whatever app handles ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrlStr));
                WebviewFragment.this.startActivity(intent);
                // True stops the WebView from loading the link itself.
                return true;
            }
        }
    }
}
