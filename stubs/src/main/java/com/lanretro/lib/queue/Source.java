// Stand-in for the host SDK's queue end that a module takes messages from.
package com.lanretro.lib.queue;

public interface Source<T> {
    T take() throws InterruptedException;
}
