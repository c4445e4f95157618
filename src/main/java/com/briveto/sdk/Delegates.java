/*
 * Dispatches events to listener methods marked with the Subscribe annotation, which it finds by
 * reflection. subscribe scans a listener's declared methods and files one EventHandler per
 * annotated method under the class of that method's single parameter. publish looks up the set for
 * the event's exact runtime class and asks each handler to post the call onto its
 * Platform.Handler. Every public method synchronizes on this instance, which guards the shared map
 * and the shutdown flag, and after shutdown both subscribe and publish return without doing
 * anything.
 */
package com.briveto.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Delegates {
    private static final String TAG = "Delegates";

    /**
     * Visibility values are bit masks: a handler runs only when its mask and the event's
     * getVisibility mask share a bit, so VISIBLE_ALL (both bits) matches either.
     */
    public static final short VISIBLE_PRIVATE = 0x00001;
    public static final short VISIBLE_PUBLIC =  0x00002;
    public static final short VISIBLE_ALL =     0x00003;

    private Platform.Handler mDefaultHandler;
    private boolean mShutdown;
    /**
     * Keyed by the exact parameter class and looked up by the event's exact class, so a method
     * taking Event never receives an instance of a subclass.
     */
    private Map<Class<?>, Set<EventHandler>> mEventHandlers;

    public Delegates(Platform.Handler handler) {
        if (handler == null) {
            throw new NullPointerException("Handler cannot be null");
        }

        mDefaultHandler = handler;
        mEventHandlers = new HashMap<Class<?>, Set<EventHandler>>();
        mShutdown = false;
    }

    /**
     * Delivers on the default handler with VISIBLE_PRIVATE, so these subscribers only see events
     * whose visibility includes that bit.
     */
    public synchronized void subscribe(Object listener) {
        subscribe(listener, mDefaultHandler, VISIBLE_PRIVATE);
    }

    public synchronized void subscribe(Object listener, Platform.Handler handler) {
        subscribe(listener, handler, VISIBLE_PRIVATE);
    }

    /**
     * Only methods declared on the listener's own class are scanned, so annotated methods
     * inherited from a superclass are not registered. An annotated method without exactly one
     * parameter throws, possibly after earlier methods were already added. Subscribing the same
     * listener again keeps the first registration's handler and visibility, because EventHandler
     * equality ignores both and HashSet.add keeps the existing element.
     */
    public synchronized void subscribe(Object listener, Platform.Handler handler, short visibility) {
        if (listener == null) {
            throw new NullPointerException("Listener is required to subscribe");
        }

        if (mShutdown) return;

        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (!m.isAnnotationPresent(Subscribe.class)) continue;

            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1) {
                throw new IllegalArgumentException("Subscribers must only have 1 parameter");
            }

            Set<EventHandler> handlers = getOrCreateEventHandlerSet(params[0]);
            handlers.add(new EventHandler(listener, m, visibility, handler));
        }
    }

    public synchronized void unsubscribe(Object listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is required to unsubscribe");
        }

        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (!m.isAnnotationPresent(Subscribe.class)) continue;

            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1) {
                throw new IllegalArgumentException("Subscribers must only have 1 parameter");
            }

            Set<EventHandler> handlers = getOrCreateEventHandlerSet(params[0]);
            // The probe has zero visibility and no handler, yet it still matches the stored entry
            // because equals and hashCode use only the method and the target.
            handlers.remove(new EventHandler(listener, m, (short)0, null));
        }
    }

    /**
     * Delivery is asynchronous: publish returns once each handler has posted, not once listeners
     * have run. An event class with no subscribers gets an empty set created and stored.
     */
    public synchronized void publish(final Event event) {
        if (event == null) {
            throw new NullPointerException("Event is required");
        }

        if (mShutdown) return;

        Set<EventHandler> handlers = getOrCreateEventHandlerSet(event.getClass());
        for (final EventHandler handler : handlers) {
            handler.handleEvent(event);
        }
    }

    public synchronized void shutdown() {
        mShutdown = true;
        // Only the default handler's queue is cleared; work already posted to handlers passed into
        // subscribe stays queued.
        mDefaultHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Creates the set on first use, so callers can add to or iterate the result without null
     * checks.
     */
    private Set<EventHandler> getOrCreateEventHandlerSet(Class<?> type) {
        if (!mEventHandlers.containsKey(type)) {
            Set<EventHandler> typeEventHandlers = new HashSet<EventHandler>();
            mEventHandlers.put(type, typeEventHandlers);
        }

        return mEventHandlers.get(type);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Subscribe {}

    /**
     * Base type for published events; the default VISIBLE_ALL reaches both private and public
     * subscribers, and subclasses can override getVisibility to narrow that.
     */
    public static class Event {
        public short getVisibility() {
            return VISIBLE_ALL;
        }
    }

    public class EventHandler {
        private Object mTarget;
        private Method mMethod;
        private short mVisibility;
        private Platform.Handler mHandler;

        public EventHandler(Object target, Method m, short visibility, Platform.Handler h) {
            if (target == null) {
                throw new NullPointerException("Target cannot be null");
            }

            if (m == null) {
                throw new NullPointerException("Method cannot be null");
            }

            mTarget = target;
            mMethod = m;
            mVisibility = visibility;
            mHandler = h;
            // Makes private annotated methods callable through invoke.
            mMethod.setAccessible(true);
        }

        public void handleEvent(final Event event) {
            // Example: a subscriber registered with VISIBLE_PRIVATE (1) and an event reporting
            // VISIBLE_PUBLIC (2) give 1 & 2 = 0, so the event is skipped for that subscriber.
            if ((mVisibility & event.getVisibility()) == 0) return;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                try {
                    mMethod.invoke(mTarget, event);
                } catch (IllegalAccessException e) {
                    Logger.e(TAG, "IllegalAccessException: " + e);
                } catch (InvocationTargetException e) {
                    if (Util.isDebug()) {
                        e.printStackTrace();
                    }
                    Logger.e(TAG, "InvocationTargetException: " + e);
                }
                }
            });
        }

        public boolean equals(Object o) {
            if (!(o instanceof EventHandler)) {
                return false;
            }

            final EventHandler other = (EventHandler)o;
            // Targets are compared by identity, so two distinct listener objects that are equal()
            // still register separately.
            return (other.mMethod.equals(mMethod) && other.mTarget == mTarget);
        }

        public int hashCode() {
            return mMethod.hashCode() + mTarget.hashCode();
        }
    }
}
