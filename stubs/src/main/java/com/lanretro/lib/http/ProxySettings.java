// Stand-in for the maker's library: the HTTP proxy that the environment names.
package com.lanretro.lib.http;

import com.lanretro.lib.util.Strings;

import java.net.URI;

/**
 * https_proxy holds http://[user:password@]host:port; PROXY_FORCE_INSECURE=true asks to trust
 * any certificate.
 */
public final class ProxySettings {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final boolean forceInsecure;

    private ProxySettings(final URI uri, final boolean forceInsecure) {
        this.host = uri.getHost();
        this.port = uri.getPort() == -1 ? 80 : uri.getPort();
        final String userInfo = uri.getUserInfo();
        final int colon = userInfo == null ? -1 : userInfo.indexOf(':');
        this.username = colon < 0 ? userInfo : userInfo.substring(0, colon);
        this.password = colon < 0 ? null : userInfo.substring(colon + 1);
        this.forceInsecure = forceInsecure;
    }

    /**
     * Null when no proxy is set.
     */
    public static ProxySettings createFromEnvironment() {
        final String proxy = System.getenv("https_proxy");
        if (Strings.isEmpty(proxy)) {
            return null;
        }
        return new ProxySettings(URI.create(proxy), Boolean.parseBoolean(System.getenv("PROXY_FORCE_INSECURE")));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isForceInsecure() {
        return forceInsecure;
    }

    /**
     * The password is never appended.
     */
    public static void optionalAppendSettings(final ProxySettings settings, final StringBuilder sb) {
        if (settings != null) {
            sb.append("\n    * Proxy Host: ").append(settings.host)
                    .append("\n    * Proxy Port: ").append(settings.port)
                    .append("\n    * Proxy Username: ").append(settings.username)
                    .append("\n    * Proxy Force Insecure: ").append(settings.forceInsecure);
        }
    }
}
