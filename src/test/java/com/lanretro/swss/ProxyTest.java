package com.lanretro.swss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs stubs.Host in a child JVM whose environment names the test's proxy.
 */
class ProxyTest {
    @TempDir
    Path home;

    private List<String> host(final TestSupport.Front front, final String useProxy) throws Exception {
        final Path settings = home.resolve("collector.properties");
        Files.write(settings, String.join("\n", "home=" + home, "url=" + front.url(), "username=" + TestSupport.USER,
                "password=" + TestSupport.PASSWORD, useProxy, "start_date=2026-08-01T00:00:00Z", "read_interval=10")
                .getBytes(StandardCharsets.UTF_8));
        final Path out = home.resolve("out.txt");
        Files.deleteIfExists(home.resolve(".token"));
        final ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java")
                .toString(), "-cp", System.getProperty("java.class.path"), "stubs.Host", settings.toString())
                .redirectOutput(out.toFile()).redirectError(new File(home.toFile(), "err.txt"));
        builder.environment().put("https_proxy",
                "http://proxy-user:proxy-pass@127.0.0.1:" + front.server.getAddress().getPort());
        final Process process = builder.start();
        try {
            for (int i = 0; i < 300 && Files.readAllLines(out).size() < 5 && process.isAlive(); i++) {
                Thread.sleep(100);
            }
            return Files.readAllLines(out);
        } finally {
            process.destroy();
        }
    }

    @Test
    void collectsThroughTheProxyFromTheEnvironment() throws Exception {
        try (TestSupport.Front proxy = new TestSupport.Front(Paths.get("stubs/logs"), true)) {
            assertEquals(5, host(proxy, "").size());
            assertTrue(proxy.requests.get(0).toString().startsWith(proxy.url()));
            assertEquals("Basic " + Base64.getEncoder().encodeToString(
                    "proxy-user:proxy-pass".getBytes(StandardCharsets.UTF_8)), proxy.proxyAuthorizations.get(0));
        }
        try (TestSupport.Front proxy = new TestSupport.Front(Paths.get("stubs/logs"), true)) {
            assertEquals(5, host(proxy, "use_proxy=false").size());
            assertTrue(proxy.requests.isEmpty());
        }
    }
}
