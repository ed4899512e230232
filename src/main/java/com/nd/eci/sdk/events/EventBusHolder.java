/*
 * Builds one process-wide greenrobot EventBus when the class loads and returns that same instance
 * to every caller. Work the bus hands to its executor runs on a single thread, one task at a time.
 */
package com.nd.eci.sdk.events;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Executors;

public class EventBusHolder {
  private static EventBus eventBus = null;

  static {
    eventBus =
      EventBus.builder().executorService(Executors.newFixedThreadPool(1))
        .build();
  }

  public static EventBus getEventbus() {
    return eventBus;
  }
}
