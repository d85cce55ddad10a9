/*
 * Chooses and caches the RequestLoader implementation: a real HTTP loader or a mock one, picked by
 * a boolean and loaded by class name through reflection. getLoader keeps one instance per class in
 * a static map, so later calls ignore the settings and cache directory they pass. createLoader
 * builds a new instance on every call, using a constructor that takes Settings and File.
 */
package com.evleto.android.connectivity;

import android.util.Log;

import com.evleto.android.connectivity.utils.ClassUtils;
import com.evleto.android.connectivity.utils.Settings;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class RequestLoaderFactory {

    /**
     * Shared across the process and keyed by the loader class, so it holds at most two entries.
     */
    private static Map<Class, Object> instances = new HashMap<Class, Object>();

    public static RequestLoader getLoader(boolean useRealServer, Settings settings, File cacheDir) {
        Class clazz = RequestLoaderFactory.loaderClass(useRealServer);
        Log.d("ServerAccessorFactory", "Class: " + clazz.getSimpleName());
        RequestLoader serverAccess = (RequestLoader) RequestLoaderFactory.instances.get(clazz);
        // A null from createLoader is stored as null, so the next call finds null again and
        // retries the creation.
        if (serverAccess == null) {
            serverAccess = RequestLoaderFactory.createLoader(useRealServer, settings, cacheDir);
            RequestLoaderFactory.instances.put(clazz, serverAccess);
        }
        return serverAccess;
    }

    public static RequestLoader createLoader(boolean realserver, Settings props, File cacheFolder) {
        Class clazz = RequestLoaderFactory.loaderClass(realserver);
        // Returns null when the loaded class is null, is not a RequestLoader, or has no (Settings,
        // File) constructor.
        if ((clazz != null) && (RequestLoader.class.isAssignableFrom(clazz))) {
            Constructor<RequestLoader> constructor = (Constructor<RequestLoader>) ClassUtils.findConstructor(clazz, new Class[]{Settings.class, File.class});
            Log.d("ServerAccessorFactory", "Class: " + clazz.getSimpleName());
            if (constructor != null) {
                return (RequestLoader) ClassUtils.instantiate(constructor, props, cacheFolder);
            }
        }
        return null;
    }

    private static Class<RequestLoader> loaderClass(boolean realserver) {
        return realserver
                ? ClassUtils.loadClass("com.evleto.android.connectivity.http.HttpRequestLoader")
                : ClassUtils.loadClass("com.evleto.android.connectivity.mock.MockRequestLoader");
    }
}
