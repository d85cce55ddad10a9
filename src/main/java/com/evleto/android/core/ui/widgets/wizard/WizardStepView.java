/*
 * A white FrameLayout used as the base for one wizard step. It receives its arguments through a
 * Bundle and reaches the current checkout session through the CoreManager singleton. By default it
 * declines back presses, accepts next, and does nothing on display or destroy, so subclasses
 * override only the behaviour they change.
 */
package com.evleto.android.core.ui.widgets.wizard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.payment.CheckoutScreen;
import com.lormevo.android.widgets.Destroyable;

public class WizardStepView extends FrameLayout implements Destroyable {

  /**
   * Arguments for this step; null until setBundle is called.
   */
  protected Bundle bundle;

  public WizardStepView(Context context) {
    this(context, null);
  }

  public WizardStepView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public WizardStepView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setBackgroundColor(Color.WHITE);
  }

  public void setBundle(Bundle bundle) {
    this.bundle = bundle;
  }

  /**
   * Returns the session held by the CoreManager singleton, typed as a CheckoutScreen.
   */
  protected CheckoutScreen getSandBox() {
    return CoreManager.getInstance().getSession();
  }

  @Override
  public void destroy() {
  }

  /**
   * @return Whether the view has handled the back button
   */
  public boolean handleBack() {
    return false;
  }

  public boolean handlesNext() {
    return true;
  }

  public void onDisplay() {
  }
}
