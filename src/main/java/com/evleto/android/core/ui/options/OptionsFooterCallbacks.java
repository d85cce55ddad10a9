/*
 * Receives the special instruction text, as sent by the instructions dialog.
 */
package com.evleto.android.core.ui.options;

public interface OptionsFooterCallbacks {

    void setSpecialInstruction(String instruction);
}
