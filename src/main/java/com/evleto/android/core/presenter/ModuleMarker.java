package com.evleto.android.core.presenter;

/**
 * Marker interface for listeners that receive module signals.
 */
public interface ModuleMarker {
}
