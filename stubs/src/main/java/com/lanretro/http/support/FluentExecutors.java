// Stand-in for the maker's library: fluent executors with special clients.
package com.lanretro.http.support;

import java.security.GeneralSecurityException;

import org.apache.http.client.fluent.Executor;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public final class FluentExecutors {
    private FluentExecutors() {
    }

    /**
     * Trusts any certificate and host name.
     */
    public static Executor newInsecureExecutor() {
        try {
            return Executor.newInstance(HttpClients.custom()
                    .setSSLContext(new SSLContextBuilder().loadTrustMaterial((chain, authType) -> true).build())
                    .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                    .build());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
