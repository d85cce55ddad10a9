/*
 * setAddresses rebuilds the list from scratch: one AddressItemView per CartCheckoutState, kept
 * index-aligned in items and views, then the add and scan buttons that call the listener.
 * Selection goes through selectAddressById, which checks the matching rows, unchecks the rest and
 * can notify the listener. A tap on a row calls it with notify true. The listener must be set
 * before any button or row is tapped.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.cart.CartCheckoutState;
import com.evleto.android.core.ui.widgets.address.AddressItemView;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkout's list of addresses, each with its delivery status, then the buttons to add an
 * address and to scan a hotel code. A tap picks the address.
 */
public class AddressListView2 extends LinearLayout {

    public interface AddressSelectionListener {
        void selectAddress(CartCheckoutState cart);

        void addAddress();

        void scanAddress();
    }

    /**
     * items and views run in parallel: index i of each belongs to the same row.
     */
    private final List<CartCheckoutState> items = new ArrayList<>();
    private final List<AddressItemView> views = new ArrayList<>();
    private AddressSelectionListener listener;

    public AddressListView2(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setSelectAddressInterface(AddressSelectionListener listener) {
        this.listener = listener;
    }

    public void setAddresses(List<CartCheckoutState> addresses) {
        removeAllViews();
        items.clear();
        views.clear();
        if (addresses != null) {
            for (final CartCheckoutState item : addresses) {
                AddressItemView view = new AddressItemView(getContext());
                // An outside address shows the outside message and is bound with outside set to
                // true, but it still takes taps.
                boolean outside = item.getFulfillment() == CheckoutActivity.AddressStatus.OUTSIDE;
                view.bind(item.getCart(), outside ? getContext().getString(R.string.checkout_addressOutside_messageOut) : null, outside);
                // Every row starts unchecked until selectAddressById checks one.
                view.setChecked(false);
                view.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View v) {
                        // The tap selects by address match, not by position, so every row matching
                        // the tapped address is checked.
                        selectAddressById(item.getCart(), true);
                    }
                });
                items.add(item);
                views.add(view);
                addView(view);
            }
        }
        addButton(R.string.checkout_address_add, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                listener.addAddress();
            }
        });
        addButton(R.string.checkout_address_scanHotel, new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                listener.scanAddress();
            }
        });
    }

    /**
     * Checks the row of the given address; with notify the listener gets its cart state.
     */
    public void selectAddressById(Address3 address, boolean notify) {
        for (int i = 0; i < items.size(); i++) {
            Address3 cart = items.get(i).getCart();
            // Rows match on getLatitudeBits alone. Two addresses with equal bits both match, and
            // each one notifies. A null address unchecks every row.
            boolean match = address != null && cart != null && cart.getLatitudeBits() == address.getLatitudeBits();
            views.get(i).setChecked(match);
            // With notify set, the listener hears once per matching row.
            if (match && notify && listener != null) {
                listener.selectAddress(items.get(i));
            }
        }
    }

    private void addButton(int text, View.OnClickListener onClick) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        addView(button);
    }
}
