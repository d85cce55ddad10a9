/*
 * Callback for the Branch chosen in the new-group restaurant list.
 */
package com.evleto.android.core.ui.group.newgroup;

import com.evleto.android.core.data.Branch;

/**
 * Receives the branch a user picked from the list.
 */
public interface GroupSelectListener {
    void onGroupSelected(Branch branch);
}
