// Stand-in for the host SDK's polling collector base class: runs pollDataFeed once a cycle.
package com.lanretro.collector.common;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PollingCollectorModule {
    private static final Logger logger = LoggerFactory.getLogger(PollingCollectorModule.class);

    protected final String name;
    /**
     * Settings read_interval and idle_interval, in milliseconds.
     */
    protected final long readIntervalMilliseconds;
    protected final long idleIntervalMilliseconds;

    private final Sink<Message> sink;
    private volatile Integer exitCode;
    private volatile boolean stopped;
    private volatile Thread pollingThread;

    protected PollingCollectorModule(final String guid, final Settings settings, final Sink<Message> sink) {
        this.name = getClass().getSimpleName() + " " + guid;
        final FlexMap config = FlexMap.over(settings);
        this.readIntervalMilliseconds = config.getInteger("read_interval", 1000);
        this.idleIntervalMilliseconds = config.getInteger("idle_interval", 60000);
        this.sink = sink;
    }

    public void init() throws Exception {
    }

    protected abstract void pollDataFeed(String context) throws InterruptedException;

    /**
     * Polls once a cycle, idle_interval apart, until an exit is initiated or shutdown is called.
     * Returns the exit code, 0 after a shutdown.
     */
    public int run() {
        pollingThread = Thread.currentThread();
        try {
            for (int cycle = 1; !stopped && exitCode == null; cycle++) {
                pollDataFeed(name + " - cycle " + cycle);
                if (exitCode == null) {
                    Thread.sleep(idleIntervalMilliseconds);
                }
            }
        } catch (InterruptedException e) {
            if (logger.isInfoEnabled()) {
                logger.info("{} - polling interrupted", name);
            }
        } catch (Exception e) {
            initiateAbnormalExit("polling failed, caused by %s", e);
        }
        return exitCode == null ? 0 : exitCode;
    }

    public void shutdown() {
        stopped = true;
        final Thread thread = pollingThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    protected void initiateExit(final int code, final String message, final Object... args) {
        logger.error("{} - exit {}: {}", name, code, args.length == 0 ? message : String.format(message, args));
        exitCode = code;
    }

    protected void initiateAbnormalExit(final String message, final Exception e) {
        initiateExit(1, message, e);
    }

    protected void putEvent(final Map<String, Object> event) throws InterruptedException {
        sink.put(new Message(Message.EVENT, event));
    }
}
