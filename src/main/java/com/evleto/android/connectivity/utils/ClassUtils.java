/*
 * Reflection helpers that load a class by name, look up a public constructor and create an
 * instance. Each step logs through GeneralUtils and returns null instead of throwing when it
 * fails. Callers chain the steps, so they must check for null before passing one step's result to
 * the next.
 */
package com.evleto.android.connectivity.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ClassUtils {
    public static Class loadClass(String name) {
        Class cls = null;

        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            GeneralUtils.log("Sk:ClassUtils", "Class not found [" + name + "]:" + e.getMessage());
        }

        return cls;
    }

    public static <T> Constructor<T> findConstructor(Class<T> cls, Class... parameterTypes) {
        Constructor<T> constructor = null;

        try {
            // getConstructor only finds a public constructor whose parameter types match exactly.
            constructor = cls.getConstructor(parameterTypes);
        } catch (NoSuchMethodException e) {
            GeneralUtils.log("Sk:ClassUtils", "There is no constructor defined in class [" + cls.getName() + "] with specified types: " + e.getMessage());
        }

        return constructor;
    }

    public static <T> T instantiate(Constructor<T> constructor, Object... initargs) {
        T object = null;

        try {
            // An exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException and is only logged. An IllegalArgumentException from
            // arguments that do not match is unchecked and is not caught here.
            object = constructor.newInstance(initargs);
        } catch (InstantiationException e) {
            GeneralUtils.log("Sk:ClassUtils", "Instantiation exception:" + e.getMessage());
        } catch (IllegalAccessException e) {
            GeneralUtils.log("Sk:ClassUtils", "Illegal access exception:" + e.getMessage());
        } catch (InvocationTargetException e) {
            GeneralUtils.log("Sk:ClassUtils", "Invocation target exception:" + e.getMessage());
        }

        return object;
    }
}
