// Stand-in for the host platform that loads the collector: does the host's part and no more.
package stubs;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;
import com.lanretro.swss.StatusModule;
import com.lanretro.swss.WebSecurityServiceModule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Usage: Host SETTINGS_FILE. Prints each message put on the sink as one JSON line, takes each
 * line of stdin as a status request, and exits with the collector's exit code.
 */
public final class Host {
    private Host() {
    }

    public static void main(final String[] args) throws Exception {
        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            properties.load(in);
        }
        final Settings settings = new Settings();
        properties.stringPropertyNames().forEach(key -> settings.put(key, properties.getProperty(key)));

        final Sink<Message> sink = message -> {
            try {
                final String line = Json.format(message);
                synchronized (System.out) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        };
        final WebSecurityServiceModule collector = new WebSecurityServiceModule(settings, sink);
        final BlockingQueue<Message> requests = new LinkedBlockingQueue<>();
        daemon(new StatusModule(settings, requests::take, sink));
        daemon(() -> {
            try (BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = stdin.readLine()) != null) {
                    requests.put(new Message(Message.STATUS_REQUEST, Maps.<String, Object>b().p("text", line)));
                }
            } catch (IOException | InterruptedException e) {
                // stdin closed or the host is stopping
            }
        });

        collector.init();
        Runtime.getRuntime().addShutdownHook(new Thread(collector::shutdown));
        System.exit(collector.run());
    }

    private static void daemon(final Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
