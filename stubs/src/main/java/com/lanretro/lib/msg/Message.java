// Stand-in for the host SDK's message: what a module puts on a Sink or takes from a Source.
package com.lanretro.lib.msg;

import java.util.Map;

public class Message {
    public static final String EVENT = "event";
    public static final String STATUS_REQUEST = "status_request";
    public static final String STATUS = "status";

    public final String type;
    public final Map<String, Object> body;

    public Message(final String type, final Map<String, Object> body) {
        this.type = type;
        this.body = body;
    }
}
