/*
 * Empty interface that declares no methods.
 */
package com.evleto.android.core.presenter;

public interface PresenterHandle {
}
