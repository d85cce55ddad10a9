/*
 * Builds a vertical location form from R.layout.choose_location_view with two panels: one of
 * choice buttons, and an address panel with city, address and street number fields. A positive
 * mode opens straight on the address panel; otherwise the enter-address button swaps the panels.
 * The city and address fields autocomplete through SuggestionAdapter over the shared
 * SuggestionSource, and picking a suggestion fills the fields and moves focus forward. Each button
 * clears the error line and reports to the LocationListener2; the use-this button first requires
 * all three fields to be non-empty. showLocating and showReady switch button labels and enabled
 * state.
 */
package com.evleto.android.core.ui.widgets.location;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class LocationPickerView extends LinearLayout {
     private View pickTypeView;
     private View addressContainer;
     private AutoCompleteTextView cityInput;
     private AutoCompleteTextView addressInput;
    private EditText streetInput;
    private CustomButton useCurrentButton;
    private CustomButton enterAddressButton;
    private CustomButton useThisButton;
    private CustomButton scanAddressButton;
    private TextView errorView;
    /**
     * Only compared with zero in setup: any positive value opens the address panel, and zero or a
     * negative value shows the choice buttons.
     */
    private int mode = 0;

    private LocationListener2 listener;
    private SuggestionSource suggestionSource;

    /**
     * Fields are assigned before setup() because setup reads mode and suggestionSource and wires
     * clicks that call the listener.
     */
    public LocationPickerView(Context context, LocationListener2 listener, SuggestionSource suggestionSource, int mode) {
        super(context);
        this.listener = listener;
        this.suggestionSource = suggestionSource;
        this.mode = mode;
        setup();
    }
    
    /**
     * A null address is ignored. The city is always copied, but the address and street number are
     * copied only for USER_ADDRESS; other types leave those fields as they were.
     */
    public void setLocation(Address2 address) {
        if (address != null) {
            cityInput.setText(address.getCity());
            if (address.getLocationType() == Address2.LocationType.USER_ADDRESS) {
                addressInput.setText(address.getAddress());
                streetInput.setText(address.getStreetNo());
            }
        }
    }

    /**
     * Disables the use-current, use-this and enter-address buttons and shows the locating label on
     * both use buttons. The scan button is not touched, and showReady undoes the rest.
     */
    public void showLocating() {
        useCurrentButton.setCustomText(R.string.home_chooseLocation_locating);
        useThisButton.setCustomText(R.string.home_chooseLocation_locating);
        useCurrentButton.setEnabled(false);
        useThisButton.setEnabled(false);
        enterAddressButton.setEnabled(false);
    }

    public void showReady() {
        useCurrentButton.setCustomText(R.string.home_chosen_address_current_location);
        useThisButton.setCustomText(R.string.home_chooseLocation_submit);
        useCurrentButton.setEnabled(true);
        useThisButton.setEnabled(true);
        enterAddressButton.setEnabled(true);
    }

    /**
     * The int goes to TextView.setText(int), so it must be a string resource id. The message stays
     * until hideError, which every button click calls first.
     */
    public void showError(int i) {
        errorView.setText(i);
        errorView.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void setup() {
        LayoutInflater.from(getContext()).inflate(R.layout.choose_location_view, this);
        setOrientation(LinearLayout.VERTICAL);

        pickTypeView = findViewById(R.id.clv_pick_type);
        addressContainer = findViewById(R.id.clv_enter_address_container);
        useThisButton = (CustomButton) findViewById(R.id.clv_use_this);
        useCurrentButton = (CustomButton) findViewById(R.id.clv_use_current);
        enterAddressButton = (CustomButton) findViewById(R.id.clv_enter_address);
        scanAddressButton = (CustomButton) findViewById(R.id.clv_scan_address);
        errorView = (TextView) findViewById(R.id.clv_error);
        errorView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        // fit all strings to one size
        int widthPx = getResources().getDimensionPixelSize(R.dimen.sp_button_width);
        widthPx -= (2 * getResources().getDimensionPixelSize(R.dimen.main_margin));
        CoreUtils.fitTextSizeToAll(widthPx,
                getResources().getDimensionPixelSize(R.dimen.text_size_medium),
                getResources().getDimensionPixelSize(R.dimen.text_size_small),
                useCurrentButton, enterAddressButton, useThisButton, scanAddressButton);

        cityInput = (AutoCompleteTextView) findViewById(R.id.clv_city);
        addressInput = (AutoCompleteTextView) findViewById(R.id.clv_address);
        streetInput = (EditText) findViewById(R.id.clv_street_no);

        // When the preference is false or missing, the scan button keeps the visibility set in the
        // layout.
        if (CoreManager.getBooleanPref("enable_hotel_scan", false)) {
            scanAddressButton.setVisibility(View.VISIBLE);
        }

        // Skips the choice panel, making the same switch the enter-address button would make
        // later.
        if (mode > 0) {
            addressContainer.setVisibility(VISIBLE);
            pickTypeView.setVisibility(GONE);
            CoreUtils.showKeyboardOnFocus(cityInput);
        }

        cityInput.setAdapter(new SuggestionAdapter(getContext(),
                R.layout.list_item,
                new CityProvider() {
                    @Override
                    public String getCity() {
                        return null;
                    }
                },
                suggestionSource,
                SuggestionType.CITY));
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the text before the first comma, so "Lyon, France" becomes "Lyon", then
                // moves focus to the address field. The empty footer row, or a suggestion without
                // a comma, changes nothing.
                String suggestion = ((SuggestionAdapter)parent.getAdapter()).getSuggestion(position);
                if (!TextUtils.isEmpty(suggestion)) {
                    int idx = suggestion.indexOf(",");
                    if (idx > -1) {
                        cityInput.setText(suggestion.substring(0, idx));
                        cityInput.setSelection(cityInput.getText().length());
                        addressInput.requestFocus();
                    }
                }
            }
        });
        addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = ((SuggestionAdapter)parent.getAdapter()).getSuggestion(position);
                if (!TextUtils.isEmpty(suggestion)) {
                    // Splits on commas: the first part becomes the address, and the second fills
                    // the city only if the city is empty. For example, "Main St, Lyon, France"
                    // gives "Main St" and "Lyon". Focus then moves to the street number.
                    String[] parts = suggestion.split(",");
                    if (parts.length > 0) {
                        addressInput.setText(parts[0].trim());
                        addressInput.setSelection(addressInput.getText().length());
                        if (parts.length > 1 && TextUtils.isEmpty(cityInput.getText())) {
                            cityInput.setText(parts[1].trim());
                        }
                        streetInput.requestFocus();
                    }
                }
            }
        });
        addressInput.setAdapter(new SuggestionAdapter(getContext(),
                R.layout.list_item,
                new CityProvider() {
                    @Override
                    public String getCity() {
                        return cityInput.getText().toString();
                    }
                },
                suggestionSource,
                SuggestionType.ADDRESS));

        // All three fields are trimmed and checked, so every empty one gets its own error at once,
        // and input made only of spaces counts as empty. Only a fully filled form is submitted,
        // with the last flag set to false.
        useThisButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                hideError();
                String city = cityInput.getText().toString().trim();
                String address = addressInput.getText().toString().trim();
                String streetNo = streetInput.getText().toString().trim();
                boolean dataValid = true;
                if (TextUtils.isEmpty(city)) {
                    cityInput.setError(getContext().getString(R.string.error_requiredField));
                    dataValid = false;
                }
                if (TextUtils.isEmpty(address)) {
                    addressInput.setError(getContext().getString(R.string.error_requiredField));
                    dataValid = false;
                }
                if (TextUtils.isEmpty(streetNo)) {
                    streetInput.setError(getContext().getString(R.string.error_requiredField));
                    dataValid = false;
                }
                if (dataValid) {
                    listener.submitAddress(city, address, streetNo, false);
                }
            }
        });

        // Clears any earlier error before delegating; the listener decides what follows.
        useCurrentButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                hideError();
                listener.useCurrentLocation();
            }
        });

        scanAddressButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                hideError();
                listener.scanAddress();
            }
        });

        enterAddressButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                hideError();
                addressContainer.setVisibility(VISIBLE);
                pickTypeView.setVisibility(GONE);
            }
        });
    }
}
