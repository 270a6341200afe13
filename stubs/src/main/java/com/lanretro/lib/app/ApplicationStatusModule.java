// Stand-in for the host SDK's status module: answers each status request with the status.
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Maps;

public class ApplicationStatusModule implements Runnable {
    private final long started = System.currentTimeMillis();
    private final Source<Message> source;
    private final Sink<Message> sink;

    public ApplicationStatusModule(final Settings settings, final Source<Message> source, final Sink<Message> sink) {
        this.source = source;
        this.sink = sink;
    }

    /**
     * Runs until interrupted.
     */
    @Override
    public void run() {
        try {
            while (true) {
                final Message request = source.take();
                sink.put(new Message(Message.STATUS, Maps.<String, Object>b().p("request", request.body)
                        .p("running", true).p("uptime_ms", System.currentTimeMillis() - started)));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
