/*
 * Gives this package its own status module type, which adds no behaviour and passes its settings,
 * message source and message sink straight to ApplicationStatusModule.
 */
package com.lanretro.swss;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
  public StatusModule(Settings settings,
                      Source<Message> source,
                      Sink<Message> sink) {
    super(settings, source, sink);
  }
}
