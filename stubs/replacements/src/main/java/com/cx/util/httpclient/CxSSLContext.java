/*
 * Stand-in for com.cx.util.httpclient.CxSSLContext, outside code that can't be had: the TLS context
 * and hostname verifier that the agent's Manager connections use.
 */
package com.cx.util.httpclient;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import java.security.GeneralSecurityException;

public class CxSSLContext {

    private static SSLContext sslContext;

    /** A TLS context with the JVM's default key and trust managers. */
    public static synchronized SSLContext getSSLContext() {
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sslContext;
    }

    /** Used only when SSL validation is skipped: accepts every host name. */
    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
