/*
 * Callbacks that receive the joined text of the boxes after each edit or once all are filled.
 */
package com.evleto.android.core.ui.widgets.form;

public interface InputsListener {

  public void onInputsFilled(String inputedString);
  public void onInputsChanged(String inputedString);
}
