/*
 * Built on java.lang.reflect.Proxy: create returns an object that implements only the given
 * interface, and every call on it passes through invoke. invoke answers Object methods itself and
 * turns a no-argument setCancel into setting the flag. It forwards other calls reflectively to the
 * wrapped callback until that flag is set. wrap behaves the same as create.
 */
package com.evleto.android.core.utils.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a callback in a cancelable variant of its interface (one that also extends
 * {@link Cancelable}). Calls are forwarded to the callback until {@code setCancel()} is called
 * on the wrapper; after that they are dropped.
 */
public class CallbackProxy implements InvocationHandler {

    private final Object target;
    /**
     * Volatile, so a cancel made on one thread is seen by calls that arrive on another.
     */
    private volatile boolean canceled;

    private CallbackProxy(Object target) {
        this.target = target;
    }

    /**
     * cancelableType must be an interface or newProxyInstance throws. The proxy implements only
     * that interface, not the callback's own class.
     */
    public static <T> T create(Object callback, Class<T> cancelableType) {
        return cancelableType.cast(Proxy.newProxyInstance(cancelableType.getClassLoader(),
                new Class<?>[]{cancelableType}, new CallbackProxy(callback)));
    }

    public static <T> T wrap(Object callback, Class<T> cancelableType) {
        return create(callback, cancelableType);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // equals and hashCode go by the proxy's identity, and every other Object method returns a
        // label, so none of them reach the target.
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            }
            return "CallbackProxy[" + target + "]";
        }
        // Matched by name and argument count only, so the target's own setCancel, if it has one,
        // is never called.
        if (name.equals("setCancel") && (args == null || args.length == 0)) {
            canceled = true;
            return null;
        }
        // A method from an interface the target does not implement can't be invoked on it, so it
        // returns the same default as a cancelled call.
        if (canceled || !method.getDeclaringClass().isInstance(target)) {
            return defaultValue(method.getReturnType());
        }
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the callback's own exception.
            throw e.getCause();
        }
    }

    /**
     * A primitive return needs a boxed zero or false, because returning null there makes the proxy
     * throw NullPointerException; int is the case that falls through.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        if (type == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
