/*
 * Keeps string-keyed lists of SignalListener subscribers and string-keyed SignalRequestHandlers
 * for each EventType. trigger and fire push a payload to every listener registered for a type,
 * while requestSignal asks each handler for that type to answer one given listener. Object
 * subscriptions are stored under an id built from the class name and identity hash, so
 * unsubscribeObject needs the same instance. onStart and onStop do nothing.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.payment.CheckoutScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignalBusImpl extends AbstractSignalSource implements SignalBus {
    private static final String TAG = SignalBusImpl.class.toString();
    /**
     * Holds a count per class for each event type; incrementCounters updates only classes that are
     * already present.
     */
    private Map<EventType, Map<Class, Integer>> counters = new HashMap<>();
    /**
     * The outer map is concurrent, but the inner maps and lists are plain, so trigger iterates
     * over copies of them.
     */
    private Map<EventType, Map<String, List<SignalListener>>> subscribers = new ConcurrentHashMap<>();
    /**
     * Each event type holds one handler per id, and registering the same id again replaces the old
     * handler.
     */
    private Map<EventType, Map<String, SignalRequestHandler>> requestHandlers = new ConcurrentHashMap<>();

    public SignalBusImpl(CheckoutScreen ctx) {
        super(ctx);
    }

    @Deprecated
    @Override
    public void incrementCounters(EventType delivered) {
        if (counters.containsKey(delivered)) {
            Map<Class, Integer> itemCounters = counters.get(delivered);
            Set<Class> subscriberTypes = itemCounters.keySet();
            for (Class counterId : subscriberTypes) {
                itemCounters.put(counterId, itemCounters.get(counterId) + 1);
            }
        }
    }

    @Override
    public void subscribeObject(EventType deliverable, Object obj, SignalListener subscriber) {
        // objects are keyed by class name and identity hash
        String objectId = obj.getClass().getName() + "@" + System.identityHashCode(obj);
        subscribe(deliverable, objectId, subscriber);
    }

    @Override
    public void subscribe(EventType deliverable, String objectId, SignalListener subscriber) {
        // Creates the inner map and list on first use. The same listener can be added more than
        // once under one id, and it is then called once per entry.
        if (subscribers.containsKey(deliverable)) {
            if (subscribers.get(deliverable).containsKey(objectId)) {
                subscribers.get(deliverable).get(objectId).add(subscriber);
            } else {
                List<SignalListener> listenerList = new ArrayList<>();
                listenerList.add(subscriber);
                subscribers.get(deliverable).put(objectId, listenerList);
            }
        } else {
            List<SignalListener> listenerList = new ArrayList<>();
            listenerList.add(subscriber);
            Map<String, List<SignalListener>> subscribersMap = new HashMap<>();
            subscribersMap.put(objectId, listenerList);
            subscribers.put(deliverable, subscribersMap);
        }
    }

    @Override
    public void fire(EventType deliverableAction) {
        // The cast makes listeners receive a null payload rather than an empty array.
        trigger(deliverableAction, (Object[]) null);
    }

    @Override
    public void trigger(EventType deliverableEvent, Object... payload) {
        if (subscribers.containsKey(deliverableEvent)) {
            Map<String, List<SignalListener>> listeners = subscribers.get(deliverableEvent);
            Set<String> objectIds = listeners.keySet();
            // Looping over copies lets a listener subscribe or unsubscribe during delivery without
            // disturbing the loop; an id removed mid-loop returns null and is skipped.
            for (String objectId : new ArrayList<>(objectIds)) {
                List<SignalListener> subscribers = listeners.get(objectId);
                if (subscribers == null) {
                    continue;
                }

                for (SignalListener subscriber : new ArrayList<>(subscribers)) {
                    if (subscriber != null) {
                        subscriber.onSignalTriggered(deliverableEvent, payload);
                    }
                }
            }
        }
    }

    @Override
    public void unsubscribeObject(EventType deliveredEventType, Object obj) {
        String objectId = obj.getClass().getName() + "@" + System.identityHashCode(obj);
        unsubscribe(deliveredEventType, objectId);
    }

    @Override
    public void unsubscribe(EventType deliveredEventType, String subscriberId) {

        if (subscribers.containsKey(deliveredEventType)) {
            // Removes every listener stored under the id for this type, but the type's inner map
            // stays, even when it is empty.
            subscribers.get(deliveredEventType).remove(subscriberId);
        }
    }

    @Override
    public void registerRequestHandler(EventType requestableEventType, String id, SignalRequestHandler q) {
        if (requestHandlers.containsKey(requestableEventType)) {
            requestHandlers.get(requestableEventType).put(id, q);
        } else {
            Map<String, SignalRequestHandler> map = new HashMap<>();
            map.put(id, q);
            requestHandlers.put(requestableEventType, map);
        }
    }

    @Override
    public void unregisterRequestHandler(EventType requestableEventType, String id) {
        if (requestHandlers.containsKey(requestableEventType)) {
            requestHandlers.get(requestableEventType).remove(id);
        }
    }

    @Override
    public void requestSignal(EventType requestableEventType, SignalListener subscriber) {
        if (requestHandlers.containsKey(requestableEventType)) {
            Map<String, SignalRequestHandler> handlerMap = requestHandlers.get(requestableEventType);

            Set<String> ids = handlerMap.keySet();
            // Each handler gets the requesting listener, so the reply goes only to that listener
            // and not to every subscriber of the type.
            for (String id : ids) {
                SignalRequestHandler q = handlerMap.get(id);

                if (q != null) {
                    q.onSignalRequested(requestableEventType, subscriber);
                }
            }
        }
    }


    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
