package com.lanretro.swss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resuming from the .token checkpoint and the API's refusals, against two logs of the last hours.
 */
class RecoveryTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @TempDir
    Path home;

    private Path logs;
    private long start;
    private String first;

    @BeforeEach
    void writeLogs() throws Exception {
        logs = Files.createDirectory(home.resolve("logs"));
        start = (System.currentTimeMillis() / HOUR - 3) * HOUR;
        first = TestSupport.log(logs, start + HOUR, 1, 2);
        TestSupport.log(logs, start + 2 * HOUR, 3);
    }

    @Test
    void resumesFromTokenFile() throws Exception {
        final String now = Instant.ofEpochMilli(start).toString();
        final String[][] cases = {
            // checkpoint, configured start, expected startDate, endDate, token, events
            {"{\"start\":" + start + ",\"token\":\"" + first + "\"}",
                Instant.ofEpochMilli(start).minus(Duration.ofDays(40)).toString(), "" + start, "0", first, "1"},
            {first, now, "" + start, "0", first, "1"},
            {"", now, "" + start, "0", "none", "3"},
        };
        for (final String[] c : cases) {
            Files.write(home.resolve(".token"), c[0].getBytes(StandardCharsets.UTF_8));
            try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
                final List<Message> events = TestSupport.poll(home, front, "start_date", c[1]);
                assertEquals(c[2], front.query(0, "startDate"), c[0]);
                assertEquals(c[3], front.query(0, "endDate"), c[0]);
                assertEquals(c[4], front.query(0, "token"), c[0]);
                assertEquals(Integer.parseInt(c[5]), events.size(), c[0]);
            }
        }
    }

    @Test
    void authorizationFailureExitsWithoutShowingThePassword() throws Exception {
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
            final WebSecurityServiceModule module = new WebSecurityServiceModule(
                    TestSupport.settings(home, front.url(), "password", "wrong-password"), m -> { });
            module.init();
            assertEquals(255, (int) assertTimeoutPreemptively(Duration.ofSeconds(30), module::run));
            final String text = log.toString("UTF-8");
            assertTrue(text.contains("Username: " + TestSupport.USER), text);
            assertTrue(text.contains("URL: " + front.url()), text);
            assertFalse(text.contains("wrong-password"), text);
        } finally {
            System.setErr(err);
        }
    }

    @Test
    void goneDropsTheToken() throws Exception {
        try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
            front.script.put(1, new Object[] {410, null, "gone"});
            final List<Message> events = TestSupport.poll(home, front, "start_date",
                    Instant.ofEpochMilli(start).toString(), "download_size", "0");
            // restarts at the hour after the last event seen
            assertEquals(first, front.query(1, "token"));
            assertEquals(String.valueOf(start + 2 * HOUR), front.query(2, "startDate"));
            assertEquals("none", front.query(2, "token"));
            assertEquals(3, events.size());
        }
        Files.write(home.resolve(".token"), "2000-01-01T00.log".getBytes(StandardCharsets.UTF_8));
        try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
            // no event seen: restarts at the current hour
            assertTrue(TestSupport.poll(home, front, "start_date", Instant.ofEpochMilli(start).toString()).isEmpty());
            assertEquals(String.valueOf(System.currentTimeMillis() / HOUR * HOUR), front.query(1, "startDate"));
            assertEquals("none", front.query(1, "token"));
        }
    }

    @Test
    void retryAfterDelaysTheNextRequest() throws Exception {
        try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
            front.script.put(0, new Object[] {503, "1", "busy"});
            assertEquals(3, TestSupport.poll(home, front, "start_date", Instant.ofEpochMilli(start).toString()).size());
            assertTrue(front.times.get(1) - front.times.get(0) >= 1000);
        }
    }

    @Test
    void stopWhileForwardingKeepsTheToken() throws Exception {
        try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
            final List<Message> events = new ArrayList<>();
            final WebSecurityServiceModule[] module = new WebSecurityServiceModule[1];
            // like the host's queue, the sink refuses a put once the stop has interrupted the thread
            module[0] = new WebSecurityServiceModule(TestSupport.settings(home, front.url(), "start_date",
                    Instant.ofEpochMilli(start).toString()), m -> {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        events.add(m);
                        module[0].shutdown();
                    });
            module[0].init();
            assertEquals(0, (int) assertTimeoutPreemptively(Duration.ofSeconds(30), module[0]::run));
            assertEquals(1, events.size());
            assertFalse(Files.exists(home.resolve(".token")));
        }
    }

    @Test
    void unreadableAnswerExitsAbnormallyWithoutSavingTheToken() throws Exception {
        for (final String body : new String[] {"no fields here",
            "not a zip\r\nX-sync-token: " + first + "\r\nX-sync-status: more\r\n"}) {
            try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
                front.script.put(0, new Object[] {200, null, body});
                final WebSecurityServiceModule module = new WebSecurityServiceModule(
                        TestSupport.settings(home, front.url()), m -> { });
                module.init();
                assertNotEquals(0, (int) assertTimeoutPreemptively(Duration.ofSeconds(30), module::run));
                assertFalse(Files.exists(home.resolve(".token")), body);
            }
        }
    }
}
