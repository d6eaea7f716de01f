/*
 * Robolectric tests that drive the Browser activity in three ways: started from the proxy list
 * with no proxy, started with the id of a saved proxy, and through its console pane. Each test
 * builds its intent the way the proxy list does, or directly, then checks the proxy system
 * properties, the loads and clients recorded on the WebView shadow, and view state. The system
 * properties belong to the whole JVM, so values planted by a test and values written by Browser
 * meet in the same process state.
 */
package br.br.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Browsing without a proxy, through a saved proxy, and the console pane.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    Context ctx = RuntimeEnvironment.getApplication();

    Browser start(Intent intent) {
        // setup() takes the activity through creation, start and resume, so whatever Browser does
        // on creation has already happened when the asserts run.
        return Robolectric.buildActivity(Browser.class, intent).setup().get();
    }

    @Test
    public void browsesWithoutProxy() {
        proxyList list = ProxyListTest.launch(ctx);
        list.findViewById(R.id.buttonW).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra("proxyId"));

        // Stale values are planted first, so the assertions below show that a start without
        // proxyId clears them, not merely that they were never set.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "3128");
        Browser browser = start(intent);
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));

        MenuItem search = ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().findItem(R.id.browser_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("example.com", true);
        WebView webView = browser.findViewById(R.id.browser_view);
        assertEquals("http://example.com", shadowOf(webView).getLastLoadedUrl());
        View loader = browser.findViewById(R.id.browserLoader);
        // The loader shows from the load until onPageFinished; the test calls that by hand because
        // Robolectric's WebView never actually loads a page.
        assertEquals(View.VISIBLE, loader.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://example.com");
        assertEquals(View.INVISIBLE, loader.getVisibility());
    }

    @Test
    public void browsesThroughSavedProxy() {
        // In a fresh database this first row gets id 1, which is why the switch on row 0 must send
        // proxyId "1".
        ProxyListTest.save(ctx, "home", "127.0.0.1", 3128, "ann", "pw");
        proxyList list = ProxyListTest.launch(ctx);
        ((ListView) list.findViewById(R.id.proxyListView)).getChildAt(0).findViewById(R.id.proxy_switch).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("proxyId"));

        WebView webView = start(intent).findViewById(R.id.browser_view);
        assertEquals("127.0.0.1:3128", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
        assertEquals("127.0.0.1:3128", System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        StringBuilder answers = new StringBuilder();
        // A request for the proxy host is answered with the saved username and password, and one
        // for any other host is cancelled, so the recorded answers read "user:pass cancel".
        client.onReceivedHttpAuthRequest(webView, new AuthHandler(answers), "127.0.0.1", "proxy");
        client.onReceivedHttpAuthRequest(webView, new AuthHandler(answers), "other.test", "site");
        assertEquals("ann:pw cancel", answers.toString());
    }

    /**
     * Records how the WebViewClient answered an auth request: proceed appends "user:password", and
     * cancel appends " cancel" with a leading space so the two read apart.
     */
    static class AuthHandler extends HttpAuthHandler {
        StringBuilder answers;

        AuthHandler(StringBuilder answers) {
            this.answers = answers;
        }

        @Override
        public void proceed(String username, String password) {
            answers.append(username).append(":").append(password);
        }

        @Override
        public void cancel() {
            answers.append(" cancel");
        }
    }

    @Test
    public void showsConsole() {
        // No proxyId extra here, so the console is tested with the activity browsing without a
        // proxy.
        Browser browser = start(new Intent(ctx, Browser.class));
        WebView webView = browser.findViewById(R.id.browser_view);
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG));
        TextView consoleText = browser.findViewById(R.id.consoleText);
        // The console holds a fixed heading, then each message followed by its line number and
        // source file.
        assertEquals("Console : \nhello\n -- From line 7 of page.js", consoleText.getText().toString());

        SlidingPaneLayout console = browser.findViewById(R.id.console);
        Toolbar toolbar = browser.findViewById(R.id.toolbar);
        // The same menu action toggles the pane: the first call opens it and the second closes it.
        toolbar.getMenu().performIdentifierAction(R.id.browser_console, 0);
        settle(browser);
        assertTrue(console.isOpen());
        toolbar.getMenu().performIdentifierAction(R.id.browser_console, 0);
        settle(browser);
        assertFalse(console.isOpen());
    }

    /** SlidingPaneLayout moves only while it is drawn. */
    static void settle(Browser browser) {
        View decor = browser.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws for a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 steps of 16 ms give 960 ms of animation time, and each idle is followed by a draw so
        // the pane can take its next slide step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(bitmap));
        }
    }
}
