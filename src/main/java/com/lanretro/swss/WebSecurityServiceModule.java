/*
 * Polls an HTTP log-sync endpoint and forwards the downloaded log entries as events to the sink.
 * Each request is saved to a temporary zip file. Its trailing X-sync fields are read, then the zip
 * is unpacked with the external unzip and gunzip commands, and every extracted log goes through
 * the ELFF parser, whose callback converts entries and puts them on the sink. The time window
 * (startTime/endTime) and the sync token are shared state: updateTime and resetToken move them,
 * and saveToken persists them as a JSON checkpoint that init reads back before polling starts.
 * pollDataFeed keeps calling doSingleRequest while it returns a positive delay; zero ends the
 * cycle and a negative value means an exit was requested.
 */
package com.lanretro.swss;

import com.lanretro.collector.common.PollingCollectorModule;
import com.lanretro.elff.parser.Entry;
import com.lanretro.elff.parser.ExtendedLogFileFormatParser;
import com.lanretro.elff.parser.InputStreamParser;
import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.ProxySupport;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;
import com.lanretro.lib.util.UserAgent;
import com.lanretro.proxysg.EntryToEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MalformedChunkCodingException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SWSS Data Collector
 * 
 * Polls the sync API of the Symantec Web Security Service, unpacks the downloaded ELFF logs, converts their entries
 * into events and sends them to ICDx.
 *
 * Without a configured start date, syncing starts at the current hour.
 *
 * As the Service is using hourly logs, the start date sent to API is in hours (allows for possible multiple
 * entries at the same timestamp).
 *
 * The module stores the sync token and the current start time in a ".token" file in the ICDx home directory.
 *
 */
public class WebSecurityServiceModule extends PollingCollectorModule {
    private static final Logger logger = LoggerFactory.getLogger(WebSecurityServiceModule.class);

    /**
     * Key of the sync token in the JSON checkpoint written by saveToken and read by initToken.
     */
    static final String TOKEN = "token";
    static final String TOKEN_FILENAME = ".token";

    /**
     * Prefix bytes searched for in the tail of each download to find the sync fields that follow
     * or replace the zip data.
     */
    private static final byte[] X_SYNC_PREFIX = "X-sync-".getBytes(StandardCharsets.UTF_8);
    /**
     * Token value sent when no sync position is held; saveToken writes it whenever the time window
     * is switched.
     */
    private static final String NO_TOKEN = "none";
    /**
     * One hour in milliseconds (3,600,000), which fits in an int; used as the rounding unit for
     * window boundaries.
     */
    private static final int ONE_HOUR = (int) TimeUnit.HOURS.toMillis(1L);
    /**
     * Twenty-two days in milliseconds: the step by which updateTime advances a closed window, and
     * the lag beyond which an open window jumps to the current hour.
     */
    private static final long MAX_DAYS = TimeUnit.DAYS.toMillis(22l);

    /**
     * Hour-aligned epoch milliseconds sent as startDate; moved only by initStartTime, initToken,
     * updateTime and resetToken.
     */
    private long startTime;
    /**
     * Epoch milliseconds sent as endDate; 0 means the window is open towards the present.
     */
    private long endTime;
    /**
     * Time of the last event handed to the sink, 0 until one is seen; resetToken uses it to
     * restart just after the data already forwarded.
     */
    private long lastEventTime;

    private final Path tokenFile;

    // Connection Config
    private final URI uri;

    /**
     * Token sent with the next request; saveToken changes it only after the checkpoint write
     * succeeds.
     */
    private String syncToken = NO_TOKEN;

    private final String username;
    private final String password;

    private final boolean useProxy;
    private final ProxySettings proxySettings;

    private final Executor executor;
    /**
     * Kept in a field so shutdown can abort a download that is still in progress.
     */
    private Request request;

    // Parser for Extended Log File Format (ELFF) logs
    private final ExtendedLogFileFormatParser elffParser;
    private final EntryToEvent entryToEvent;

    /**
     * Sent as the maxmb request parameter.
     */
    private final Integer downloadSize;

    /**
     * Field order matters: startTime must be set before initEndTime derives endTime from it, and
     * both may later be replaced by the checkpoint in init.
     */
    public WebSecurityServiceModule(Settings collectorSettings, Sink<Message> sendTo) {
        super("8C4B000F-8BF6-4CC8-8A14-C70FCAE0A519" /*guid*/, collectorSettings, sendTo);

        // A home directory is required because the checkpoint file lives there; without one,
        // construction fails.
        final Path homeDirectory = collectorSettings.home()
                .orElseThrow(() -> new BadValueException("No home directory"));
        this.tokenFile = homeDirectory.resolve(TOKEN_FILENAME).toAbsolutePath();

        final FlexMap config = FlexMap.over(collectorSettings);
        // An empty start_date yields the current hour; otherwise the configured instant is
        // truncated to its hour.
        this.startTime = initStartTime(config.getString("start_date"));
        this.endTime = initEndTime(startTime);
        this.uri = URI
                .create(config.getString("url", "https://portal.threatpulse.com/reportpod/logs/sync"));
        this.username = config.getRequiredString("username");
        this.password = config.getRequiredString("password");

        // Proxy use defaults to true, and the settings come from the environment rather than from
        // the module configuration.
        useProxy = config.getBoolean("use_proxy", Boolean.TRUE);
        if (useProxy) {
            // Read the proxy settings from environment variables
            this.proxySettings = ProxySettings.createFromEnvironment();
        } else {
            this.proxySettings = null;
        }
        // The insecure executor is chosen only when proxy settings exist and request it; otherwise
        // a default fluent executor is used.
        if (proxySettings != null && proxySettings.isForceInsecure()) {
            this.executor = FluentExecutors.newInsecureExecutor();
        } else {
            this.executor = Executor.newInstance();
        }
        ProxySupport.optionalConfigureAuth(proxySettings, executor);

        // The parser calls handleEntry once for each parsed entry, so events reach the sink while
        // processLogs is still reading files.
        this.elffParser = new ExtendedLogFileFormatParser(this::handleEntry);

        this.entryToEvent = new EntryToEvent(collectorSettings);

        // Maximum download size in MB, defaults to 64
        this.downloadSize = config.getInteger("download_size", 64);
    }

    @Override
    public void init() throws Exception {
        super.init();
        if (Files.exists(tokenFile)) {
            if (logger.isInfoEnabled()) {
                logger.info("{} - init - using token file: {}", name, tokenFile);
            }
            initToken();
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("{} - init - token file does not exist: {}", name, tokenFile);
            }
        }
    }

    /**
     * Accepts two file formats: a JSON object holding the token and the start time, or plain text
     * taken as the token alone, which keeps the configured start. Any read or parse failure is
     * logged, and the state reached so far is kept.
     */
    private void initToken() {
        try {
            final byte[] bytes = Files.readAllBytes(tokenFile);
            final String data = new String(bytes, StandardCharsets.UTF_8);
            if (Strings.isEmpty(data)) {
                if (logger.isInfoEnabled()) {
                    logger.info("{} - init - found an empty token", name);
                }
            } else {
                if (data.startsWith("{")) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> checkpoint = (Map<String, Object>) JsonParser.to(data);
                    this.syncToken = (String) checkpoint.get(TOKEN);
                    // The stored start replaces the configured one, and the end is recomputed from
                    // it the same way the constructor does.
                    this.startTime = (Long) checkpoint.get("start");
                    this.endTime = initEndTime(startTime);
                } else {
                    this.syncToken = data;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - init - using token: {}, start time: {}", name, syncToken, startTime);
                }
            }
        } catch (Exception e) {
            if (logger.isInfoEnabled()) {
                logger.info("{} - init - failed to read token file: {}", name, tokenFile, e);
            }
        }
    }

    @Override
    public void shutdown() {
        try {
            if (request != null) {
                request.abort();
            }
        } catch (Exception e) {
            logger.warn("Unable to abort HTTP request");
        }
        super.shutdown();
    }

    /**
     * Example: if the first request returns 5000, the thread sleeps 5 s and sends request 2, and
     * so on; a return of 0 or -1 ends the loop until the next polling cycle. An interrupt during
     * sleep or processing propagates out.
     */
    protected void pollDataFeed(final String context) throws InterruptedException {
        // The initial page of data from the time period
        int requestNumber = 1;
        long readInterval = doSingleRequest(context + " request " + requestNumber);

        // as long as we have a positive value for readInterval, we must do another request as soon as possible;
        // a value of 0 means we will stop processing until it's time for the next polling cycle
        while (readInterval > 0) {
            requestNumber++;
            Thread.sleep(readInterval);
            readInterval = doSingleRequest(context + " request " + requestNumber);
        }
    }

    /**
     * Sends one sync request for the current window and token, and returns how long to wait before
     * the next request. A positive value asks for another request soon, 0 ends the cycle, and -1
     * means an exit was requested.
     */
    private long doSingleRequest(final String context) throws InterruptedException {
        try {
            // Setup the GET request and headers
            final URI fullURI = new URIBuilder(uri)
                    .addParameter("startDate", String.valueOf(startTime))
                    .addParameter("endDate", String.valueOf(endTime))
                    .addParameter("token", syncToken)
                    .addParameter("maxmb", downloadSize.toString())
                    .build();
            if (logger.isInfoEnabled()) {
                logger.info("{} - download initiated: {}", context, fullURI);
            }
            // Credentials go in the X-APIUsername and X-APIPassword headers; the connect timeout
            // is 60 s and reads have no timeout.
            request = Request.Get(fullURI)
                    .userAgent(UserAgent.get())
                    .connectTimeout(60000)
                    .socketTimeout(0)
                    .addHeader("X-APIUsername", username)
                    .addHeader("X-APIPassword", password)
                    .addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType())
                    .addHeader("Accept-Charset", ContentType.APPLICATION_JSON.getCharset().toString());

            // The request is routed through the proxy only when proxySettings is non-null, which
            // is decided once in the constructor.
            ProxySupport.optionalViaProxy(context, proxySettings, request);

            // Do the HTTP call
            final Response response = executor.execute(request);

            // A null directory means createTempDir has already started an exit, so the method
            // falls through and returns 0.
            final Path tempDirectory = createTempDir(context);
            if (tempDirectory != null) {
                try {
                    final Path zipFile = tempDirectory.resolve("payload.zip");
                    if (logger.isDebugEnabled()) {
                        logger.debug("{} - downloading data to file: {}", context, zipFile);
                    }

                    // this should be the only place in the code altering the return value of this method
                    return handleHttpResponse(context, response, zipFile);

                } finally {
                    // The temp directory, with the zip and any extracted logs, is removed on every
                    // path out of the try, including exceptions.
                    recursiveDeleteDirectory(context + " - delete temp directory", tempDirectory);
                }
            }
        } catch (URISyntaxException e) {
            // The URI format is wrong
            initiateExit(255, failMessage("failed to build the API URI. Caused by %s"), e);

        } catch (IOException e) {
            // A failed HTTP call changes no state: the same window and token are retried in the
            // next polling cycle.
            logger.warn("HTTP call failed", e);
        }

        // this is the value returned when this method may or may not leave plugin in bad state
        return 0l;
    }

    /**
     * Maps the response to the delay contract of doSingleRequest. Successful downloads advance the
     * token or window; HTTP errors are sorted by status code; I/O failures lead to a retry or an
     * exit. A malformed sync tail raises IllegalArgumentException, which no method in this class
     * catches.
     */
    private long handleHttpResponse(final String context, final Response response,
            final Path zipFile) throws InterruptedException {
        try {
            // download the file
            response.saveContent(zipFile.toFile());

            // The file size is needed before reading so readSyncFields can seek to the last 4096
            // bytes.
            final long size = Files.size(zipFile);
            final SyncStatus syncStatus = readSyncFields(zipFile, size);
            if (logger.isInfoEnabled()) {
                logger.info("{} - download completed: {} byte(s), status: {}", context, size, syncStatus);
            }

            // A status-only response skips unpacking. If unpacking fails, -1 is returned before
            // the token is saved, so a restart downloads the same logs again.
            if (syncStatus.hasData && !processPayload(context, zipFile)) {
                // an exit was requested; neither the token nor the window moves past the lost logs
                return -1l;
            }

            if (logger.isInfoEnabled()) {
                logger.info("{} - download processed", context);
            }

            // While the server reports "more", the window stays fixed and only the token moves,
            // which resumes the same interval after a restart.
            if (syncStatus.hasMore) {
                // only save the token while in the middle of feeding the interval, not when completed
                saveToken(syncStatus.token);

                // tell the caller to pull again as soon as it's feasible
                return readIntervalMilliseconds;
            }
            // because there is no more data to feed, attempt to advance the time window; if successful,
            // ask the caller to pull again as soon as possible, or ask the caller to not pull again until next
            // polling cycle
            return updateTime(syncStatus.token) ? readIntervalMilliseconds : 0l;
        } catch (HttpResponseException e) {
            // Errors raised while saving the content carry the status code; the response is then
            // read again below for its body and headers.
            final int statusCode = e.getStatusCode();

            HttpResponse r;
            String msg = null;
            try {
                r = response.returnResponse();
                if (r.getEntity() != null) {
                    msg = EntityUtils.toString(r.getEntity());
                }
            } catch (IOException ioex) {
                logger.warn("Unable to parse HTTP error response: {}", statusCode, ioex);
                // assuming we processed fine, but don't attempt to advance the token, and don't pull again
                // until next polling cycle
                return 0l;
            }

            // 401, 403 and 407 stop the module; 400 and 410 drop the sync state via resetToken and
            // retry at once; any other code retries after Retry-After or the read interval.
            switch (statusCode) {
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_FORBIDDEN:
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                initiateExit(255, failMessage("authorization failure - " + statusCode));
                return -1l;
            case HttpStatus.SC_GONE:
            case HttpStatus.SC_BAD_REQUEST:
                logger.warn("Download failed, status code: {}, response: {}", statusCode, msg);
                resetToken();
                // don't conclude advancing the startTime and endTime as we don't know the sync state, but do
                // retry pulling as soon as possible
                return readIntervalMilliseconds;
            default:
                // Retry-After is taken as whole seconds, for example "120" becomes 120000 ms. A
                // non-numeric value, such as an HTTP date, is logged and the read interval is used
                // instead.
                long retryAfter = readIntervalMilliseconds;
                final Header retryAfterHeader = r.getFirstHeader("Retry-After");
                if (retryAfterHeader != null) {
                    String headerValue = retryAfterHeader.getValue();
                    if (!Strings.isEmpty(headerValue)) {
                        try {
                            // Multiplying by 1000L makes the product a long, so large second
                            // counts cannot overflow int.
                            retryAfter = Integer.parseInt(headerValue) * 1000L;
                        } catch (NumberFormatException ex) {
                            logger.warn("Failed to parse Retry-After header: {}", headerValue, ex);
                        }
                    }
                }
                logger.warn("Download failed, status code: {}, response: {}. Will retry in {} seconds", statusCode, msg,
                        retryAfter / 1000);

                // don't conclude advancing the startTime and endTime successfully, but we can advise the
                // caller to pull again after the delay the API asked for, or after the read interval
                return retryAfter;
            }
        } catch (MalformedChunkCodingException e) {
            // HTTP protocol error
            logger.warn("HTTP network error: {}", e.toString());

            // the caller should pull again after the read interval
            return readIntervalMilliseconds;
        } catch (ClosedByInterruptException e) { // caused by plugin stopping, just handle it and terminate
            if (logger.isInfoEnabled()) {
                logger.info("{} - interrupted while handling HTTP response (shutting down)", context);
            }
            // do not wait any longer for try again, let's exit and propagate interruption signal
            throw new InterruptedException();
        } catch (IOException e) {
            // Any other I/O failure while saving or reading the payload is treated as fatal.
            initiateAbnormalExit("unable to save HTTP payload, caused by %s", e);
            return -1l;
        }
    }

    /**
     * Deletes each file in visitFile and each directory in postVisitDirectory, after its contents
     * are gone, because only an empty directory can be deleted. A failure is logged and leaves the
     * rest in place.
     */
    private static void recursiveDeleteDirectory(final String context, final Path dir) {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("{} - recursively deleting directory: {}", context, dir);
            }
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logger.warn("{} - failed to recursively delete directory: {}", context, dir, e);
        }
    }

    /**
     * Records the event time before queuing, so resetToken knows how far forwarding got. If an
     * interrupt arrives, the flag is restored and processPayload then sees it through
     * Thread.interrupted and aborts before the token is saved.
     */
    private void handleEntry(final Entry entry) {
        final Map<String, Object> event = entryToEvent.convert(entry);
        try {
            this.lastEventTime = (Long) event.get("time");
            putEvent(event);
        } catch (InterruptedException e) {
            // we are shutting down, restore the thread's interruption flag
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True only when the buffer begins with "X-sync-", meaning the response holds only sync fields
     * and no zip data; a buffer shorter than the prefix is never status-only.
     */
    private static boolean isStatusOnly(final byte[] array) {
        if (array.length >= X_SYNC_PREFIX.length) {
            for (int i = 0; i < X_SYNC_PREFIX.length; i++) {
                if (array[i] != X_SYNC_PREFIX[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    // searches backwards from fromIndex for the start of the X-sync- prefix
    private static int lastIndexOf(final byte[] src, final int fromIndex) {
        // Backward search modelled on String.lastIndexOf, returning the index of the prefix's
        // first byte or -1. Example: with a 20-byte buffer and the 7-byte prefix, rightIndex is
        // 13, so with fromIndex 20 the candidate start is 13 and the scan for the prefix's last
        // byte begins at index 19.
        final int srcCount = src.length;
        final int tgtCount = X_SYNC_PREFIX.length;
        int rightIndex = srcCount - tgtCount;
        int i = rightIndex > fromIndex ? fromIndex : rightIndex;
        if (i < 0) {
            return -1;
        }
        if (tgtCount == 0) {
            return i;
        }

        // From here i points at the position of the prefix's last byte, so i must stay at or above
        // min for a whole match to fit.
        int min = tgtCount - 1;
        i += min;

        byte first = X_SYNC_PREFIX[tgtCount - 1];
        loop:
        for (;;) {
            // Look for the last byte of the prefix.
            while (i >= min && src[i] != first) {
                i--;
            }
            if (i < min) {
                return -1;
            }
            // Compares the remaining six bytes from right to left; on the first mismatch, i moves
            // one byte left and the search for the last byte resumes.
            int j = i - 1;
            int start = j - (tgtCount - 1);
            int k = tgtCount - 2;
            while (j > start) {
                if (src[j--] != X_SYNC_PREFIX[k--]) {
                    i--;
                    continue loop;
                }
            }
            // j stopped just past the match, so start + 1 is the index of the prefix's first byte.
            return start + 1;
        }
    }

    /**
     * Decodes bytes from start to the end as UTF-8 and splits on CRLF. Only lines that split on ":
     * " into exactly two parts are kept; for example "X-sync-status: more" maps X-sync-status to
     * "more". A later duplicate name overwrites an earlier one.
     */
    private static Map<String, String> parseSyncFields(final byte[] bytes, final int start) {
        // only interested in sync fields
        final Map<String, String> fields = new HashMap<>(2);

        final String s = new String(bytes, start, bytes.length - start, StandardCharsets.UTF_8);
        for (final String line : s.split("\r\n")) {
            final String[] split = line.split(": ");
            if (split.length == 2) {
                fields.put(split[0], split[1]) ;
            }
        }
        return fields;
    }

    /**
     * Builds the text passed to initiateExit with the current window, user name, URL, intervals
     * and proxy use; the password itself is left out.
     */
    private String failMessage(final String baseMessage) {
        Objects.requireNonNull(baseMessage, "baseMessage");
        final StringBuilder sb = new StringBuilder();
        sb.append(baseMessage)
                .append("\nUsing parameters:")
                .append("\n    * Current Start Date/Time: ")
                .append(startTime)
                .append(" ")
                .append(TimeUtils.timeToString(startTime))
                .append("\n    * Username: ")
                .append(username)
                .append("\n    * Password (not shown)")
                .append("\n    * URL: ")
                .append(uri)
                .append("\n    * Read Interval (ms): ")
                .append(readIntervalMilliseconds)
                .append("\n    * Idle Interval (ms): ")
                .append(idleIntervalMilliseconds)
                .append("\n    * Use Proxy: ")
                .append(useProxy);
        ProxySettings.optionalAppendSettings(proxySettings, sb);
        return sb.toString();
    }

    /**
     * Reads the process output line by line until end of stream, with a newline before each line.
     * Draining it before waitFor keeps the child from blocking on a full pipe. Callers merge
     * stderr into it.
     */
    private static String outputToString(final Process process) throws IOException {
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line = null;
            final StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append('\n').append(line);
            }
            return sb.toString();
        }
    }

    /**
     * Returns null after starting an exit with status 255, so callers must check for null.
     */
    private Path createTempDir(final String context) {
        try {
            final Path tempDirectory = Files.createTempDirectory("icdx_swss_");
            if (logger.isTraceEnabled()) {
                logger.trace("{} - created temp directory: {}", context, tempDirectory);
            }
            return tempDirectory;
        } catch (IOException e) {
            initiateExit(255, "unable to create temp directory. Caused by %s", e);
            return null;
        }
    }

    /**
     * Parsed X-sync fields of one response. Construction rejects a missing token or status, and
     * any status other than "more" or "done".
     */
    private static final class SyncStatus {
        final String status;
        final String token;
        final boolean hasMore;
        final boolean hasData;

        SyncStatus(final String token, final String status, final boolean hasData) {
            if (Strings.isEmpty(token)) {
                throw new IllegalArgumentException("missing X-sync-token field");
            }
            if (Strings.isEmpty(status)) {
                throw new IllegalArgumentException("missing X-sync-status field");
            }
            this.token = token;
            this.status = status;
            this.hasData = hasData;

            // "more" means further pages remain for the same window, and "done" means the window
            // is exhausted; "abort" is rejected like any unknown value.
            switch (status) {
            case "more":
                hasMore = true;
                break;
            case "done":
                hasMore = false;
                break;
            case "abort":
            default:
                throw new IllegalArgumentException("unexpected X-sync-status: " + status);
            }
        }

        @Override
        public String toString() {
            return  new StringBuilder()
                    .append("SyncStatus {")
                    .append("status='").append(status).append('\'')
                    .append(", token='").append(token).append('\'')
                    .append(", hasMore=").append(hasMore)
                    .append(", hasData=").append(hasData)
                    .append('}')
                    .toString();
        }
    }

    /**
     * Reads at most the last 4096 bytes, where the sync fields sit. For example, for a 10000-byte
     * file it skips 5904 bytes and reads 4096. A single read that returns fewer bytes than
     * expected is rejected.
     */
    private static SyncStatus readSyncFields(final Path zipFile, final long size) {
        try (final InputStream is = new BufferedInputStream(Files.newInputStream(zipFile))) {
            // the whole content is not fully buffered, just read the end
            final int bufferSize;
            if (size > 4096l) {
                long skipped = is.skip(size - 4096l);
                bufferSize = (int) (size - skipped);
            } else {
                bufferSize = (int) size;
            }
            final byte[] buffer = new byte[bufferSize];

            final int bytesRead = is.read(buffer);
            if (bytesRead < bufferSize) {
                throw new IllegalArgumentException(String.format("Unexpectedly read %,d instead of %,d from file: %s",
                        bytesRead, bufferSize, zipFile));
            }
            // A payload that starts with the prefix is parsed from its first byte and reported as
            // having no data.
            if (isStatusOnly(buffer)) {
                final Map<String, String> syncFields = parseSyncFields(buffer, 0);
                return new SyncStatus(syncFields.get("X-sync-token"), syncFields.get("X-sync-status"), false);
            } else {
                // Otherwise the fields trail the zip data. Parsing starts at the second-to-last
                // "X-sync-" occurrence, so only the final two header lines are read, and both must
                // be found.
                int last = lastIndexOf(buffer, buffer.length);
                if (last == -1) {
                    throw new IllegalArgumentException("failed to parse X-sync fields (1)");
                }
                // Searching from last - 1 excludes the match just found, so the occurrence before
                // it is returned.
                int secondLast = lastIndexOf(buffer, last - 1);
                if (secondLast == -1) {
                    throw new IllegalArgumentException("failed to parse X-sync fields (2)");
                }

                final Map<String, String> syncFields = parseSyncFields(buffer, secondLast);
                return new SyncStatus(syncFields.get("X-sync-token"), syncFields.get("X-sync-status"), true);
            }

        } catch (IOException e) {
            throw new IllegalArgumentException("Exception while parsing HTTP response", e);
        }
    }

    /**
     * Unpacks and forwards one download inside the temp directory that doSingleRequest created and
     * later deletes. Returns false after starting an abnormal exit on I/O failure, and throws
     * InterruptedException if forwarding was interrupted.
     */
    private boolean processPayload(final String context, final Path zipFile) throws InterruptedException {
        final Path tempDirectory = zipFile.getParent();
        final Path zipOutputDirectory = tempDirectory.resolve("payload");
        try {
            Files.createDirectory(zipOutputDirectory);

            // unzip the file
            unzipPayload(context, zipOutputDirectory, zipFile);

            // gunzip the logs
            gunzipLogs(context, zipOutputDirectory);

            // transform the logs into events and send them to ICDx
            processLogs(context, zipOutputDirectory);
            // a stop while forwarding leaves the token, so the logs are downloaded again
            if (Thread.interrupted()) {
                // Thread.interrupted clears the flag as it reads it, so the interrupt is carried
                // on as an exception instead.
                throw new InterruptedException();
            }
            return true;

        } catch (IOException ex) {
            initiateAbnormalExit("unable to process the downloaded data, caused by %s", ex);
            return false;
        }
    }

    /**
     * Runs the external unzip command. Exit 0 deletes the zip, the "zipfile is empty" output is
     * accepted as no data, and anything else raises an IOException that includes the command
     * output.
     */
    private static void unzipPayload(final String context, final Path outDir, final Path zipFile)
            throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("{} - unzipping to directory: {}", context, outDir);
        }
        final Process unzipProcess = new ProcessBuilder()
                .command("unzip", zipFile.toString(), "-d", outDir.toString())
                .redirectErrorStream(true)
                .start();
        final String unzipOutput = outputToString(unzipProcess);
        final int unzipExit = unzipProcess.waitFor();
        if (unzipExit == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("{} - deleting zip file size {} : {}", context, zipFile, Files.size(zipFile));
            }
            // Frees the downloaded copy once its contents are extracted into outDir.
            Files.delete(zipFile);
        } else if (unzipOutput.contains("zipfile is empty")) {
            // no new data, the zip file is empty
            if (logger.isInfoEnabled()) {
                logger.info("{} - no more data", context);
            }
        } else {
            throw new IOException(String.format("unzip failed with exit value %d - output: %s",
                    unzipExit, unzipOutput));
        }
    }

    /**
     * Runs gunzip on each .gz file, which replaces it in place with the uncompressed file, and
     * leaves other files alone. A non-zero exit or an interrupt becomes an IOException, which ends
     * the walk; on interrupt the flag is restored first.
     */
    private static void gunzipLogs(final String context, final Path zipOutputDirectory) throws IOException {
        Files.walkFileTree(zipOutputDirectory, new SimpleFileVisitor<Path>() {
            int fileCount = 0;

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                fileCount++;
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - gunzipping #{} - file \"{}\", size {}", context, fileCount, file.getFileName(),
                            attrs.size());
                }
                try {
                    if (file.getFileName().toString().endsWith(".gz")) {
                        final Process gunzipProcess = new ProcessBuilder()
                                .command("gunzip", file.toString())
                                .redirectErrorStream(true)
                                .start();
                        final String gunzipOutput = outputToString(gunzipProcess);
                        final int gunzipExit = gunzipProcess.waitFor();
                        if (gunzipExit != 0) {
                            throw new IOException(String.format("gunzip failed with exit value %d - output: %s",
                                    gunzipExit, gunzipOutput));
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("{} - skipping regular file #{} - file \"{}\", size {}", context, fileCount,
                                    file.getFileName(), attrs.size());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("gunzip interrupted", e);
                }
            }
        });
    }

    /**
     * Parses each file that is not .gz through elffParser, whose callback forwards the entries,
     * and then deletes every visited file, including skipped .gz files. An I/O or parse exception
     * ends the walk and leaves the remaining files for directory cleanup.
     */
    private void processLogs(final String context, final Path zipOutputDirectory) throws IOException {
        Files.walkFileTree(zipOutputDirectory, new SimpleFileVisitor<Path>() {
            int fileCount = 0;

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                fileCount++;
                if (logger.isDebugEnabled()) {
                    logger.debug("{} - processing #{} - file \"{}\", size {}", context, fileCount, file.getFileName(),
                            attrs.size());
                }

                if (file.getFileName().toString().endsWith(".gz")) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("{} - skipping gzipped file: {}", context, file.getFileName());
                    }
                } else {
                    try (final InputStream is = new BufferedInputStream(Files.newInputStream(file))) {
                        InputStreamParser.parse(is, elffParser);
                    }
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("{} - deleting file: {}", context, file);
                }
                Files.delete(file);

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Parses an ISO offset date-time and truncates it to the hour, so a configured 10:45 UTC
     * becomes 10:00 UTC. Requests therefore always start on hour boundaries, matching the hourly
     * logs; an unparsable value fails with BadValueException.
     */
    private static long initStartTime(final String startDate) {
        if (Strings.isEmpty(startDate)) {
            final Instant now = Instant.now().truncatedTo(ChronoUnit.HOURS);
            if (logger.isInfoEnabled()) {
                logger.info("Start time not set, using {} as start time", now);
            }
            return now.toEpochMilli();
        }

        try {
            final ZonedDateTime zdt = ZonedDateTime.parse(startDate, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            final Instant startInstant = zdt.toInstant();
            if (logger.isInfoEnabled()) {
                logger.info("Using configured start date {} parsed to {}", startDate, startInstant);
            }
            return startInstant.truncatedTo(ChronoUnit.HOURS).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new BadValueException(String.format("Could not parse start_date: %s", startDate), e);
        }
    }

    /**
     * The end is 30 days after the start, or 0 (open) if that would lie after the current hour.
     * For example, a start 40 days back gives an end 10 days back; a start 5 days back gives 0.
     */
    private static long initEndTime(final long time) {
        final Instant end = Instant.ofEpochMilli(time).plus(30, ChronoUnit.DAYS);
        final Instant now = Instant.now().truncatedTo(ChronoUnit.HOURS);
        if (end.isAfter(now)) {
            // the end lies in the future, leave the end date open
            return 0l;
        } else {
            return end.toEpochMilli();
        }
    }

    /**
     * Called once a window reports "done". A closed window slides forward: the new start is the
     * old end, and the new end is 22 days later or open if that passes now. An open window less
     * than 22 days behind now keeps its token and returns false; otherwise it jumps to the current
     * hour. Returns true whenever the window changed.
     */
    private boolean updateTime(final String token) {
        final long now = TimeUtils.round(System.currentTimeMillis(), ONE_HOUR);
        if (endTime > 0) {
            final long next = endTime + MAX_DAYS;
            this.startTime = endTime;
            this.endTime = next <= now ? next : 0l;
        } else {
            // Example: with an open window that started 30 days ago, the lag is at least 22 days,
            // so startTime becomes the current hour and the token is cleared.
            if (now - startTime < MAX_DAYS) {
                // continue converging to current time
                saveToken(token);
                return false;
            } else {
                this.startTime = now;
            }
        }
        // decided to switch to/from a new time interval, so remove stored token
        saveToken(NO_TOKEN);
        return true;
    }

    /**
     * Restarts the sync after the server rejected the token. The new start is one hour after the
     * hour of the last forwarded event, capped at now: if that event rounds to 10:00, the start
     * becomes 11:00. Without a prior event, it starts at the current hour.
     */
    private void resetToken() {
        final long now = TimeUtils.round(System.currentTimeMillis(), ONE_HOUR);
        if (lastEventTime > 0) {
            startTime = Math.min(now, TimeUtils.round(lastEventTime, ONE_HOUR) + ONE_HOUR);
        } else {
            startTime = now;
        }
        endTime = initEndTime(startTime);
        saveToken(NO_TOKEN);
    }

    /**
     * Writes {start, token} as JSON, replacing the whole file. The in-memory token changes only
     * after a successful write, so after a failed write memory and file still agree on the
     * previous value.
     */
    private void saveToken(final String token) {
        if (logger.isDebugEnabled()) {
            logger.debug("Saving token: {}/{} to file: {}", TimeUtils.timeToString(startTime), token, tokenFile);
        }

        final Maps.FMap<Object, Object> checkpoint = Maps.b().p("start",startTime).p(TOKEN, token);

        try {
            final byte[] data = Json.format(checkpoint).getBytes(StandardCharsets.UTF_8);
            Files.write(tokenFile, data);
            this.syncToken = token;
        } catch (IOException e) {
            logger.warn("Unable to save the token file", e);
        }
    }
}
