/*
 * Front door for sending requests: every execute, send and enqueue overload wraps the
 * ServerRequest, listener and parser in a ParsedRequest and passes it to the private enqueue. The
 * loader comes from RequestLoaderFactory at construction, chosen by the app.real.server setting,
 * which defaults to true. enqueue either dispatches at once or, when tracing is on, posts the same
 * work to a Handler five seconds later. dispatch hands the request to the loader when online, or
 * else reports an offline error straight to the request's listener.
 */
package com.evleto.android.connectivity.request;

import android.os.Handler;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.Callback;
import com.evleto.android.connectivity.ConnectivityChecker;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.RequestLoader;
import com.evleto.android.connectivity.RequestLoaderFactory;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerConnector;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.http.BaseHttpLoader;
import com.evleto.android.connectivity.utils.GeneralUtils;
import com.evleto.android.connectivity.utils.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RequestManager implements ServerConnector {

    private static String TAG = "f";
    private RequestLoader loader;
    private ConnectivityChecker connectionChecker;
    private List<PendingRequest> pendingRequests;
    private boolean ready = true;
    private boolean suspended = false;

    public RequestManager(Settings settings, File cacheFolder) {

        // The factory caches one loader per class, so managers built with the same setting share
        // one loader instance.
        loader = RequestLoaderFactory.getLoader(settings.getBoolean("app.real.server", true),
                settings, cacheFolder);
    }

    @Override
    public void execute(ServerRequest serverRequest, ResponseListener listener, JsonParser parser) {
        enqueue(new ParsedRequest(serverRequest, listener, parser));
    }

    @Override
    public void executeWithCallback(ServerRequest serverRequest, ResponseListener listener, JsonParser parser, Callback callback) {
        PendingRequest call = new ParsedRequest(serverRequest, listener, parser);
        // A null callback leaves the request without one, so its hasCallback stays false.
        if (callback != null) {
            call.setCallback(callback);
        }
        enqueue(call);
    }

    @Override
    public void execute(ServerRequest serverRequest, ResponseListener listener, JsonParser parser, Callback callback) {
        executeWithCallback(serverRequest, listener, parser, callback);
    }

    public void send(ServerRequest serverRequest, ResponseListener listener, JsonParser parser) {
        execute(serverRequest, listener, parser);
    }

    public void send(ServerRequest serverRequest, ResponseListener listener, JsonParser parser, Callback callback) {
        executeWithCallback(serverRequest, listener, parser, callback);
    }

    public void enqueue(ServerRequest serverRequest, ResponseListener listener, JsonParser parser, Callback callback) {
        executeWithCallback(serverRequest, listener, parser, callback);
    }

    /**
     * Throws IllegalStateException when the factory produced no loader, and creates the pending
     * list only while ready is false.
     */
    private void ensureReady() {

        if (loader == null) {
            throw new IllegalStateException("You have to set the RequestLoader to be able to perform requests");
        }

        if (!ready && pendingRequests == null) {
            pendingRequests = new ArrayList<>();
        }
    }

    private void enqueue(final PendingRequest request) {
        if (GeneralUtils.traceEnabled) {
            // new Handler() binds to the current thread's Looper, so with tracing on, enqueue must
            // be called on a thread that has one; the request is then handled on that thread after
            // 5000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ensureReady();
                    if(!ready) {
                        pendingRequests.add(request);
                    } else {
                        dispatch(request);
                    }
                }
            }, 5000L);
        } else {
            ensureReady();
            if(!ready) {
                pendingRequests.add(request);
            } else {
                dispatch(request);
            }
        }
    }

    private boolean isOnline() {
        // With no checker set, the manager assumes it is online and always hands requests to the
        // loader.
        return connectionChecker == null || connectionChecker.isOnline();
    }

    private void dispatch(PendingRequest serverCall) {
        if (isOnline()) {
            loader.load(serverCall);
        } else {
            GeneralUtils.log(TAG, "Offline! Can't contact the server!");
            // The listener gets this error on the dispatching thread and the loader is never
            // called; the IOException is kept as the cause.
            ApiException connectionException = new ApiException(ErrorType.SERVER_COMMUNICATION_ERROR, "Offline! Can't contact the server!", new IOException("Offline! Can't contact the server!"));
            Response error = new Response(connectionException);
            serverCall.getListener().onError(error);
        }
    }

    public void setConnectionChecker(ConnectivityChecker connectionChecker) {
        this.connectionChecker = connectionChecker;
    }

    /**
     * Has no effect when the loader is null or is not a BaseHttpLoader, such as the mock loader.
     */
    public void pause() {
        if(loader != null && loader instanceof BaseHttpLoader) {
            ((BaseHttpLoader) loader).stop();
        }
    }

    public void resume() {
        if(loader != null && loader instanceof BaseHttpLoader) {
            ((BaseHttpLoader) loader).start();
        }
    }
}
