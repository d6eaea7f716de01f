/*
 * Switches a WebView's proxy in two steps: it writes the JVM's http and https proxy host and port
 * properties, then hands a proxy-change intent straight to the WebView's own listeners. The
 * listeners are found by reflection on the application's loaded package. setProxy and resetProxy
 * both end in notifyProxyReceivers, which builds the intent either with a ProxyInfo or with a null
 * one. The system properties are process-wide, so any other code in the process that reads them is
 * switched too.
 */
package br.br.browser;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;
import android.util.ArrayMap;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Field;

/**
 * Points a WebView's traffic at an HTTP proxy (Android 5 and later), or back at no proxy.
 */
public class ProxyHelper {
    static final String DEBUG_TAG = "ProxyHelper";

    /**
     * Only logs when the proxy can't be set, such as for a null host.
     */
    static void setProxy(WebView webView, String host, int port) {
        try {
            // The properties are set before the receivers are notified, so a failure in the
            // reflection below still leaves them in place; the catch only logs.
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port + "");
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port + "");
            notifyProxyReceivers(webView, ProxyInfo.buildDirectProxy(host, port));
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "can't set proxy " + host + ":" + port, e);
        }
    }

    /**
     * Unlike setProxy, this lets reflection failures propagate to the caller; the intent it sends
     * carries a null proxy-info extra.
     */
    static void resetProxy(WebView webView) throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        notifyProxyReceivers(webView, null);
    }

    /**
     * PROXY_CHANGE_ACTION is a protected broadcast, so the intent goes straight to the onReceive of
     * each proxy-change receiver that the WebView registered in the application context.
     */
    private static void notifyProxyReceivers(WebView webView, ProxyInfo proxyInfo) throws Exception {
        Context appContext = webView.getContext().getApplicationContext();
        // mLoadedApk and LoadedApk.mReceivers are framework-internal fields; if either is absent,
        // getDeclaredField throws NoSuchFieldException, which reaches the caller.
        Field loadedApkField = Application.class.getDeclaredField("mLoadedApk");
        loadedApkField.setAccessible(true);
        // The field is declared on Application, so appContext must be an Application instance or
        // Field.get throws IllegalArgumentException.
        Object loadedApk = loadedApkField.get(appContext);
        Field receiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
        receiversField.setAccessible(true);
        // The value is read as a map of maps, and the keys of each inner map are taken to be the
        // registered receivers.
        ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(loadedApk);
        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
        intent.putExtra(Proxy.EXTRA_PROXY_INFO, proxyInfo);
        for (Object receiverMap : receivers.values()) {
            for (Object receiver : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                // The match is a substring of the class name, so any registered receiver whose
                // name contains it also gets the intent; onReceive runs here on the calling thread
                // and finishes before this method returns.
                if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                    ((BroadcastReceiver) receiver).onReceive(appContext, intent);
                }
            }
        }
    }
}
