/*
 * Lets a listener override only onEvent or only onUIEvent, while the other stays a no-op.
 */
package com.teltavo;

/**
 * {@link EventListener} with empty bodies; subclasses override what they handle.
 */
public abstract class EventAdapter implements EventListener {

    @Override
    public void onEvent(Object data) {
    }

    @Override
    public void onUIEvent(Object data) {
    }
}
