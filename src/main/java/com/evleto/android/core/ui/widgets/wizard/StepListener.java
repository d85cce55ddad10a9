/*
 * Callback that receives a wizard step once that step is displayed.
 */
package com.evleto.android.core.ui.widgets.wizard;

public interface StepListener {

  public void onStepDisplayed(WizardPage.Step item);
}
