/*
 * Receives a UserInfo through its single method, deliver.
 */
package com.evleto.android.core.presenter;

import com.evleto.android.core.model.UserInfo;

public interface ValueListener extends ModuleMarker {

    void deliver(UserInfo user);
}
