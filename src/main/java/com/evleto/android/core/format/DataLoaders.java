/*
 * Forwards checkout phone requests to the current session's checkout service: one asks for a phone
 * number to be validated for a tagged checkout id, the other binds a registration callback to that
 * id.
 */
package com.evleto.android.core.format;

import android.content.Context;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.presenter.CheckoutService;

public class DataLoaders {

  
  public static void loadWithContext(Context context, String internationalPhone, String taggedCheckoutId, CheckoutService.PhoneValidationCallback callback) {
    CoreManager.getInstance().getSession().getCheckoutService().requestPhoneValidation(internationalPhone, taggedCheckoutId, callback);
  }
  
  public static void loadSimple(String taggedCheckoutId, CheckoutService.PhoneRegistrationCallback loadCallback) {
    CoreManager.getInstance().getSession().getCheckoutService().bindRegistrationCallback(taggedCheckoutId, loadCallback);
  }
}
