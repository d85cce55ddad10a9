package com.evleto.android.core.module;

/**
 * Common type of the session services that load their data from the server and hand it out as
 * tasks or callbacks (checkout, hotel, location).
 */
public interface SynchronizationService {
}
