/*
 * Publish and subscribe contract keyed by EventType: listeners subscribe under a string id or
 * under an object, trigger and fire deliver to all of them, and requestSignal asks the registered
 * request handlers to answer a single listener.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.payment.CartListener;

/**
 * Service for signaling between subscribers
 */
public interface SignalBus extends CartListener {

    void incrementCounters(EventType deliveredEventType);

    void subscribe(EventType deliveredEventType, String id, SignalListener subscriber);

    void subscribeObject(EventType deliveredEventType, Object obj, SignalListener subscriber);

    void unsubscribe(EventType deliveredEventType, String id);

    void unsubscribeObject(EventType deliveredEventType, Object obj);

    void trigger(EventType deliverableEventType, Object... payload);

    void fire(EventType deliverableEventType);

    void registerRequestHandler(EventType requestableEventType, String id, SignalRequestHandler q);

    void unregisterRequestHandler(EventType requestableEventType, String id);

    void requestSignal(EventType requestableEventType, SignalListener subscriber);

    interface SignalListener {
        void onSignalTriggered(EventType eventTag, Object... payload);
    }

    /**
     * The handler receives the asking listener, so it can reply to that listener alone.
     */
    interface SignalRequestHandler {
        void onSignalRequested(EventType requestableEventType, SignalListener subscriber);
    }
}
