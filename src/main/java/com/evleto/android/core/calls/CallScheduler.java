/*
 * Contract for a scheduler with start/stop and pause/resume control that accepts call specs and
 * server requests.
 */
package com.evleto.android.core.calls;

import com.evleto.android.connectivity.ServerRequest;

public interface CallScheduler {

    void start();

    void register(CallSpec call);

    void enqueue(ServerRequest call);

    void resume();

    void pause();

    void stop();

}
