/*
 * Adds a dismissal callback to ListPicker's item click handler contract.
 */
package com.evleto.android.core.ui.language;

import com.evleto.android.core.ui.widgets.ListPicker;

public interface PickerDismissListener extends ListPicker.ItemClickHandler {

    void onDismiss();

}
