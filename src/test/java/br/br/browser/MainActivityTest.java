/*
 * Robolectric tests of MainActivity fetching pages through a saved proxy, which here is a
 * MockWebServer that records each proxied request and answers from a queue. start saves the server
 * as proxy 1 and launches the activity with that id. answer then scripts a 407 challenge followed
 * by a page and returns what the server saw. shown polls the WebView shadow until the result lands
 * on the main thread. The server is started before each test and shut down after it; one test
 * shuts it down early to force a connection failure.
 */
package br.br.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Pages fetched with OkHttp through a saved proxy, here a MockWebServer on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Context ctx = RuntimeEnvironment.getApplication();
    MockWebServer proxy = new MockWebServer();

    @Before
    public void startProxy() throws Exception {
        // Port 0 lets the system pick a free port, which start reads back with getPort.
        proxy.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopProxy() throws Exception {
        proxy.shutdown();
    }

    MainActivity start() {
        // Saved into a fresh database, this row gets id 1, matching the proxyId extra below.
        ProxyListTest.save(ctx, "local", "127.0.0.1", proxy.getPort(), "ann", "pw");
        Intent intent = new Intent(ctx, MainActivity.class).putExtra("proxyId", "1");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Answers one fetch: 407 first, then the page once the saved credentials come. */
    String[] answer(String body) throws Exception {
        // MockWebServer's queue dispatcher waits for a queued response, so queuing after the
        // activity has already sent its request still answers in order: the 407 goes to the first
        // request and the page to the retry.
        proxy.enqueue(new MockResponse().setResponseCode(407).setHeader("Proxy-Authenticate", "Basic realm=\"proxy\""));
        proxy.enqueue(new MockResponse().setBody(body));
        RecordedRequest first = proxy.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest second = proxy.takeRequest(10, TimeUnit.SECONDS);
        // Through a proxy, the request line carries the absolute URL; the second value is the
        // credentials header of the retry.
        return new String[]{first.getRequestLine(), second.getHeader("Proxy-Authorization")};
    }

    /**
     * Waits for a page after the one given, or for an error; OkHttp answers on its own threads.
     * Pages must come through loadDataWithBaseURL, which takes the HTML as it is, and errors
     * through loadData.
     */
    static String shown(WebView webView, Object before) throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        // At most 200 rounds of 50 ms, about 10 s, while no new loadDataWithBaseURL call (compared
        // by identity with before) and no loadData call has been recorded; idling the main looper
        // runs what the OkHttp threads posted there.
        for (int i = 0; i < 200 && shadow.getLastLoadDataWithBaseURL() == before && shadow.getLastLoadData() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An error shown through loadData takes precedence over any page.
        return shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : shadow.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void fetchesStartPageAndTypedAddressThroughProxy() throws Exception {
        MainActivity main = start();
        String[] start = answer("<p>start</p>");
        // With nothing typed, the first fetch is the start page, and OkHttp's URL parsing adds the
        // trailing slash to the bare host.
        assertEquals("GET http://google.com/ HTTP/1.1", start[0]);
        assertEquals(Credentials.basic("ann", "pw"), start[1]);
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("<p>start</p>", shown(webView, null));

        // Kept so shown can tell the second page from the first by identity.
        Object before = shadowOf(webView).getLastLoadDataWithBaseURL();
        ((EditText) main.findViewById(R.id.search_text)).setText("http://example.test/page");
        main.findViewById(R.id.go_button).performClick();
        assertEquals("GET http://example.test/page HTTP/1.1", answer("a%0Ab #1 50%")[0]);
        // Only the encoded line break in the body becomes a break tag, while the "#" and "%" after
        // it stay as they are; the assertNull confirms the page did not go through loadData.
        assertEquals("a</br>b #1 50%", shown(webView, before));
        assertNull(shadowOf(webView).getLastLoadData());
    }

    @Test
    public void showsProxyErrorWhenProxyIsDown() throws Exception {
        // Shutting the server down frees its port, so connecting to the saved proxy fails.
        proxy.shutdown();
        MainActivity main = start();
        String shown = shown(main.findViewById(R.id.webView), null);
        // The error page is the exception's text followed by a bold heading.
        assertTrue(shown, shown.startsWith("java.net.ConnectException") && shown.endsWith("<b>Proxy Error</b>"));

        ((EditText) main.findViewById(R.id.search_text)).setText("example.test");
        main.findViewById(R.id.go_button).performClick();
        // An address without a scheme fails inside NetworkHelper.get before any request is made,
        // so one idle is enough to run what the callback posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("java.io.IOException: Invalid URL: example.test<b>Proxy Error</b>", shadowOf(main.webView).getLastLoadData().data);
    }
}
