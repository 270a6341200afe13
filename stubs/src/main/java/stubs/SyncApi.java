// Stand-in for the web-security service's log sync API, which can't be reached from here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the logs of a folder, named yyyy-MM-ddTHH.log after the UTC hour of their lines, as
 * zipped pages followed by the X-sync-token and X-sync-status lines.
 */
public final class SyncApi {
    private final HttpServer server;
    private final File logsDir;
    private final String username;
    private final String password;

    public SyncApi(final int port, final File logsDir, final String username, final String password)
            throws IOException {
        this.logsDir = logsDir;
        this.username = username;
        this.password = password;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        final SyncApi api = new SyncApi(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("sync API listening on http://127.0.0.1:" + api.port() + "/");
    }

    private void handle(final HttpExchange exchange) throws IOException {
        if (!username.equals(exchange.getRequestHeaders().getFirst("X-APIUsername"))
                || !password.equals(exchange.getRequestHeaders().getFirst("X-APIPassword"))) {
            send(exchange, 401, "bad credentials".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final Map<String, String> query = new HashMap<>();
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        for (final String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            final String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        final long start = Long.parseLong(query.getOrDefault("startDate", "0"));
        final long end = Long.parseLong(query.getOrDefault("endDate", "0"));
        final long maxBytes = Long.parseLong(query.getOrDefault("maxmb", "64")) * 1024 * 1024;
        final String token = query.getOrDefault("token", "none");

        final String[] names = logsDir.list((dir, name) -> name.endsWith(".log"));
        Arrays.sort(names);
        if (!"none".equals(token) && !Arrays.asList(names).contains(token)) {
            send(exchange, 410, ("unknown token " + token).getBytes(StandardCharsets.UTF_8));
            return;
        }
        final List<String> window = new ArrayList<>();
        for (final String name : names) {
            final long hour = Instant.parse(name.substring(0, 13) + ":00:00Z").toEpochMilli();
            if (hour >= start && (end == 0 || hour < end) && ("none".equals(token) || name.compareTo(token) > 0)) {
                window.add(name);
            }
        }

        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        String last = token;
        int sent = 0;
        if (!window.isEmpty()) {
            long size = 0;
            try (ZipOutputStream zip = new ZipOutputStream(body)) {
                for (final String name : window) {
                    final byte[] log = Files.readAllBytes(new File(logsDir, name).toPath());
                    size += log.length;
                    if (sent > 0 && size > maxBytes) {
                        break;
                    }
                    zip.putNextEntry(new ZipEntry(name + ".gz"));
                    final GZIPOutputStream gzip = new GZIPOutputStream(zip);
                    gzip.write(log);
                    gzip.finish();
                    zip.closeEntry();
                    last = name;
                    sent++;
                }
            }
        }
        final String status = sent < window.size() ? "more" : "done";
        body.write(("X-sync-token: " + last + "\r\nX-sync-status: " + status + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, body.toByteArray());
    }

    private static void send(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
