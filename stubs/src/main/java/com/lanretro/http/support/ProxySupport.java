// Stand-in for the maker's library: routes fluent requests through a ProxySettings proxy.
package com.lanretro.http.support;

import com.lanretro.lib.http.ProxySettings;

import org.apache.http.HttpHost;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxySupport {
    private static final Logger logger = LoggerFactory.getLogger(ProxySupport.class);

    private ProxySupport() {
    }

    public static void optionalViaProxy(final String context, final ProxySettings settings, final Request request) {
        if (settings != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("{} - via proxy {}:{}", context, settings.getHost(), settings.getPort());
            }
            request.viaProxy(new HttpHost(settings.getHost(), settings.getPort()));
        }
    }

    public static void optionalConfigureAuth(final ProxySettings settings, final Executor executor) {
        if (settings != null && settings.getUsername() != null) {
            executor.auth(new HttpHost(settings.getHost(), settings.getPort()), settings.getUsername(),
                    settings.getPassword());
        }
    }
}
