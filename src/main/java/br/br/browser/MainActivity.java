/*
 * onCreate loads the saved proxy named by the intent's "proxyId" extra and asks NetworkHelper to
 * build an OkHttpClient from its host, port and credentials. It then issues a first request for
 * the Google home page, and each press of the go button sends the typed text through the same
 * client. Both callbacks keep the fetched text in their own field and hand it to a Runnable posted
 * to the WebView, so the load runs on the view's UI thread. A failure renders the exception text
 * plus a bold "Proxy Error" note instead. JavaScript console output and WebView load errors go to
 * a single TextView.
 */
package br.br.browser;

import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Fetches pages with an OkHttp client built from a saved proxy and renders the returned HTML with
 * loadDataWithBaseURL, which takes it as it is, instead of letting the WebView fetch it.
 */
public class MainActivity extends AppCompatActivity {
    TextView console;
    WebView webView;
    Button goButton;
    EditText urlPlain;
    ProgressBar progress;
    OkHttpClient client;
    NetworkHelper networkHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Allows network and disk work on the main thread, so StrictMode does not stop a request
        // made on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        networkHelper = new NetworkHelper();
        DbHelper dbHelper = new DbHelper(this);
        // Without the extra, no row matches, and the client is built from null host and
        // credentials and port 0.
        DbHelper.ProxyModel p = dbHelper.getProxyById(getIntent().getStringExtra("proxyId"));
        client = networkHelper.buildProxy(p.getProxyIp(), p.getProxyPort(), p.getProxyUsername(), p.getProxyPass());
        // Runs before the first request so the callbacks find webView and progress already
        // assigned.
        findElements();
        networkHelper.get(client, "http://google.com", new GoogleCallback());
        goButton.setOnClickListener(new GoClickListener());
    }

    /**
     * Looks up every view and configures the WebView; go and the callbacks rely on the fields it
     * fills.
     */
    void findElements() {
        console = (TextView) findViewById(R.id.consoleText);
        webView = (WebView) findViewById(R.id.webView);
        goButton = (Button) findViewById(R.id.go_button);
        urlPlain = (EditText) findViewById(R.id.search_text);
        progress = (ProgressBar) findViewById(R.id.main_activity_progress);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new ErrorWebViewClient());
        webView.setWebChromeClient(new ConsoleChromeClient());
    }

    void go(String url) {
        progress.setVisibility(View.VISIBLE);
        // The URL is passed as typed, with no scheme added. Either callback hides the progress bar
        // again.
        networkHelper.get(client, url, new GoCallback());
    }

    class GoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String url_word = urlPlain.getText().toString();
            go(url_word);
            Log.d("Search Text is ", url_word);
        }
    }

    class GoCallback implements Callback {
        /**
         * Holds the body or error text between the network callback and the posted Runnable that
         * loads it.
         */
        String getedHTML;

        @Override
        public void onFailure(Call call, final IOException e) {
            // The error page is the exception text followed by a bold note, for example
            // "java.net.ConnectException: ...<b>Proxy Error</b>".
            this.getedHTML = e.toString() + "<b>Proxy Error</b>";
            webView.post(new GoErrorRunnable());
            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole response body into memory at once.
            getedHTML = response.body().string();
            webView.post(new CleanHtmlRunnable());
            progress.setVisibility(View.INVISIBLE);
        }

        class GoErrorRunnable implements Runnable {

            @Override
            public void run() {
                webView.loadData(getedHTML, "text/html", null);
            }
        }

        class CleanHtmlRunnable implements Runnable {

            @Override
            public void run() {
                // Replaces the percent-encoded newline text "%0A" with a break tag and removes the
                // encoded tab "%09". For example, "a%0Ab%09c" becomes "a</br>bc". The result is
                // then loaded with no base URL.
                getedHTML = getedHTML.replaceAll("%0A", "</br>");
                getedHTML = getedHTML.replaceAll("%09", "");
                webView.loadDataWithBaseURL(null, getedHTML, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Only onReceivedError adds behaviour, putting the error description in the console view.
     */
    class ErrorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            console.setText("Error :" + error.getDescription().toString());
            super.onReceivedError(view, request, error);
        }
    }

    class ConsoleChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Each message replaces the console text, so only the newest one stays visible; it is
            // also logged.
            console.setText("MyApplication " + consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            Log.d("MY Browsser ", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Same flow as GoCallback, but for the start-up request, and the body is loaded unchanged.
     */
    class GoogleCallback implements Callback {
        String getedHTML;

        @Override
        public void onFailure(Call call, final IOException e) {
            this.getedHTML = e.toString() + "<b>Proxy Error</b>";
            webView.post(new GoogleErrorRunnable());
            progress.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            getedHTML = response.body().string();
            webView.post(new GoogleResponseRunnable());
            progress.setVisibility(View.INVISIBLE);
        }

        class GoogleErrorRunnable implements Runnable {

            @Override
            public void run() {
                webView.loadData(getedHTML, "text/html", null);
            }
        }

        class GoogleResponseRunnable implements Runnable {

            @Override
            public void run() {
                webView.loadDataWithBaseURL(null, getedHTML, "text/html", "UTF-8", null);
            }
        }
    }
}
