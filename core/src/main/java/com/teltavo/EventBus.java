/*
 * Dispatches named events to registered listeners in two passes: first through onEvent on a
 * background executor, then through onUIEvent on the Android main thread. register keeps one set
 * of listeners per name. post queues the background pass, and when it finishes, the matching set
 * is sent to the static main-thread handler as a message with code 1. For each post, a listener
 * therefore gets onEvent before onUIEvent.
 */
package com.teltavo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * EventBus
 *
 */
public class EventBus {

    private Map<String, Set<EventListener>> listeners = new ConcurrentHashMap<String, Set<EventListener>>();
    private ExecutorService executor;

    /**
     * A single thread runs queued tasks one at a time in submission order, so posts are delivered
     * in the order they were made.
     */
    public EventBus() {
        executor = Executors.newSingleThreadExecutor();
    }

    public EventBus(int nThreads) {
        executor = Executors.newFixedThreadPool(nThreads);
    }

    /**
     * The lock makes the check and the put one step across threads; because the listeners are kept
     * in a set, registering the same listener twice for a name changes nothing.
     */
    public void register(String eventName, EventListener eventListener) {
        synchronized (listeners) {
            Set<EventListener> eventListenerSet;
            if (listeners.containsKey(eventName)) {
                eventListenerSet = listeners.get(eventName);
                eventListenerSet.add(eventListener);
            } else {
                // Copy-on-write, so a listener may register while a post is delivering this set
                eventListenerSet = new CopyOnWriteArraySet<EventListener>();
                eventListenerSet.add(eventListener);
            }
            // For an existing name this puts back the same set; for a new name it publishes the
            // new set.
            listeners.put(eventName, eventListenerSet);
        }
    }

    public void post(final String eventName, final Object event) {

        // One task is queued for each registered name and each task checks the name itself, so a
        // post for a name with no listeners delivers nothing.
        for (final Map.Entry<String, Set<EventListener>> entry : listeners.entrySet()) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    if (entry.getKey().equals(eventName)) {
                        for (EventListener eventListener : entry.getValue()) {
                            eventListener.onEvent(event);
                        }

                        // The set is passed by reference, so the UI pass sees any listener added
                        // after the background pass ran.
                        mainHandler.obtainMessage(1, new Pair<Object, Set<EventListener>>(event, entry.getValue()))
                                   .sendToTarget();
                    }
                }
            });

        }

    }

    /**
     * Built on the main looper, so handleMessage runs on the UI thread; any message code other
     * than 1 throws.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    Pair<Object, Set<EventListener>> event = (Pair<Object, Set<EventListener>>) msg.obj;
                    for (EventListener eventListener : event.second) {
                        eventListener.onUIEvent(event.first);
                    }
                    break;
                }
                default:
                    throw new AssertionError("unknown message");
            }
        }
    };
}
