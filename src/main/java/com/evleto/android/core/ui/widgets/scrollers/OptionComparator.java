package com.evleto.android.core.ui.widgets.scrollers;

import bolts.Task;

import com.evleto.android.core.model.OrderLine;

/**
 * Compares two options
 */
public interface OptionComparator {

    /**
     * Compares an option to another.
     *
     * @param existingOption        the existing option
     * @param newOption             the new option
     *
     * @return a task that will return either true or false
     */
    Task<Boolean> compareOptions(OrderLine existingOption, OrderLine newOption);

    /**
     * Has no parameters or result; the call alone carries the request.
     */
    void shouldRestartApp();
}
