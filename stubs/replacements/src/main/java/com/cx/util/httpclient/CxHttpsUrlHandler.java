/*
 * Stand-in for com.cx.util.httpclient.CxHttpsUrlHandler, outside code that can't be had: an https
 * URL handler whose connections use CxSSLContext.
 */
package com.cx.util.httpclient;

import javax.net.ssl.HttpsURLConnection;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class CxHttpsUrlHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return withContext(new URL(url.toExternalForm()).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return withContext(new URL(url.toExternalForm()).openConnection(proxy));
    }

    private static URLConnection withContext(URLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(CxSSLContext.getSSLContext().getSocketFactory());
        }
        return connection;
    }
}
