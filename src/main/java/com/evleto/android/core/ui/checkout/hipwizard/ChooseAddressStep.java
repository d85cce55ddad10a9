/*
 * Shows the saved addresses as a list inside a checkout wizard step. The user can pick one, add a
 * new one through a nested walker, or scan a hotel QR code to fetch and save that hotel's address.
 * The constructor gets a CheckoutConfigurationProvider by request, and the list is rebuilt from it
 * on every refresh. Add and refresh signals from the bus redraw the list. The walker and scanner
 * fields hold the nested views that a back press goes to first. destroy cancels pending hotel
 * fetches and drops both bus subscriptions.
 */
package com.evleto.android.core.ui.checkout.hipwizard;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evleto.android.core.R;
import com.evleto.android.core.model.GeoAddress;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.ItemCatalog;
import com.evleto.android.core.action.ScanType;
import com.evleto.android.core.presenter.EventType;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.presenter.SignalBus;
import com.evleto.android.core.qrcode.QrCodeScanner;
import com.evleto.android.core.ui.cart.CartCheckoutState;
import com.evleto.android.core.ui.checkout.AddressListView2;
import com.evleto.android.core.ui.checkout.CheckoutActivity;
import com.evleto.android.core.ui.checkout.hipwizard.navigation.StepResult;
import com.evleto.android.core.ui.checkout.hipwizard.walkers.ChooseAddressWalker;
import com.evleto.android.core.ui.widgets.wizard.WizardStepView;
import com.lormevo.android.widgets.Completable;
import com.lormevo.android.widgets.walker.StepWalker;

public class ChooseAddressStep extends WizardStepView implements SignalBus.SignalListener, AddressListView2.AddressSelectionListener, Completable {

    /**
     * Also serves as the subscription key on the signal bus, so every unsubscribe for this step
     * must pass the same value.
     */
    private static final String TAG = "ChooseAddressStep";

    private AddressListView2 addressListView;
    private CheckoutConfigurationProvider checkoutConfigurationProvider;
    /**
     * The nested walker for adding or completing an address. It is non-null only while that flow
     * is shown in cca_container, and is cleared when back runs out or a new address arrives.
     */
    private StepWalker walker;
    /**
     * Its token goes to each hotel address fetch that scanAddress starts, and destroy cancels it.
     */
    private CancellationTokenSource cancellationTokenSource;
    /**
     * Assigned by scanAddress and kept afterwards. handleBack gives it the first chance to consume
     * a back press.
     */
    private QrCodeScanner qrCodeScanner;

    public ChooseAddressStep(Context context) {
        this(context, null);
    }

    public ChooseAddressStep(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChooseAddressStep(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ckt_choose_address, this);

        // Any earlier registration under TAG is removed before subscribing, so building the step
        // again keeps one entry for this tag.
        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_ADD_ADDRESS, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CHECKOUT_ADD_ADDRESS, TAG, this);

        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_REFRESH_ADDRESS, TAG);
        getSandBox().getSignalBus().subscribe(EventType.CHECKOUT_REFRESH_ADDRESS, TAG, this);

        // The provider is used a few lines below, so the reply must reach onSignalTriggered and
        // set checkoutConfigurationProvider during this call.
        getSandBox().getSignalBus().requestSignal(EventType.GET_CHECKOUT_PROVIDER, this);

        addressListView = new AddressListView2(context);
        // The list starts from the provider's cart items.
        addressListView.setAddresses(checkoutConfigurationProvider.getCartItems());

        // If a cart is current, its address is preselected with the flag false. The add-address
        // path passes true instead.
        if (checkoutConfigurationProvider.getCurrentCart() != null) {
            addressListView.selectAddressById(checkoutConfigurationProvider.getCurrentCart().getCart(), false);
        }

        addressListView.setSelectAddressInterface(this);
        addView(addressListView, 0);

        // Created last. Only scanAddress and destroy use it.
        cancellationTokenSource = new CancellationTokenSource();
    }

    @Override
    public void destroy() {
        super.destroy();

        // Cancelling first lets an in-flight hotel fetch end as cancelled, and the second
        // continuation in scanAddress skips cancelled tasks.
        cancellationTokenSource.cancel();

        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_ADD_ADDRESS, TAG);
        getSandBox().getSignalBus().unsubscribe(EventType.CHECKOUT_REFRESH_ADDRESS, TAG);
    }

    @Override
    public boolean handlesNext() {
        // Returns true while the provider has no current cart; once one exists, this returns
        // false.
        return checkoutConfigurationProvider.getCurrentCart() == null;
    }

    /**
     * Back first closes the hotel scanner while it shows, then goes to the nested walker; when the
     * walker cannot step back further it is torn down, and back is still consumed so the list
     * shows again.
     */
    @Override
    public boolean handleBack() {
        if (qrCodeScanner != null && qrCodeScanner.handleBack()) {
            return true;
        }
        if (walker != null) {
            if (!walker.handleBack()) {
                walker.clearAll();
                walker = null;
            }
            return true;
        } else {
            getSandBox().getSignalBus().fire(EventType.RESET_ADDRESS);
            return false;
        }
    }

    @Override
    public void onSignalTriggered(EventType event, Object... args) {
        switch (event) {
            case GET_CHECKOUT_PROVIDER:
                // This is the reply to the constructor's request, and it must arrive before any
                // other case runs.
                checkoutConfigurationProvider = (CheckoutConfigurationProvider) args[0];
                break;
            case CHECKOUT_ADD_ADDRESS:
                // The list is rebuilt first so that the new address (args[0]) is present when it
                // is selected with the flag true. Any open walker is then closed so the list shows
                // again.
                refresh();
                addressListView.selectAddressById((Address3) args[0], true);
                if (walker != null) {
                    walker.clearAll();
                    walker = null;
                }
                break;
            case CHECKOUT_REFRESH_ADDRESS:
                refresh();
                break;
        }
    }

    @Override
    public void selectAddress(CartCheckoutState cart) {

        // A cart whose fulfillment is NOT_USED opens ChooseAddressWalker with the flags true and
        // false. The cart itself is not passed on; the walker gets only the step's bundle.
        if (cart.getFulfillment() == CheckoutActivity.AddressStatus.NOT_USED) {
            getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));
            walker = new ChooseAddressWalker((ViewGroup) findViewById(R.id.cca_container),
                    bundle, this, true, false);
            walker.next();
        } else {
            // Any other fulfillment announces the chosen cart and moves the wizard on with
            // GO_NEXT.
            getSandBox().getSignalBus().trigger(EventType.CHECKOUT_CHOOSE_ADDRESS, cart);
            getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(StepResult.StepAction.GO_NEXT));
        }

    }

    @Override
    public void addAddress() {
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(false));
        // Uses the same walker as selectAddress, but with the first flag false.
        walker = new ChooseAddressWalker((ViewGroup) findViewById(R.id.cca_container),
                bundle, this, false, false);
        walker.next();
    }

    @Override
    public void scanAddress() {
        // A new scanner is made on each call and laid over the activity's content view, so it
        // covers the whole screen rather than just this step.
        qrCodeScanner = new QrCodeScanner(getContext());
        qrCodeScanner.show((ViewGroup)getRootView().findViewById(android.R.id.content));
        qrCodeScanner.scan(ScanType.HOTEL).continueWithTask(new Continuation<Intent, Task<GeoAddress>>() {
            @Override
            public Task<GeoAddress> then(Task<Intent> task) {
                return loadHotelAddress(task);
            }

            public Task<GeoAddress> loadHotelAddress(Task<Intent> task) {
                // A faulted scan shows the error message as a long toast and returns null, so the
                // next continuation finds no address.
                if (task.isFaulted()) {
                    Toast.makeText(getContext(), task.getError().getMessage(), Toast.LENGTH_LONG).show();
                    return null;
                } else {
                    Intent intent = null;
                    // Only a scan that completed and was not cancelled reads the "Hotel" extra and
                    // fetches that hotel's address with the step's cancellation token.
                    if (task.isCompleted() && !task.isCancelled()) {
                        intent = task.getResult();
                        ItemCatalog hotel = (ItemCatalog) intent.getSerializableExtra("Hotel");
                        return getSandBox().getHotelService().fetchAddress(hotel, cancellationTokenSource.getToken());
                    }
                }
                return null;
            }
        }).continueWith(new Continuation<GeoAddress, Object>() {
            @Override
            public Object then(Task<GeoAddress> task) {
                // A non-null address is saved through the session service with no callback, and
                // the list is then rebuilt to show it.
                if (task.getResult() != null && task.isCompleted() && !task.isCancelled()) {
                    getSandBox().getSessionService().saveOrder((Address3) task.getResult(), (SessionService.OrderLookupCallback) null);
                    refresh();
                }
                return null;
            }
        });
    }

    @Override
    public void done() {
        // Called when the nested walker finishes, and reports StepResult(true) to the wizard.
        getSandBox().getSignalBus().trigger(EventType.WIZARD_NAVIGATE_CHECKOUT, new StepResult(true));
    }

    /**
     * Repeats the constructor's setup, so the list and its selection match the provider after an
     * add, a refresh or a scan.
     */
    private void refresh() {
        addressListView.setAddresses(checkoutConfigurationProvider.getCartItems());

        if (checkoutConfigurationProvider.getCurrentCart() != null) {
            addressListView.selectAddressById(checkoutConfigurationProvider.getCurrentCart().getCart(), false);
        }
    }
}
