/*
 * Both methods receive the same untyped payload, which implementations cast as their event needs.
 */
package com.teltavo;

/**
 * Listener registered on an {@link EventBus}. onEvent runs on the bus thread, then onUIEvent runs
 * with the same data on the main thread.
 */
public interface EventListener {

    void onEvent(Object data);

    void onUIEvent(Object data);
}
