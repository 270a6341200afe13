package com.lanretro.swss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Maps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorTest {
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    @TempDir
    Path home;

    @Test
    void collectsSampleLogsSlidingTheWindow() throws Exception {
        try (TestSupport.Front front = new TestSupport.Front(Paths.get("stubs/logs"), false)) {
            final List<Message> events = TestSupport.poll(home, front, "start_date", "2026-08-01T00:00:00Z");

            assertEquals(Arrays.asList(Instant.parse("2026-08-03T10:04:12Z").toEpochMilli(),
                    Instant.parse("2026-08-03T10:17:40Z").toEpochMilli(),
                    Instant.parse("2026-09-14T15:30:01Z").toEpochMilli(),
                    Instant.parse("2026-10-28T08:00:59Z").toEpochMilli(),
                    Instant.parse("2026-10-28T08:45:00Z").toEpochMilli()), TestSupport.times(events));
            final Map<String, Object> first = events.get(0).body;
            assertEquals("alice", first.get("cs-username"));
            assertEquals("Mozilla/5.0 (X11; Linux)", first.get("cs(User-Agent)"));
            assertFalse(events.get(1).body.containsKey("cs-username"));

            // closed windows: 30 days, then 22 days each, until the window is open-ended
            final int last = front.requests.size() - 1;
            assertEquals(Instant.parse("2026-08-31T00:00:00Z").toEpochMilli(),
                    Long.parseLong(front.query(0, "endDate")));
            for (int i = 1; i <= last; i++) {
                final long start = Long.parseLong(front.query(i, "startDate"));
                final long end = Long.parseLong(front.query(i, "endDate"));
                assertEquals(front.query(i - 1, "endDate"), String.valueOf(start));
                assertEquals("none", front.query(i, "token"));
                assertEquals(i == last ? 0 : start + TimeUnit.DAYS.toMillis(22), end);
            }
            assertEquals(Long.parseLong(front.query(last, "startDate")), TestSupport.token(home).get("start"));
            assertEquals("none", TestSupport.token(home).get("token"));
        }
    }

    @Test
    void pagesThroughMoreUntilDone() throws Exception {
        final Path logs = Files.createDirectory(home.resolve("logs"));
        final long start = (System.currentTimeMillis() / HOUR - 3) * HOUR;
        final String first = TestSupport.log(logs, start + HOUR, 1, 2);
        final String second = TestSupport.log(logs, start + 2 * HOUR, 3);
        try (TestSupport.Front front = new TestSupport.Front(logs, false)) {
            final List<Message> events = TestSupport.poll(home, front, "start_date",
                    Instant.ofEpochMilli(start).toString(), "download_size", "0");

            assertEquals(Arrays.asList(start + HOUR + 60000, start + HOUR + 120000, start + 2 * HOUR + 180000),
                    TestSupport.times(events));
            assertEquals(2, front.requests.size());
            assertEquals("0", front.query(0, "endDate"));
            assertEquals(first, front.query(1, "token"));
            assertEquals(start, TestSupport.token(home).get("start"));
            assertEquals(second, TestSupport.token(home).get("token"));
        }
    }

    @Test
    void answersStatusRequests() throws Exception {
        final BlockingQueue<Message> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
        final Thread thread = new Thread(new StatusModule(new Settings(), requests::take, replies::put));
        thread.start();
        try {
            final Map<String, Object> request = Maps.<String, Object>b().p("text", "status?");
            requests.put(new Message(Message.STATUS_REQUEST, request));
            final Message reply = replies.poll(10, TimeUnit.SECONDS);
            assertEquals(Message.STATUS, reply.type);
            assertEquals(request, reply.body.get("request"));
            assertEquals(true, reply.body.get("running"));
        } finally {
            thread.interrupt();
        }
    }

    @Test
    void refusesBadSettings() {
        final Settings noUser = TestSupport.settings(home, "http://127.0.0.1:1/");
        noUser.remove("username");
        final Settings noHome = TestSupport.settings(home, "http://127.0.0.1:1/");
        noHome.remove("home");
        for (final Settings settings : Arrays.asList(noUser, noHome,
                TestSupport.settings(home, "http://127.0.0.1:1/", "start_date", "2026-08-01T00:00:00"))) {
            assertThrows(BadValueException.class, () -> new WebSecurityServiceModule(settings, m -> { }));
        }
    }
}
