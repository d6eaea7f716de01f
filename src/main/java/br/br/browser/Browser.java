/*
 * Shows pages in a WebView, routed through a saved proxy when the launching intent carries a
 * "proxyId" extra, and with the proxy reset otherwise. onCreate reads that extra, loads the
 * matching row through DbHelper into proxyModel, applies it with ProxyHelper, then configures the
 * WebView and installs its clients. The auth client reads proxyModel later, when a page asks for
 * credentials. The toolbar search field turns a submitted query into a URL and loads it, showing
 * browserLoader until onPageFinished hides it, and a menu item slides the console pane open or
 * shut.
 */
package br.br.browser;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Browser extends AppCompatActivity {

    WebView browser_view;
    ProgressBar browserLoader;
    SlidingPaneLayout console;
    TextView consoleText;
    /**
     * Saved proxy for this screen. It stays null when no proxyId extra was given, and the auth
     * handler checks for that before using it.
     */
    DbHelper.ProxyModel proxyModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        browser_view = (WebView) findViewById(R.id.browser_view);
        browserLoader = (ProgressBar) findViewById(R.id.browserLoader);
        console = (SlidingPaneLayout) findViewById(R.id.console);
        consoleText = (TextView) findViewById(R.id.consoleText);

        // proxyListAdapter's switch button sets this to the row id as text. proxyList's "without
        // proxy" button sends no extra, which leads to the reset branch below.
        String data = getIntent().getStringExtra("proxyId");
        if (data != null) {
            DbHelper DBH = new DbHelper(this);
            proxyModel = DBH.getProxyById(data);
            ProxyHelper.setProxy(browser_view, proxyModel.getProxyIp(), proxyModel.getProxyPort());
        } else {
            try {
                // Taken when no proxy was chosen. A failure here is only logged, and the page
                // still opens.
                ProxyHelper.resetProxy(browser_view);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Browser: ", "can't reset proxy");
            }
        }

        WebSettings webSettings = browser_view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // No HTTP cache and no app cache, so each load is fetched again rather than served from a
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);


        browser_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleText.setText("Console : \n" + consoleMessage.message() + "\n -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                Log.d("Browser Console : ", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        class MyWebViewClient extends WebViewClient {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (proxyModel != null && host != null && proxyModel.getProxyIp() != null
                        && host.equalsIgnoreCase(proxyModel.getProxyIp())) {
                    handler.proceed(proxyModel.getProxyUsername(), proxyModel.getProxyPass());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner that the search submit shows; the next submit shows it again.
                browserLoader.setVisibility(View.INVISIBLE);
            }
        }
        browser_view.setWebViewClient(new MyWebViewClient());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.browser_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // Links the search field to this activity's searchable configuration.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query.startsWith("http://") || query.startsWith("https://")) {
                    browser_view.loadUrl(query);
                } else {
                    browser_view.loadUrl("http://" + query);
                }
                browserLoader.setVisibility(View.VISIBLE);
                // Clears the previous page's console line before the new load.
                consoleText.setText("Console :");
                searchItem.collapseActionView();
                // Returning false lets SearchView run its default action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the console item has a case, and every item, handled or not, reports true.
        switch (item.getItemId()) {
            case R.id.browser_console:
                if (console.isOpen()) {
                    console.closePane();
                } else {
                    console.openPane();
                }
        }
        return true;
    }
}
