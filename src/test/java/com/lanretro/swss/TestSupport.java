package com.lanretro.swss;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.SyncApi;

/**
 * Runs the module against stubs.SyncApi on a free port, behind a Front that records each request
 * and can answer it itself or act as a proxy.
 */
final class TestSupport {
    static final String USER = "collector";
    static final String PASSWORD = "s3cret";

    private TestSupport() {
    }

    static Settings settings(final Path home, final String url, final String... pairs) {
        final Settings settings = new Settings();
        settings.put("home", home.toString());
        settings.put("url", url);
        settings.put("username", USER);
        settings.put("password", PASSWORD);
        settings.put("use_proxy", "false");
        settings.put("read_interval", "10");
        for (int i = 0; i < pairs.length; i += 2) {
            settings.put(pairs[i], pairs[i + 1]);
        }
        return settings;
    }

    /**
     * Writes a log of the given hour (epoch ms) with one data line a minute offset, named as the
     * stand-in expects.
     */
    static String log(final Path dir, final long hour, final int... minutes) throws IOException {
        final String name = Instant.ofEpochMilli(hour).toString().substring(0, 13) + ".log";
        final StringBuilder sb = new StringBuilder("#Fields: date time c-ip\n");
        for (final int minute : minutes) {
            final String at = Instant.ofEpochMilli(hour + minute * 60000L).toString();
            sb.append(at, 0, 10).append(' ').append(at, 11, 19).append(" 10.0.0.").append(minute).append('\n');
        }
        Files.write(dir.resolve(name), sb.toString().getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /**
     * Creates the module as the host does and runs one polling cycle; returns the events.
     */
    static List<Message> poll(final Path home, final Front front, final String... pairs) throws Exception {
        final List<Message> events = new ArrayList<>();
        final WebSecurityServiceModule module = new WebSecurityServiceModule(settings(home, front.url(), pairs),
                events::add);
        module.init();
        module.pollDataFeed("test");
        return events;
    }

    static List<Object> times(final List<Message> messages) {
        final List<Object> times = new ArrayList<>();
        messages.forEach(m -> times.add(m.body.get("time")));
        return times;
    }

    static Map<String, Object> token(final Path home) throws Exception {
        @SuppressWarnings("unchecked")
        final Map<String, Object> checkpoint = (Map<String, Object>) JsonParser.to(
                new String(Files.readAllBytes(home.resolve(".token")), StandardCharsets.UTF_8));
        return checkpoint;
    }

    /**
     * Forwards to the sync API stand-in unless an answer is scripted; as a proxy it first asks
     * for credentials with 407.
     */
    static final class Front implements AutoCloseable {
        final SyncApi api;
        final HttpServer server;
        final boolean proxy;
        final List<URI> requests = new CopyOnWriteArrayList<>();
        final List<Long> times = new CopyOnWriteArrayList<>();
        final List<String> proxyAuthorizations = new CopyOnWriteArrayList<>();
        /**
         * Scripted answers by request number: status, Retry-After (or null), body.
         */
        final Map<Integer, Object[]> script = new ConcurrentHashMap<>();

        Front(final Path logs, final boolean proxy) throws IOException {
            this.api = new SyncApi(0, logs.toFile(), USER, PASSWORD);
            this.proxy = proxy;
            this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + (proxy ? api.port() : server.getAddress().getPort()) + "/logs/sync";
        }

        String query(final int request, final String name) {
            for (final String pair : requests.get(request).getQuery().split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
            return null;
        }

        private void handle(final HttpExchange exchange) throws IOException {
            final String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            if (proxy && authorization == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                send(exchange, 407, new byte[0]);
                return;
            }
            requests.add(exchange.getRequestURI());
            times.add(System.currentTimeMillis());
            proxyAuthorizations.add(String.valueOf(authorization));
            final Object[] answer = script.get(requests.size() - 1);
            if (answer != null) {
                if (answer[1] != null) {
                    exchange.getResponseHeaders().add("Retry-After", (String) answer[1]);
                }
                send(exchange, (Integer) answer[0], ((String) answer[2]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            final URI uri = exchange.getRequestURI();
            final HttpURLConnection connection = (HttpURLConnection) new URL(uri.isAbsolute() ? uri.toString()
                    : "http://127.0.0.1:" + api.port() + uri).openConnection();
            for (final String header : new String[] {"X-APIUsername", "X-APIPassword"}) {
                connection.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
            }
            final int status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
                send(exchange, status, body.toByteArray());
            }
        }

        private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }

        @Override
        public void close() {
            server.stop(0);
            api.stop();
        }
    }
}
