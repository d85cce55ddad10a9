/*
 * Adds the steps of starting a group to GroupFlowController: searching branches by text, creating
 * a table for a picked branch, the shared row parameters, and opening the new group order by code.
 */
package com.evleto.android.core.ui.group.newgroup;

import bolts.Task;

import android.content.Context;

import com.evleto.android.core.data.Branch;
import com.evleto.android.core.ui.group.GroupFlowController;

import java.util.List;

/**
 * The group flow's controller, with the restaurant search and pick that start a new group.
 */
public interface NewGroupPresenter extends GroupFlowController {

    Task<List<Branch>> searchGroups(String query);
    Task<Boolean> createGroupTable(Branch branch);
    NewGroupOrderParams getOrderParams();
    void openNewGroupOrder(Context context, String code);

}
