/*
 * Builds OkHttp clients that send requests through an HTTP proxy with Basic proxy credentials, and
 * runs asynchronous GETs on them. A caller gets a client from buildProxy once and passes it, with
 * each address, to get. The client is the only state carried between those calls. The nested
 * ProxyAuthenticator holds the credentials for one client, and OkHttp asks it whenever the proxy
 * answers 407.
 */
package br.br.browser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Builds OkHttp clients that send every request through a saved HTTP proxy, and fetches with them.
 */
public class NetworkHelper {

    /**
     * With a non-null ip, the port must lie between 0 and 65535 or InetSocketAddress throws
     * IllegalArgumentException; a host that doesn't resolve is kept as an unresolved address
     * instead.
     */
    public OkHttpClient buildProxy(String ip, int port, String username, String pass) {
        // A "proxyId" that matches no row gives a null IP: the client then has no proxy of its own.
        if (ip == null) {
            return new OkHttpClient();
        }
        return new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port)))
                .proxyAuthenticator(new ProxyAuthenticator(username, pass))
                .build();
    }

    public void get(OkHttpClient client, String url, Callback callback) {
        // An address OkHttp can't take, such as one with no scheme, fails at once on this thread.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            // The Call argument is null because no call was made, so every Callback passed here
            // must cope with a null Call in onFailure.
            callback.onFailure(null, new IOException("Invalid URL: " + url));
            return;
        }
        // The callback runs on OkHttp's own thread with the response or the failure.
        client.newCall(new Request.Builder().url(httpUrl).build()).enqueue(callback);
    }

    /**
     * Answers a 407 with Basic credentials once; a request that already carried them gives up.
     */
    class ProxyAuthenticator implements Authenticator {
        String username, pass;

        ProxyAuthenticator(String username, String pass) {
            this.username = username;
            this.pass = pass;
        }

        @Override
        public Request authenticate(Route route, Response response) throws IOException {
            // Returning null stops the retry, so the 407 response itself reaches the callback
            // instead of the same rejected credentials being sent again and again.
            if (response.request().header("Proxy-Authorization") != null) {
                return null;
            }
            // The retry is a copy of the rejected request with only the credentials header added,
            // so method, URL and other headers stay the same.
            return response.request().newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(username, pass))
                    .build();
        }
    }
}
