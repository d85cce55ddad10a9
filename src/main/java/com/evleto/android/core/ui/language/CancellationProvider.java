/*
 * Declares one method handing out a CancellationTokenSource for LanguageSelectionHandler.
 */
package com.evleto.android.core.ui.language;

import bolts.CancellationTokenSource;

public interface CancellationProvider {

    CancellationTokenSource getCancellationTokenSource();

}
