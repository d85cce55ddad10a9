/*
 * Contract that GroupFlowView relies on: it loads the venue, supplies the group's name, order and
 * title, answers the flags that decide which steps are shown, creates the group and returns its
 * code through a Task, shares that code and closes the flow.
 */
package com.evleto.android.core.ui.group;

import bolts.Task;

import android.content.Context;

import com.evleto.android.core.model.Labelled;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Venue;

public interface GroupFlowController {

    Task<Venue> loadUser();
    Labelled getGroupOrder();
    String getGroupTitle();
    void setGroupName(String name);
    String getGroupName();
    void setOrderSession(Order2 order);
    boolean isHost();
    boolean isSplitAllowed();
    boolean isOrderAtRestaurant();
    boolean isNoSplit();
    boolean isPaymentDeferred();
    boolean isPaymentFixed();
    boolean needsLogin();
    boolean isWelcomeSeen();
    Task<String> createGroup(Order3 order, boolean needSplit, boolean needPreApproval);
    void shareGroup(Context context, String code);
    void closeFlow();

}
