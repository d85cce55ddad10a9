/*
 * Host-facing drawer contract: listener, deferred action run and user display.
 */
package com.evleto.android.core.ui.drawer;

import com.evleto.android.core.model.UserInfo;

public interface DrawerContent {

    void setDrawerInterface(DrawerListener listener);

    boolean runPendingAction();

    void setUser(UserInfo user);
}
