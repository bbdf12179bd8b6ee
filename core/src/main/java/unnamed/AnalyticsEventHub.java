/*
 * Keeps one EventBus per hub and routes every listener and every notification through the single
 * event name "eventually". trackEvent registers a fresh AnalyticsEvent as a listener, and
 * notifyListeners posts to whatever has been registered so far.
 */
package unnamed;

import com.teltavo.AnalyticsEvent;
import com.teltavo.EventBus;
import com.teltavo.EventListener;

/**
 * Registers listeners for the "eventually" event and notifies them.
 */
public class AnalyticsEventHub {

    private EventBus eventBus;

    public AnalyticsEventHub() {
        eventBus = new EventBus();
    }

    /**
     * Registers a new {@link AnalyticsEvent} as a listener.
     */
    public void trackEvent() {
        this.addListener(new AnalyticsEvent());
    }

    /**
     * Add a listener to listen for dispatched events.
     *
     * @param listener the listener added
     */
    public void addListener(EventListener listener) {
        eventBus.register("eventually", listener);
    }


    /**
     * Notify all listeners registered for the "eventually" event.
     */
    public void notifyListeners() {
        // The payload is null, so listeners receive only the notification itself and no data.
        eventBus.post("eventually", null);
    }

}
