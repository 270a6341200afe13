// Stand-in for the host SDK's queue end that a module puts messages on.
package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T item) throws InterruptedException;
}
