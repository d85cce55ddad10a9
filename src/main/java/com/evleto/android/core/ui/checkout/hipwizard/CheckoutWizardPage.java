/*
 * Runs the checkout and confirmation wizard on a page that starts with a single cart step, and
 * adds, replaces or resets the later steps as step results and user choices arrive as signals from
 * the session's signal bus. onStepDisplayed gives each displayed step its footer: label, click or
 * slide action, and visibility. Orders are placed through sendOrder and requestCheckout, and
 * confirmations are sent through submitPayment. Any of these may open a ThreeDSView and retry with
 * the card tokens it returns. One shared Bundle carries values between steps and is replaced once
 * an order is placed. The override of goNext defers every forward move by 200 ms.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import bolts.CancellationTokenSource;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.data.ContactInfo;
import com.evleto.android.core.data.PriceInfo;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.model.Order3;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.UserInfo;
import com.evleto.android.core.payment.CheckoutError;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.CheckoutService;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.ui.cart.CartCheckoutState;
import com.evleto.android.core.ui.checkout.CheckoutActivity;
import com.evleto.android.core.ui.checkout.CheckoutWizardData;
import com.evleto.android.core.ui.checkout.FooterView;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationInfoStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationPaymentLoginStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationPaymentsStep;
import com.evleto.android.core.ui.checkout.hipwizard.confirmation.ConfirmationSentStep;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.payment.PaymentCloseContext;
import com.evleto.android.core.ui.checkout.hipwizard.payment.ThreeDSView;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.evleto.android.core.ui.widgets.container.CloseOptions;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.wizard.WizardPage;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.analytics.Analytics;
import com.evleto.android.core.utils.analytics.AnalyticsEvent;
import com.evleto.android.core.utils.analytics.EventCategory;
import com.evleto.android.core.utils.analytics.EventParams;
import com.lormevo.android.widgets.Destroyable;
import com.lormevo.android.widgets.buttons.SlideInPlaceButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for a fixed set of bus events, answers three request types, and must get destroy() to
 * detach from the bus; the session's bus outlives the page, so an undestroyed page keeps receiving
 * signals.
 */
public class CheckoutWizardPage extends WizardPage implements SignalBus.SignalListener, SignalBus.SignalRequestHandler, Destroyable {
  private FooterView footer;
  private CheckoutConfigurationProvider wizard;
  /**
   * Shared by every step this page adds: each goToStep call below passes this same Bundle, so keys
   * written by one handler (profile, address issues, order results, notification modes) are
   * visible to later steps until clearCheckoutState swaps in a new one.
   */
  private Bundle stepBundle;
  /**
   * Created with the no-argument constructor, so delayed runnables run on the looper of the thread
   * that built the page; goNext, showingNotification and resetToCart all post through it.
   */
  private Handler handler = new Handler();
  private ThreeDSView threeDSView;
  /**
   * Each of these four handles is replaced on every new request of its kind, after the previous
   * one is cancelled, so that a result arriving for an older request can be recognised and
   * dropped.
   */
  private CancellationTokenSource checkoutTask;
  private CancellationTokenSource orderTask;
  private CancellationTokenSource paymentTask;
  private CancellationTokenSource couponTask;
  // the login step went on to the terms (a new account's), which come again after the address
  private boolean termsAfterLogin;

  public CheckoutWizardPage(ViewGroup containerView, CheckoutConfigurationProvider provider,
                            ViewPager.OnPageChangeListener pageChangeListener) {
    super(containerView);
    // Unsubscribing before subscribing keeps the page from being registered twice for the same
    // event types; the request handlers below use the class's simple name as their key, the same
    // key unregisterSignals removes.
    unregisterSignals();

    getCoreHub().getConfig().subscribeObject(EventType.WIZARD_NAVIGATE_CONFIRMATION, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.WIZARD_NAVIGATE_CHECKOUT, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_CALL, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_SHARE, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_RATE, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_PICK_LOCATION, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_CHOOSE_ADDRESS, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_CHOOSE_NOTIFICATION, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_TOGGLE_FAVORITE, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.WIZARD_DISABLE_SCROLL, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.WILLOPEN_TIME_CHOOSED, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.ARRIVAL_TIME_CHOOSED, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.PROFILE_UPDATE, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_SHOW_FOOTER, this,
        this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_SET_ROOM_NO, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.ADD_COUPON, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_GO_TO_PHONE, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.RESET_TERMS_INFO, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.RESET_ADDRESS, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.RESET_CHECKOUT_FLOW, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.RESET_CONFIRM_FLOW, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CLOSE_CONFIRM_FLOW, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.TERMS_INFO_RETRIEVED, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.SEND_CONFIRMATION_RETRY, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_SET_FOOTER_LABEL, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_CHOOSE_PAYMENT_TYPE, this, this);
    getCoreHub().getConfig().subscribeObject(EventType.CHECKOUT_CHOOSE_INCLUDE_BALANCE, this, this);

    // The provider request answers with the wizard data and the current step type, the coupon
    // request with the wizard only, and the reload request with a task that retries checkout (see
    // onSignalRequested).
    getCoreHub().getConfig().registerRequestHandler(EventType.GET_CHECKOUT_PROVIDER, CheckoutWizardPage.class.getSimpleName(), this);
    getCoreHub().getConfig().registerRequestHandler(EventType.GET_COUPON_PROVIDER, CheckoutWizardPage.class.getSimpleName(), this);
    getCoreHub().getConfig().registerRequestHandler(EventType.GET_CHECKOUT_RELOAD, CheckoutWizardPage.class.getSimpleName(), this);

    wizard = provider;
    stepBundle = new Bundle();

    // Only the cart step exists at first; the checkout or confirmation steps are appended once the
    // cart step reports goNext through WIZARD_NAVIGATE_CHECKOUT or WIZARD_NAVIGATE_CONFIRMATION.
    WizardPage.Builder builder = new WizardPage.Builder();
    builder.addStep(CartStep.class, false);
    setSteps(builder.build());

    wizard.setContainer(((FrameLayout) containerView.findViewById(R.id.w_container)));
    wizard.setPageChangeListener(pageChangeListener);

    // The footer is added to the bottom bar at the fixed ckt_footer_size height;
    // showFooterAsButton later uses the footer's height as the page's bottom padding so step
    // content is not hidden behind it.
    ViewGroup bottomBar = ((ViewGroup) containerView.findViewById(R.id.w_bottom_bar));
    footer = new FooterView(containerView.getContext());
    bottomBar.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerView.getResources().getDimensionPixelSize(R.dimen.ckt_footer_size)));
  }

  @Override
  protected void onStepPrepared(WizardPage.Step step) {
    super.onStepPrepared(step);

    // Preparation of the cart step fires CART_SHOW so listeners can load cart content before the
    // step is displayed.
    if (step.getStepClass().equals(CartStep.class)) {
      getCoreHub().getConfig().fire(EventType.CART_SHOW);
    }
  }

  @Override
  public void onStepDisplayed(final WizardPage.Step step) {
    final WizardStepView currentStep = getCurrentStep();
    // With no current step view there is nothing to set up, and the footer keeps whatever state
    // the previous step left.
    if (currentStep == null) {
      return;
    }

    // The step is told it is displayed before the footer is reconfigured; the branches below then
    // test the step class and, for most steps, ask the view whether it handles "next" itself, in
    // which case the footer is hidden instead of shown.
    currentStep.onDisplay();

    if (step.getStepClass().equals(CartStep.class)) {
      if (currentStep instanceof CartStep) {
        ((CartStep) currentStep).displayView();
      }
      hideFooter();
    } else if (step.getStepClass().equals(LoginStep.class)) {
      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_SHOW_LOGIN);
      hideFooter();
    } else if (step.getStepClass().equals(NotOrganizerStep.class)) {
      // The steps from here to the name/phone step share one pattern: a debounced click that moves
      // forward, a non-sliding label, and a visible footer only when the step does not handle
      // "next" on its own.
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          goNext();
        }
      });

      showConfirmFooter();

      if (!currentStep.handlesNext()) {
        showFooterAsButton();
      } else {
        hideFooter();
      }
    } else if (step.getStepClass().equals(ArrivalStep.class)) {
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          goNext();
        }
      });

      showContinueFooter();

      if (!currentStep.handlesNext()) {
        showFooterAsButton();
      } else {
        hideFooter();
      }
    } else if (step.getStepClass().equals(WillOpenStep.class)) {
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          goNext();
        }
      });

      showContinueFooter();

      if (!currentStep.handlesNext()) {
        showFooterAsButton();
      } else {
        hideFooter();
      }

      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_WILL_OPEN);
    } else if (step.getStepClass().equals(ItemsUnavailableStep.class)) {
      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_UNAVAILABLE_ITEMS);

      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          goNext();
        }
      });

      showContinueFooter();


      // Unlike its neighbours, the unavailable-items step shows its footer whatever handlesNext
      // returns.
      showFooterAsButton();
    } else if (step.getStepClass().equals(NamePhoneStep.class)) {
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          // The name/phone footer does not move forward itself; it fires WIZARD_OUTSIDE_DONE so
          // the step can validate and report its own result.
          getCoreHub().getConfig().fire(EventType.WIZARD_OUTSIDE_DONE);
        }
      });

      showContinueFooter();

      if (!currentStep.handlesNext()) {
        showFooterAsButton();
      } else {
        hideFooter();
      }
    } else if (step.getStepClass().equals(ChooseAddressStep.class)) {
      // A logged-in diner's saved addresses are refreshed each time the address step is displayed;
      // guests skip the refresh but both get the two tracking events.
      if (wizard.getCheckoutSession().isLoggedIn()) {
        getCoreHub().getConfig().fire(EventType.CHECKOUT_REFRESH_ADDRESS);
      }
      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_CONFIRM_PHONE_NUMBER, EventCategory.CUSTOM, new EventParams().put("Validated", String.valueOf(wizard.getCheckoutSession().isMarketingOptIn())));

      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          goNext();
        }
      });

      showContinueFooter();

      if (!currentStep.handlesNext()) {
        showFooterAsButton();
      } else {
        hideFooter();
      }

      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_CHOOSE_ADDRESS);
    } else if (step.getStepClass().equals(AddressIssueStep.class)) {
      hideFooter();
    } else if (step.getStepClass().equals(RoomNoStep.class)) {
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          // The room number is read from the step through a signal request and stored on the
          // wizard before moving forward, so an empty or unchanged field is passed on as is.
          getCoreHub().getConfig().requestSignal(EventType.CHECKOUT_GET_ROOM_NO, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType type, Object... objects) {
              wizard.setRoomNo(((String) objects[0]));
              goNext();
            }
          });
        }
      });

      showContinueFooter();
      showFooterAsButton();
    } else if (step.getStepClass().equals(OrderTrackingStep.class)) {
      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_TRACKING_NOTIFICATION_METHOD);

      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          getCoreHub().getConfig().requestSignal(EventType.CHECKOUT_GET_TRACKING_NOTIFICATIONS, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType type, Object... objects) {
              // The payload must be a non-null Boolean, since the cast unboxes it. The footer
              // shows its loader until setPushNotifications reports; on success the summary step
              // is added and the wizard moves on, on error the user stays with the loader cleared.
              boolean selected = ((boolean) objects[0]);
              footer.showLoading();
              wizard.setPushNotifications(selected, new CheckoutWizardData.Callback() {
                @Override
                public void onSuccess() {
                  footer.hideLoading(null);
                  // goToStep with true adds the summary step into the sequence before goNext moves
                  // to it.
                  goToStep(SummaryStep.class, true, stepBundle);
                  goNext();

                }

                @Override
                public void onError() {
                  footer.hideLoading(null);
                }
              });
            }
          });
        }
      });

      showContinueFooter();
      showFooterAsButton();
    } else if (step.getStepClass().equals(NotificationsStep.class)) {
      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_NOTIFICATION_METHOD);
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          getCoreHub().getConfig().requestSignal(EventType.CHECKOUT_GET_NOTIFICATIONS, new SignalBus.SignalListener() {
            @Override
            public void onSignalTriggered(EventType type, Object... objects) {
              // A selection of 0 means nothing was chosen, so the click is ignored; any other
              // value is passed with the edited email (objects[1]) to showDialog, and the wizard
              // moves to the summary only if that succeeds.
              int selection = ((int) objects[0]);
              if (selection == 0) {
                return;
              }

              String updatedEmail = ((String) objects[1]);
              footer.showLoading();
              wizard.showDialog(selection, updatedEmail, new CheckoutWizardData.Callback() {
                @Override
                public void onSuccess() {
                  footer.hideLoading(null);
                  goToStep(SummaryStep.class, true, stepBundle);
                  goNext();
                }

                @Override
                public void onError() {
                  footer.hideLoading(null);
                }
              });
            }
          });
        }
      });

      showContinueFooter();

      // The same request is made once on display so that the footer starts hidden when no
      // notification method is selected; later choices toggle it through
      // CHECKOUT_CHOOSE_NOTIFICATION.
      getCoreHub().getConfig().requestSignal(EventType.CHECKOUT_GET_NOTIFICATIONS, new SignalBus.SignalListener() {
        @Override
        public void onSignalTriggered(EventType type, Object... objects) {
          int selection = ((int) objects[0]);

          if (selection == 0) {
            hideFooter();
          } else {
            showFooterAsButton();
          }
        }
      });

    } else if (step.getStepClass().equals(SummaryStep.class)) {
      Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_SUMMARY);
      // For a scheduled order the payment steps are inserted after the summary and the footer
      // becomes a plain click labelled for payment methods; otherwise sliding the footer places
      // the order at once through sendOrder(false).
      if (wizard.isScheduled()) {
        showPaymentSteps();
        showPlaceOrderFooter();

        footer.setText(getContext().getString(R.string.checkout_orderSummary_footer_paymentMethods));
      } else {
        setFooterAction(new SlideInPlaceButton.ActionListener() {
          @Override
          public void onSlideComplete() {
            sendOrder(false);
          }
        });
      }

      showFooterAsButton();
    } else if (step.getStepClass().equals(PaymentsStep.class)) {
      // Only the slide action is set here; the footer's visibility is left as the previous step
      // set it, and the order is sent only if the payments step does not handle "next" itself.
      setFooterAction(new SlideInPlaceButton.ActionListener() {
        @Override
        public void onSlideComplete() {
          if (!currentStep.handlesNext()) {
            sendOrder(false);
          }
        }
      });
    } else if (step.getStepClass().equals(TermsValidationStep.class)) {
      // The terms step reverses the usual rule: the footer is shown only while the step handles
      // "next", and a click moves forward only in that case.
      if (!currentStep.handlesNext()) {
        hideFooter();
      } else {
        showFooterAsButton();
      }

      showContinueFooter();

      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          if (currentStep.handlesNext()) {
            goNext();
          }
        }
      });
    } else if (step.getStepClass().equals(ConfirmationPaymentsStep.class)) {

      // When payment is required the footer reads the discount amount before moving on; without
      // payment the footer becomes the slide-to-send confirmation action.
      if (wizard.requiresPayment()) {
        footer.setOnClickListener(new DebouncedClickListener() {
          @Override
          protected void doOnClick(View view) {
            if (!currentStep.handlesNext()) {
              footer.showLoading();
              // A quicker second click cancels the first request's handle; each continuation
              // compares against the handle captured for its own click, so only the latest click
              // hides the loader and acts.
              if (paymentTask != null) {
                paymentTask.cancel();
              }
              paymentTask = new CancellationTokenSource();
              final CancellationTokenSource currentPaymentTask = paymentTask;
              wizard.getDiscountAmount(paymentTask.getToken(), false).continueWith(new bolts.Continuation<Double, Void>() {
                @Override
                public Void then(bolts.Task<Double> task) {
                  if (currentPaymentTask.isCancellationRequested()) {
                    return null;
                  }
                  footer.hideLoading(null);
                  // An editable order moves to the next step, while a fixed one is submitted right
                  // away; the discount result itself is not read, and this runs whether the lookup
                  // succeeded or failed.
                  if (wizard.isEditable()) {
                    goNext();
                  } else {
                    submitPayment(false);
                  }
                  return null;
                }
              });
            }
          }
        });
        showContinueFooter();
      } else {
        showSendConfirmationFooter();
      }

      if (currentStep.handlesNext()) {
        hideFooter();
      } else {
        showFooterAsButton();
      }
    } else if (step.getStepClass().equals(ConfirmationInfoStep.class)) {
      // If the info step handles "next", the footer slides out and the send-confirmation action is
      // set up through the runnable given to slideOut; otherwise the footer is shown with that
      // action straight away.
      if (!currentStep.handlesNext()) {
        showFooterAsButton();
        showSendConfirmationFooter();
      } else {
        setFooterRunnable(new Runnable() {
          @Override
          public void run() {
            showSendConfirmationFooter();
          }
        });
      }
    } else if (step.getStepClass().equals(ConfirmationSentStep.class)) {
      // The sent step ends the flow: a plain Done button fires CART_CLOSE instead of moving to
      // another step.
      footer.setSlidingMode(false);
      footer.setText(getContext().getString(R.string.misc_done));
      footer.setOnClickListener(new DebouncedClickListener() {
        @Override
        protected void doOnClick(View view) {
          getCoreHub().getConfig().fire(EventType.CART_CLOSE);
        }
      });
      showFooterAsButton();
    } else {
      hideFooter();
    }
  }

  @Override
  public void destroy() {
    unregisterSignals();
  }

  @Override
  public void onSignalTriggered(EventType type, Object... objects) {
    // Every payload is read by position and cast without checks, so each sender must pass objects
    // in the order and types used here; a primitive cast of a null payload throws.
    switch (type) {
      case WIZARD_NAVIGATE_CONFIRMATION:
        handleNavigateConfirmation(objects[0]);
        break;
      case WIZARD_NAVIGATE_CHECKOUT:
        handleNavigateCheckout(objects[0]);
        break;
      case CHECKOUT_CHOOSE_ADDRESS:
        wizard.setCart(((CartCheckoutState) objects[0]));
        break;
      case CHECKOUT_PICK_LOCATION:
        wizard.setServiceType((Product) objects[0]);
        break;
      // These three events forward to the wizard without reading any payload.
      case CHECKOUT_CALL:
        wizard.onPause();
        break;
      case CHECKOUT_SHARE:
        wizard.onResume();
        break;
      case CHECKOUT_RATE:
        wizard.notifyChanged();
        break;
      case CHECKOUT_CHOOSE_NOTIFICATION:
        // A selection of 0 hides the footer and any other value shows it, matching the check done
        // when the notifications step is displayed.
        int selection = ((int) objects[0]);
        if (selection == 0) {
          hideFooter();
        } else {
          showFooterAsButton();
        }
        break;
      case CHECKOUT_TOGGLE_FAVORITE:
        wizard.setAgreed(((boolean) objects[0]));
        break;
      case WIZARD_DISABLE_SCROLL:
        // Scrolling is turned off and the navigation redrawn, so the user cannot swipe past the
        // current step until a result re-enables it.
        getNavigator().setScrollEnabled(false);
        updateNavigation();
        break;
      case WILLOPEN_TIME_CHOOSED:
        // The footer is shown only once the wizard reports a chosen time; a signal that arrives
        // before that leaves the footer as it was.
        if (wizard.isTimeChosen()) {
          footer.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
              goNext();
            }
          });
          showFooterAsButton();
        }
        break;
      case ARRIVAL_TIME_CHOOSED: {
        goNext();
      }
      break;
      case PROFILE_UPDATE: {
        // The profile values go into the shared bundle, so steps added after this point see the
        // new name and phone; steps already built keep their earlier bundle contents.
        UserInfo userInfo = getCoreHub().getCart();
        stepBundle.putString("name", userInfo.getName());
        stepBundle.putString("phone", userInfo.getPhone());
        stepBundle.putBoolean("phone_exists", userInfo.isMarketingOptIn());
      }
      break;
      case CHECKOUT_SHOW_FOOTER:
        // The footer is shown or hidden from a Boolean payload, which must not be null.
        boolean showFooter = (boolean) objects[0];
        if (showFooter) {
          showFooterAsButton();
        } else {
          hideFooter();
        }
        break;
      case CHECKOUT_SET_ROOM_NO:
        String room = ((String) objects[0]);
        wizard.setRoomNo(room);
        goNext();
        break;
      case ADD_COUPON: {
        // A coupon is applied when only the order is sent or when the second flag is false; a call
        // with the flag set to true does nothing here.
        if (objects.length == 1 || !(boolean) objects[1]) {
          wizard.applyPromotion(((Order3) objects[0])).continueWith(new bolts.Continuation<Boolean, Void>() {
            @Override
            public Void then(bolts.Task<Boolean> task) {
              // Success publishes the wizard's updated promotions through CHECKOUT_COUPON_ADDED; a
              // faulted task shows its error message as a long toast, and a cancelled one is
              // dropped without any feedback.
              if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                getCoreHub().getConfig().trigger(EventType.CHECKOUT_COUPON_ADDED, wizard.getPromotions());
              } else if (task.isFaulted()) {
                Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
              }
              return null;
            }
          });
        }
      }
      break;
      case CHECKOUT_GO_TO_PHONE:
        // Jumps back to the name/phone step by class, so the wizard can return to it from any
        // later step.
        goToStep(NamePhoneStep.class);
        break;
      case RESET_TERMS_INFO:
        // New terms info also clears the cart on the wizard, so the address must be chosen again;
        // RESET_ADDRESS clears it the same way and then asks for a cart refresh.
        wizard.setTermsInfo(((ContactInfo) objects[0]));
        wizard.setCart(null);
        break;
      case RESET_ADDRESS:
        wizard.setCart(null);
        refreshCart();
        break;
      case RESET_CHECKOUT_FLOW:
        resetCheckoutFlow();
        break;
      case CLOSE_CONFIRM_FLOW:
        resetToCart();
        break;
      case RESET_CONFIRM_FLOW:
        resetConfirmFlow();
        break;
      case TERMS_INFO_RETRIEVED:
        wizard.setTermsInfo(((ContactInfo) objects[0]));
        break;
      case SEND_CONFIRMATION_RETRY: {
        submitPayment(false);
      }
      break;
      case CHECKOUT_SET_FOOTER_LABEL:
        // A null second argument changes only the label. True turns the footer into the
        // slide-to-send action and false makes it a plain button, and in both cases the text from
        // objects[0] is set after.
        if (objects[1] != null) {
          if ((boolean) objects[1]) {
            showSendConfirmationFooter();
          } else {
            footer.setSlidingMode(false);
          }
        }
        footer.setText(((String) objects[0]));
        break;
      case CHECKOUT_CHOOSE_PAYMENT_TYPE:
        // A credit-card choice moves to the next step, while any other payment type turns the
        // footer into the slide-to-place action at once.
        boolean creditCardSelected = ((boolean) objects[0]);
        if (creditCardSelected) {
          goNext();
        } else {
          showNewPaymentFooter();
        }
        break;
      // The balance choice is stored before moving on, so the next step reads the updated value.
      case CHECKOUT_CHOOSE_INCLUDE_BALANCE:
        wizard.setIncludeBalance((boolean) objects[0]);
        goNext();
        break;
    }
  }

  @Override
  public void onSignalRequested(EventType type, SignalBus.SignalListener listener) {
    switch (type) {
      case GET_CHECKOUT_PROVIDER:
        // Requests are answered synchronously on the caller's listener; the provider reply also
        // carries the current step type so callers can tell where the wizard stands.
        listener.onSignalTriggered(EventType.GET_CHECKOUT_PROVIDER, wizard, getNavigator().getCurrentStepType());
        break;
      case GET_COUPON_PROVIDER:
        listener.onSignalTriggered(EventType.GET_COUPON_PROVIDER, wizard);
        break;
      case GET_CHECKOUT_RELOAD:
        // The listener receives the continuation task, not the order id; the retry starts right
        // away and its result is handled here.
        listener.onSignalTriggered(EventType.GET_CHECKOUT_RELOAD, requestCheckout().continueWith(new bolts.Continuation<String, Void>() {
          @Override
          public Void then(bolts.Task<String> task) {
            if (task.isFaulted()) {
              refreshState();
              ApiException apiException = ((ApiException) task.getError());

              // A failure that carries a redirect id opens the ThreeDSView; tokens from it are
              // stored on the wizard and the order is sent again with forceRefresh true, which
              // gets past the loading guard in sendOrder.
              if (!TextUtils.isEmpty(apiException.getRedirectId())) {
                show3DSecure(apiException.getRedirectId(), new ThreeDSView.OnTokenReceivedInterface() {
                  @Override
                  public void onTokens(String creditCardId, String cardToken) {
                    wizard.setContact(creditCardId, cardToken);
                    sendOrder(true);
                  }

                  @Override
                  public void onTokenError() {
                    new ConfirmDialog(getContext(), getContext().getResources().getString(R.string.app_name), getContext().getResources().getString(R.string.checkout_payment_errorScreen_title), getContext().getResources().getString(R.string.misc_cancel), getContext().getResources().getString(R.string.misc_ok), new DebouncedClickListener() {
                      @Override
                      protected void doOnClick(View view) {
                        footer.hideLoading(null);
                      }
                    }, new DebouncedClickListener() {
                      @Override
                      protected void doOnClick(View view) {
                        footer.hideLoading(null);
                      }
                    }).show();
                  }
                }, new CloseListener() {
                  @Override
                  public void close(CloseOptions options) {
                    threeDSView = null;
                    footer.hideLoading(null);
                    // Closing the ThreeDSView with anything other than a PaymentCloseContext, such
                    // as the CloseOptions(false) from handleBack, restores the slide-to-place
                    // action so the user can try again.
                    if (!(options instanceof PaymentCloseContext)) {
                      setFooterAction(new SlideInPlaceButton.ActionListener() {
                        @Override
                        public void onSlideComplete() {
                          sendOrder(false);
                        }
                      });
                    }
                  }
                });
              }
            }
            return null;
          }
        }));
        break;
    }
  }

  @Override
  public boolean handleBack() {
    // While a ThreeDSView is open, Back closes it and is consumed here, which runs its close
    // listener and clears the field.
    if (threeDSView != null) {
      threeDSView.close(new CloseOptions(false));
      return true;
    }

    // Back is also swallowed on the payments step while the footer is loading, so the user cannot
    // leave while an order request is running.
    if (getNavigator().getCurrentStepType().equals(PaymentsStep.class) && footer.isLoading()) {
      return true;
    }

    return super.handleBack();
  }

  public void refreshCart() {
    getCoreHub().getConfig().trigger(EventType.CART_REFRESH, wizard);
  }


  /**
   * Rebuilds the checkout: the cart is refreshed and the steps are cleared, then the wizard is
   * reset, position 1 is selected, and the steps from restoreState are shown; the same order is
   * used when the cart step reports goNext.
   */
  public void restartFlow() {
    refreshCart();
    clearSteps();
    wizard.reset();
    goToPosition(1);
    showSteps(wizard.restoreState(stepBundle));
  }

  private void show3DSecure(String redirectId, ThreeDSView.OnTokenReceivedInterface tokenReceivedInterface, CloseListener cardListener) {
    // A new view is created on each call; the field is what handleBack checks and the close
    // listeners set back to null.
    threeDSView = new ThreeDSView(getContext());
    threeDSView.setCardCloseInterface(cardListener);
    threeDSView.show(getContainer(), redirectId, tokenReceivedInterface);
  }

  private void showNewPaymentFooter() {
    setFooterAction(new SlideInPlaceButton.ActionListener() {
      @Override
      public void onSlideComplete() {
        sendOrder(false);
      }
    });
    showFooterAsButton();
  }

  /**
   * Sets the footer to its sliding mode with the new-order label and the given listener;
   * setContentWhenReady decides when the content is applied.
   */
  private void setFooterAction(final SlideInPlaceButton.ActionListener listener) {
    footer.setContentWhenReady(true, listener, getContext().getString(R.string.checkout_orderSummary_footerNew));
  }

  private void showSendConfirmationFooter() {
    footer.setContentWhenReady(true, new SlideInPlaceButton.ActionListener() {
      @Override
      public void onSlideComplete() {
        submitPayment(false);
      }
    }, getContext().getString(R.string.cart_sendConfirmation_footerLabel));
  }


  private void showContinueFooter() {
    footer.setText(getContext().getString(R.string.misc_continue));
    footer.setSlidingMode(false);
  }

  private void showConfirmFooter() {
    footer.setText(getContext().getString(R.string.cart_confirm_footerLabel));
    footer.setSlidingMode(false);
  }

  private void showPlaceOrderFooter() {
    // The place-order click fetches the available discounts, then the payment options with a fresh
    // couponTask handle, and moves on once the options task completes, whatever the outcome of
    // either request.
    footer.setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View view) {
        footer.showLoading();
        wizard.getAvailableDiscounts().continueWith(new bolts.Continuation<List<CardDetails>, Void>() {
          @Override
          public Void then(bolts.Task<List<CardDetails>> task) {
            // Cancelling the previous couponTask before replacing it leaves only the newest
            // options request with a live token.
            if (couponTask != null) {
              couponTask.cancel();
            }

            couponTask = new CancellationTokenSource();
            wizard.getPaymentOptions(couponTask.getToken(), true).continueWith(new bolts.Continuation<PriceInfo, Void>() {
              @Override
              public Void then(bolts.Task<PriceInfo> task) {
                footer.hideLoading(null);
                goNext();
                return null;
              }
            });

            return null;
          }
        });
      }
    });

    footer.setSlidingMode(false);
  }

  private void sendOrder(final boolean forceRefresh) {
    // A missing or blank phone stops the order with a dialog before any request; for example, a
    // phone of three spaces trims to empty and is refused.
    if (TextUtils.isEmpty(wizard.getCheckoutSession().getPhone()) || TextUtils.isEmpty(wizard.getCheckoutSession().getPhone().trim())) {
      new ConfirmDialog(getContext(), R.string.app_name, R.string.profileInfo_phoneRequired, R.string.misc_cancel, R.string.misc_ok, null, null).show();
      return;
    }
    Log.d("send order" , "footer.isLoading(): " + footer.isLoading());
    // A loading footer means an order request is already running, so a second slide is ignored
    // unless forceRefresh is set, as it is on the retry after the ThreeDSView returns tokens.
    if (footer.isLoading() && !forceRefresh) {
      return;
    }
    footer.showLoading();
    // Both flags are read before the request starts, so the success path applies the values the
    // wizard had at submit time, not values changed while waiting.
    final boolean isEditable = wizard.isEditable();
    final boolean isDonationEnabled = wizard.isTipEnabled(true);

    requestCheckout().continueWith(new bolts.Continuation<String, Void>() {
      @Override
      public Void then(bolts.Task<String> task) {
        // Any outcome other than a clean result is treated as failure. The error is cast to
        // ApiException and may be null.
        if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
          ApiException apiException = ((ApiException) task.getError());

          // A null error, as from a cancelled task, or an ApiException without a redirect id takes
          // the else branch below.
          if (apiException != null && !TextUtils.isEmpty(apiException.getRedirectId())) {
            show3DSecure(apiException.getRedirectId(), new ThreeDSView.OnTokenReceivedInterface() {
              @Override
              public void onTokens(String creditCardId, String cardToken) {
                wizard.setContact(creditCardId, cardToken);
                sendOrder(true);
              }

              @Override
              public void onTokenError() {
                new ConfirmDialog(getContext(), getContext().getResources().getString(R.string.app_name), getContext().getResources().getString(R.string.checkout_payment_errorScreen_title), getContext().getResources().getString(R.string.misc_cancel), getContext().getResources().getString(R.string.misc_ok), new DebouncedClickListener() {
                  @Override
                  protected void doOnClick(View view) {
                    footer.hideLoading(null);
                  }
                }, new DebouncedClickListener() {
                  @Override
                  protected void doOnClick(View view) {
                    footer.hideLoading(null);
                  }
                }).show();
              }
            }, new CloseListener() {
              @Override
              public void close(CloseOptions options) {
                threeDSView = null;
                footer.hideLoading(null);
                // As in the reload handler, only a close that is not a PaymentCloseContext puts
                // the slide-to-place action back.
                if (!(options instanceof PaymentCloseContext)) {
                  setFooterAction(new SlideInPlaceButton.ActionListener() {
                    @Override
                    public void onSlideComplete() {
                      sendOrder(false);
                    }
                  });
                }
              }
            });
          } else {
            // Without a redirect the flow still moves to the after-send step, which gets the
            // shared bundle that requestCheckout filled with app_error and the error details; the
            // bundle is then replaced, so the step keeps the one with the errors.
            markStepDone();
            goToStep(AfterSendOrderStep.class, false, stepBundle);
            goNext();
            clearCheckoutState();
          }

          footer.hideLoading(null);
        } else {
          if (isDonationEnabled) {
            // With tips enabled at submit time, donation is set to the captured editable flag; for
            // example, tips on and a non-editable order gives setDonationEnabled(false).
            wizard.setDonationEnabled(isEditable);
          }
          markStepDone();
          goToStep(AfterSendOrderStep.class, false, stepBundle);
          goNext();
          // the order is placed: Back leaves the checkout, not the steps of an order sent
          lockNavigation();
          clearCheckoutState();
          Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_THANK_YOU);
        }
        return null;
      }
    });
  }

  private bolts.Task<Void> submitPayment(boolean forceRefresh) {
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    // The label is saved before the loader replaces it, so a failed submission can put the
    // original text back.
    final String originalFooterText = footer.getText();

    if (footer.isLoading() && !forceRefresh) {
      completion.setCancelled();
      return completion.getTask();
    }

    footer.showLoading();
    // Any earlier order request's handle gets cancel() before it is replaced. Only the newest handle is
    // kept in orderTask.
    if (orderTask != null) {
      orderTask.cancel();
    }

    orderTask = new CancellationTokenSource();
    // These three flags are captured before the request, so the outcome is judged against the
    // state at submit time.
    final boolean isEditable = wizard.isEditable();
    final boolean isDonationEnabled = wizard.isTipEnabled(false);
    final boolean isPaymentRequired = wizard.requiresPayment();

    wizard.submitOrder(true, orderTask.getToken()).continueWith(new bolts.Continuation<Void, Void>() {
      @Override
      public Void then(bolts.Task<Void> task) {
        footer.hideLoading(null);
        // The loader is cleared first for every outcome; a failure is judged the same way as in
        // sendOrder, but a null error or one that is not an ApiException gets no message.
        if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
          ApiException apiException = null;

          // The instanceof check guards the cast, unlike in sendOrder, so an unrelated exception
          // leaves apiException null and only fails the returned task.
          if (task.getError() != null && task.getError() instanceof ApiException) {
            apiException = ((ApiException) task.getError());
          }

          if (apiException != null) {
            if (!TextUtils.isEmpty(apiException.getRedirectId())) {
              show3DSecure(apiException.getRedirectId(), new ThreeDSView.OnTokenReceivedInterface() {
                @Override
                public void onTokens(String creditCardId, String cardToken) {
                  wizard.setContact(creditCardId, cardToken);
                  submitPayment(true);
                }

                @Override
                public void onTokenError() {
                  new ConfirmDialog(getContext(), getContext().getResources().getString(R.string.app_name), getContext().getResources().getString(R.string.checkout_payment_errorScreen_title), getContext().getResources().getString(R.string.misc_cancel), getContext().getResources().getString(R.string.misc_ok), new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View view) {
                      footer.hideLoading(null);
                    }
                  }, new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View view) {
                      footer.hideLoading(null);
                    }
                  }).show();
                }
              }, new CloseListener() {
                @Override
                public void close(CloseOptions options) {
                  threeDSView = null;
                  footer.hideLoading(null);
                  if (!(options instanceof PaymentCloseContext)) {
                    showSendConfirmationFooter();
                  }
                }
              });
            } else if (apiException.getErrorType() == ErrorType.PAYMENT_ERROR && apiException.getCode() == CheckoutError.CVV_ISSUE.getCode()) {
              getCoreHub().getConfig().fire(EventType.REQUEST_CVV);
            } else if (apiException.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
              Toast.makeText(getContext(), getContext().getString(R.string.error_serverDown), Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(getContext(), apiException.getMessage(), Toast.LENGTH_LONG).show();
            }
          }

          // A faulted task passes its error to the returned task; a cancelled or unfinished one
          // cancels it.
          if (task.isFaulted()) {
            completion.setError(task.getError());
          } else {
            completion.setCancelled();
          }
          footer.setText(originalFooterText);
        } else {
          // The sent-confirmation step replaces the current one unless payment is not required and
          // the order is editable; for example, required false and editable true gives
          // showingNotification(false), which only moves forward.
          showingNotification(!(!isPaymentRequired && isEditable));
          wizard.getCompletion();
          // The selection is cleared only when payment was required and the order was editable,
          // both as captured before the request.
          if (isPaymentRequired && isEditable) {
            wizard.clearSelection();
          }

          if (isDonationEnabled) {
            wizard.setDonationEnabled(isEditable);
          }

          completion.setResult(null);
        }

        return null;
      }
    });

    return completion.getTask();
  }


  private void showingNotification(boolean showConfirm) {
    if (showConfirm) {
      replaceStep(ConfirmationSentStep.class);
    }
    goNext();
    final int stepsSize = getStepCount();

    // With more than two steps, after 800 ms goToPosition(1, count - 1) is called; for example,
    // five steps give goToPosition(1, 4). With two or fewer steps only the forward move happens.
    if (stepsSize > 2) {
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          goToPosition(1, stepsSize - 1);
        }
      }, 800);
    }
  }

  public void resetToCart() {
    // The page is reset to the sent step followed by the cart at index 0, then moved forward. The
    // footer click is removed so it cannot act on the new steps, and after 800 ms goToPosition(0,
    // 1) is called.
    List<WizardPage.Step> steps = new ArrayList<>();
    steps.add(new WizardPage.Step(ConfirmationSentStep.class));
    steps.add(new WizardPage.Step(CartStep.class));
    resetSteps(steps, 0);

    footer.setOnClickListener(null);
    goNext();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        goToPosition(0, 1);
      }
    }, 800);
  }


  private bolts.Task<String> requestCheckout() {
    // The returned task completes only through the placeOrder callback below, with the order id on
    // success and the ApiException, or cancellation, on failure.
    final bolts.Task.TaskCompletionSource completion = bolts.Task.create();
    // A new order is placed only when there is no earlier handle, or when its isCancellationRequested() is false.
    // Otherwise the returned task is never completed from here.
    if (checkoutTask == null || !checkoutTask.isCancellationRequested()) {
      // The earlier handle is cancelled before a new one replaces it; the new handle itself is not
      // passed to placeOrder.
      if (checkoutTask != null) {
        checkoutTask.cancel();
      }

      // drop the results of a previous checkout attempt
      stepBundle.remove("is_favorite");
      stepBundle.remove("order_id");
      stepBundle.remove("restaurant_id");
      stepBundle.remove("app_error");
      stepBundle.remove("has_payment");
      stepBundle.remove("payment_subtype_error");
      stepBundle.remove("stock_issues");

      checkoutTask = new CancellationTokenSource();
      wizard.placeOrder(new CheckoutService.CheckoutCallback() {
        @Override
        public void onCheckoutSuccess(String orderId) {
          // On success the bundle gets the wizard's isLoading value under is_favorite, the order
          // id, and the current restaurant's id, before the task completes so continuations can
          // read them.
          stepBundle.putBoolean("is_favorite", wizard.isLoading());
          stepBundle.putString("order_id", orderId);
          stepBundle.putString("restaurant_id", getCoreHub().getCurrentRestaurant().getId());
          completion.setResult(orderId);
        }

        @Override
        public void onCheckoutError(ApiException e) {
          // app_error always gets a value on failure; payment errors add has_payment and the error
          // code, stock errors add the issue list, and communication errors replace the message
          // with the server-down string.
          stepBundle.putString("app_error", e != null ? e.getMessage() : "");
          if (e != null) {
            if (e.getErrorType() == ErrorType.PAYMENT_ERROR) {
              stepBundle.putBoolean("has_payment", true);
              stepBundle.putInt("payment_subtype_error", e.getCode());
            } else if (e.getErrorType() == ErrorType.STOCK_ERROR) {
              stepBundle.putSerializable("stock_issues", ((ArrayList) e.getIssues()));
            } else if (e.getErrorType() == ErrorType.SERVER_COMMUNICATION_ERROR) {
              stepBundle.putString("app_error", getContext().getString(R.string.error_serverDown));
            }
          }
          // The task fails with the exception, or is cancelled when none is given. Callers cast
          // the task's error to ApiException.
          if (e != null) {
            completion.setError(e);
          } else {
            completion.setCancelled();
          }
        }
      });
    }

    return completion.getTask();
  }

  /**
   * Must stay in step with the constructor: each event subscribed there is unsubscribed here, and
   * the request handlers are removed by the same simple-name key.
   */
  private void unregisterSignals() {
    getCoreHub().getConfig().unsubscribeObject(EventType.WIZARD_NAVIGATE_CONFIRMATION, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.WIZARD_NAVIGATE_CHECKOUT, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_CALL, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_SHARE, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_RATE, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_PICK_LOCATION, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_CHOOSE_ADDRESS, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_CHOOSE_NOTIFICATION, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_TOGGLE_FAVORITE, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.WIZARD_DISABLE_SCROLL, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.WILLOPEN_TIME_CHOOSED, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.ARRIVAL_TIME_CHOOSED, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.PROFILE_UPDATE, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_SHOW_FOOTER, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_SET_ROOM_NO, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.ADD_COUPON, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_GO_TO_PHONE, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.RESET_TERMS_INFO, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.RESET_ADDRESS, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.RESET_CHECKOUT_FLOW, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.RESET_CONFIRM_FLOW, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CLOSE_CONFIRM_FLOW, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.TERMS_INFO_RETRIEVED, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.SEND_CONFIRMATION_RETRY, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_SET_FOOTER_LABEL, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_CHOOSE_PAYMENT_TYPE, this);
    getCoreHub().getConfig().unsubscribeObject(EventType.CHECKOUT_CHOOSE_INCLUDE_BALANCE, this);

    getCoreHub().getConfig().unregisterRequestHandler(EventType.GET_CHECKOUT_PROVIDER, CheckoutWizardPage.class.getSimpleName());
    getCoreHub().getConfig().unregisterRequestHandler(EventType.GET_COUPON_PROVIDER, CheckoutWizardPage.class.getSimpleName());
    getCoreHub().getConfig().unregisterRequestHandler(EventType.GET_CHECKOUT_RELOAD, CheckoutWizardPage.class.getSimpleName());
  }

  private void resetCheckoutFlow() {
    // Nothing happens for a guest; for a logged-in diner the steps become the cart plus
    // restoreState's steps, and resetSteps is given index 1.
    if (getCoreHub().getCart().isLoggedIn()) {
      WizardPage.Builder builder = new WizardPage.Builder();
      builder.addStep(CartStep.class, false);
      List<WizardPage.Step> steps = builder.build();
      steps.addAll(wizard.restoreState(stepBundle));
      resetSteps(steps, 1);
    }
  }

  private void resetConfirmFlow() {
    if (getCoreHub().getCart().isLoggedIn()) {
      WizardPage.Builder builder = new WizardPage.Builder();
      builder.addStep(CartStep.class, false);
      List<WizardPage.Step> steps = builder.build();
      // Same as resetCheckoutFlow, but the steps after the cart come from saveState, the same list
      // the confirmation flow shows from the cart.
      steps.addAll(wizard.saveState(stepBundle));
      resetSteps(steps, 1);
    }
  }

  private void handleNavigateCheckout(Object data) {
    // Any payload that is not a StepResult is ignored. A result is checked in this order: goNext,
    // goBack, complete, and otherwise the step is treated as incomplete.
    if (data instanceof StepResult) {
      StepResult stepResult = (StepResult) data;
      if (stepResult.isGoNext()) {
        // Leaving the cart resets the wizard, selects position 1, shows the restored checkout
        // steps, and then falls through to the goNext at the end.
        if (getNavigator().getCurrentStepType().equals(CartStep.class)) {
          wizard.reset();
          goToPosition(1);
          showSteps(wizard.restoreState(stepBundle));
        } else if (getNavigator().getCurrentStepType().equals(ChooseAddressStep.class)) {
          getNavigator().setScrollEnabled(true);
          markStepDone();

          // A cart inside the service area that is neither express nor contactless goes straight
          // to the location flow; any other case opens the address issue step.
          if (wizard.getCurrentCart().getFulfillment() == CheckoutActivity.AddressStatus.INSIDE
              && !wizard.getCurrentCart().isExpress() && !wizard.getCurrentCart().isContactless()) {
            openLocationFlow();
          } else {
            // The current cart's values are copied into the bundle under the keys the address
            // issue step is given; send_anyway is true when the wizard reports no error.
            stepBundle.putBoolean("address_outside", wizard.getCurrentCart().getFulfillment() == CheckoutActivity.AddressStatus.OUTSIDE);
            stepBundle.putBoolean("send_anyway", !wizard.isError());
            stepBundle.putSerializable("selected_address", wizard.getCurrentCart().getCart());
            stepBundle.putBoolean("order_below_minimum", wizard.getCurrentCart().isExpress());
            stepBundle.putDouble("minimum_order_value", wizard.getCurrentCart().getServiceFee());
            stepBundle.putDouble("needed_order_value", wizard.getCurrentCart().getDeliveryFee());
            stepBundle.putBoolean("is_closed", wizard.getCurrentCart().isContactless());

            // The issue step is inserted right after the current one, at getStepIndex() + 1, so
            // the goNext below lands on it.
            goToStep(AddressIssueStep.class, false, getStepIndex() + 1, stepBundle);
          }
        } else if (getNavigator().getCurrentStepType().equals(AddressIssueStep.class)) {
          // An address now inside the area, or a result whose extra is true, moves on through the
          // location flow; otherwise the issue step gets the updated bundle and the wizard stays
          // where it is.
          if ((wizard.getCurrentCart().getFulfillment() == CheckoutActivity.AddressStatus.INSIDE) || stepResult.getExtra()) {
            markStepDone();
            refreshState();
            openLocationFlow();
          } else {
            stepBundle.putBoolean("address_outside", wizard.getCurrentCart().getFulfillment() == CheckoutActivity.AddressStatus.OUTSIDE);
            getCurrentStep().setBundle(stepBundle);
            return;
          }
        } else if (getNavigator().getCurrentStepType().equals(OrderTrackingStep.class)) {
          // After order tracking or notifications the summary is added, with the payment steps for
          // a scheduled order, before goNext moves to it.
          goToStep(SummaryStep.class, true, stepBundle);

          if (wizard.isScheduled()) {
            showPaymentSteps();
          }
        } else if (getNavigator().getCurrentStepType().equals(NotificationsStep.class)) {
          goToStep(SummaryStep.class, true, stepBundle);

          if (wizard.isScheduled()) {
            showPaymentSteps();
          }
        } else if (getNavigator().getCurrentStepType().equals(LoginStep.class)) {
          if (getCoreHub().getCart().isLoggedIn()) {
            // A diner who signed up here refreshes state, then goes on with the terms as a guest
            // does (the goNext at the end of this method).
            refreshState();
          }

          termsAfterLogin = true;
          checkTermsValidation();
        } else if (getNavigator().getCurrentStepType().equals(PaymentsStep.class)) {
          // A guest reaching the end of the payments step gets a payment login step inserted
          // first; a logged-in diner moves straight on.
          if (!getCoreHub().getCart().isLoggedIn()) {
            goToStep(PaymentLoginStep.class, true, stepBundle);
          }
        } else if (getNavigator().getCurrentStepType().equals(PaymentLoginStep.class)) {
          // A successful payment login refreshes state and returns without goNext, so the wizard
          // does not move forward here.
          if (getCoreHub().getCart().isLoggedIn()) {
            refreshState();
            return;
          }
        }

        // Shared forward move for every goNext branch that did not return above.
        goNext();
      } else if (stepResult.isGoBack()) {
        goBack();
      } else if (stepResult.isComplete()) {
        getNavigator().setScrollEnabled(true);
        showFooterAsButton();
        goNext();
      } else {
        // A result that is neither next, back nor complete locks the step: scrolling off,
        // navigation redrawn, footer hidden.
        getNavigator().setScrollEnabled(false);
        updateNavigation();
        hideFooter();
      }
    }
  }

  private void handleNavigateConfirmation(Object data) {
    if (data instanceof StepResult) {
      StepResult stepResult = (StepResult) data;
      if (stepResult.isGoNext()) {
        // Leaving the cart for confirmation resets the wizard and shows saveState's steps from
        // position 1, then moves forward through the goNext at the end.
        if (getNavigator().getCurrentStepType().equals(CartStep.class)) {
          wizard.reset();
          goToPosition(1);
          showSteps(wizard.saveState(stepBundle));
        } else if (getNavigator().getCurrentStepType().equals(ConfirmationPaymentsStep.class)) {
          // A guest is sent to the payment login step. A logged-in diner who must pay gets the
          // info step in place of the current one with the sent step after it, and one who need
          // not pay simply moves on.
          if (!getCoreHub().getCart().isLoggedIn()) {
            markStepDone();
            goToStep(ConfirmationPaymentLoginStep.class, true, stepBundle);
            Analytics.getInstance().track(AnalyticsEvent.CONFIRM_AUTHENTICATION_SHOWN);
          } else {
            if (wizard.requiresPayment()) {
              replaceStep(ConfirmationInfoStep.class);

              goToStep(ConfirmationSentStep.class, true, stepBundle);
            }
          }
        } else if (getNavigator().getCurrentStepType().equals(ConfirmationPaymentLoginStep.class)) {
          // After login the confirmation is marked done, the terms step is added when terms are
          // available, then the info step when payment is required, and finally the sent step; the
          // method returns without goNext.
          if (getCoreHub().getCart().isLoggedIn()) {
            markConfirmationDone();
            checkTermsValidation();

            if (wizard.requiresPayment()) {
              goToStep(ConfirmationInfoStep.class, true, stepBundle);
            }

            goToStep(ConfirmationSentStep.class, true, stepBundle);
            return;
          }
        } else if (getNavigator().getCurrentStepType().equals(ConfirmationSentStep.class)) {
          // From the sent step the flow goes back to the cart instead of moving forward.
          resetToCart();
          return;
        }

        goNext();
      } else if (stepResult.isGoBack()) {
        goBack();
      } else if (stepResult.isComplete()) {
        getNavigator().setScrollEnabled(true);
        showFooterAsButton();
        goNext();
      } else {
        getNavigator().setScrollEnabled(false);
        updateNavigation();
        hideFooter();
      }
    }
  }

  private void checkTermsValidation() {
    ContactInfo contactInfo = wizard.getTermsContent();
    // The terms step is added only when the terms are present and available; null terms leave the
    // steps unchanged.
    if (contactInfo != null && contactInfo.isAvailable()) {
      goToStep(TermsValidationStep.class, true, stepBundle);
    }
  }

  @Override
  public void goNext() {
    // The keyboard is hidden at once, while the actual move runs 200 ms later; code after a goNext
    // call in this class therefore runs before the step changes.
    CoreUtils.hideKeyboard(footer);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        CheckoutWizardPage.super.goNext();
      }
    }, 200);
  }

  private void openLocationFlow() {
    Analytics.getInstance().track(AnalyticsEvent.CHECKOUT_CONFIRM_LOCATION);
    UserInfo userInfo = wizard.getCheckoutSession();
    // The steps after the address (the time reads its zone, the room its hotel, the terms) come
    // back now that it is chosen; the steps already in place are not added twice.
    for (WizardPage.Step step : wizard.restoreState(stepBundle)) {
      goToStep(step.getStepClass(), false, step.getBundle());
    }
    // The terms step is added here only when the login step has set the flag.
    if (termsAfterLogin) {
      checkTermsValidation();
    }
    // With a notification method set, a visible wizard goes to order tracking with the diner's
    // flags as its mode, and otherwise to the summary plus payment steps; without one, the
    // notifications step gets the login state, flags and address.
    if (wizard.hasNotificationMethod()) {
      if (wizard.isVisible()) {
        stepBundle.putInt("order_tracking_step_mode", userInfo.getFlags());
        goToStep(OrderTrackingStep.class, true, stepBundle);
      } else {
        goToStep(SummaryStep.class, true, stepBundle);

        if (wizard.isScheduled()) {
          showPaymentSteps();
        }
      }
    } else {
      stepBundle.putBoolean("notifications_step_is_logged_in", userInfo.isLoggedIn());
      stepBundle.putInt("notifications_step_mode", userInfo.getFlags());
      stepBundle.putString("notifications_step_email", userInfo.getAddress());
      goToStep(NotificationsStep.class, true, stepBundle);
    }
  }

  private void showPaymentSteps() {
    // The payment type and balance steps come first only when the summary is ready; the payments
    // step is added in every case.
    if (wizard.isSummaryReady()) {
      goToStep(PaymentTypeStep.class, true, stepBundle);
      goToStep(IncludeBalanceStep.class, true, stepBundle);
    }

    goToStep(PaymentsStep.class, true, stepBundle);
  }

  private void showFooterAsButton() {
    footer.slideIn();
    // The padding matches the footer's height, so the last content of a step stays above the
    // button.
    setBottomPadding(footer.getFooterHeight());
  }

  private void hideFooter() {
    setFooterRunnable(null);
  }

  /**
   * The runnable goes to slideOut with the footer's height passed to animateBottomPadding;
   * hideFooter passes null, so nothing else happens once the footer is hidden.
   */
  private void setFooterRunnable(final Runnable runnable) {
    footer.slideOut(runnable);
    animateBottomPadding(footer.getFooterHeight());
  }

  /**
   * The step shown now keeps the bundle it was given; the next checkout starts with an empty one.
   */
  private void clearCheckoutState() {
    // Called after the after-send step has been added with the old bundle, so order_id and the
    // other results stay with that step.
    stepBundle = new Bundle();
  }

  private CheckoutScreen getCoreHub() {
    // The session is looked up from the CoreManager singleton on every call, never cached, so the
    // page always reaches the current session's bus, cart and restaurant.
    return CoreManager.getInstance().getSession();
  }
}
