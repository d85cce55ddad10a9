/*
 * Provides a vertical form where the user types a city, a street and a street number, with
 * autocomplete suggestion lists on the city and street fields and a link that fills the form from
 * the device location. Picking a street suggestion, or a successful locate, marks the entry as
 * selected. Submit checks all three fields and passes the trimmed values plus that flag to the
 * AddressPickerCallback. The same callback supplies the location task that locateMe waits on,
 * while the SuggestionSource feeds both suggestion adapters. The owner and locateMe switch the
 * button between its locating and submit states through showLocatingState and showSubmitState.
 */
package com.evleto.android.core.ui.widgets.address;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address;
import com.evleto.android.core.model.UserLocation;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.evleto.android.core.ui.widgets.location.AddressPickerCallback;
import com.evleto.android.core.ui.widgets.location.CityProvider;
import com.evleto.android.core.ui.widgets.location.SuggestionAdapter;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;
import com.evleto.android.core.ui.widgets.location.SuggestionType;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;
import com.lormevo.android.widgets.util.Dimens;
import com.lormevo.android.widgets.util.ToastUtils;

public class AddressEditView extends LinearLayout {
    private AutoCompleteTextView cityField;
    private AutoCompleteTextView addressField;
    private EditText streetNoField;
    private CustomButton submitButton;
    private TextView locateMeView;

    /**
     * Set to true when a street suggestion is picked or locateMe succeeds. Nothing in this class
     * sets it back to false, so later typing keeps it true. It is forwarded to submitAddress.
     */
    private boolean addressSelected;
    private SuggestionSource pickerListener;
    private AddressPickerCallback callback;

    public AddressEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddressEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout into this view itself, so the findViewById calls in setupViews
        // search its children.
        inflate(context, R.layout.address_picker_edit_view, this);
        setOrientation(LinearLayout.VERTICAL);
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Only this constructor stores the source and callback and wires the children. The XML
     * constructors inflate the layout but leave the view fields, pickerListener and callback null.
     */
    public AddressEditView(Context context, SuggestionSource pickerListener,
                           AddressPickerCallback callback) {
        this(context, null);
        this.pickerListener = pickerListener;
        this.callback = callback;
        // Must run after both assignments above, because the suggestion adapters are constructed
        // with pickerListener's current value.
        setupViews();
    }

    private void setupViews() {
        cityField = (AutoCompleteTextView) findViewById(R.id.apev_city);
        addressField = (AutoCompleteTextView) findViewById(R.id.apev_address);
        streetNoField = (EditText) findViewById(R.id.apev_street_no);
        submitButton = (CustomButton) findViewById(R.id.apev_use_this);
        locateMeView = (TextView) findViewById(R.id.apev_locate_me);

        // The city adapter gets a CityProvider that always returns null, while the address adapter
        // below gets one that reads the city field.
        cityField.setAdapter(new SuggestionAdapter(getContext(), R.layout.list_item,
                new EmptySuggestionSource(), pickerListener, SuggestionType.CITY));
        cityField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = ((SuggestionAdapter) parent.getAdapter()).getSuggestion(position);
                if (!TextUtils.isEmpty(suggestion)) {
                    // Keeps only the text before the first comma, so "Springfield, North County"
                    // puts "Springfield" in the field and moves focus on. A suggestion with no
                    // comma leaves the field and focus unchanged.
                    int index = suggestion.indexOf(",");
                    if (index > -1) {
                        cityField.setText(suggestion.substring(0, index));
                        cityField.setSelection(cityField.getText().length());
                        addressField.requestFocus();
                    }
                }
            }
        });

        addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = ((SuggestionAdapter) parent.getAdapter()).getSuggestion(position);
                if (!TextUtils.isEmpty(suggestion)) {
                    // Splits on every comma. "Main Street, Springfield, North County" gives the
                    // street "Main Street" and, only if the city field is still empty, the city
                    // "Springfield". An existing city is never overwritten.
                    String[] parts = suggestion.split(",");
                    // String.split drops trailing empty strings, so a suggestion made only of
                    // commas yields an empty array and is ignored.
                    if (parts.length > 0) {
                        addressField.setText(parts[0].trim());
                        addressField.setSelection(addressField.getText().length());
                        addressSelected = true;
                        if (parts.length > 1 && TextUtils.isEmpty(cityField.getText())) {
                            cityField.setText(parts[1].trim());
                        }
                        streetNoField.requestFocus();
                    }
                }
            }
        });
        // The provider reads the city field each time getCity is called, so address suggestions
        // use whatever city is typed at that moment.
        addressField.setAdapter(new SuggestionAdapter(getContext(), R.layout.list_item,
                new CityProvider() {
                    @Override
                    public String getCity() {
                        return cityField.getText().toString();
                    }
                }, pickerListener, SuggestionType.ADDRESS));

        submitButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                String city = cityField.getText().toString().trim();
                String address = addressField.getText().toString().trim();
                String streetNo = streetNoField.getText().toString().trim();
                // Every field is checked even after one fails, so all empty fields show the
                // required-field error together. A city of only spaces trims to "" and counts as
                // empty. The callback runs only when none is empty.
                boolean valid = true;
                if (TextUtils.isEmpty(city)) {
                    cityField.setError(getContext().getString(R.string.error_requiredField));
                    valid = false;
                }
                if (TextUtils.isEmpty(address)) {
                    addressField.setError(getContext().getString(R.string.error_requiredField));
                    valid = false;
                }
                if (TextUtils.isEmpty(streetNo)) {
                    streetNoField.setError(getContext().getString(R.string.error_requiredField));
                    valid = false;
                }

                if (valid) {
                    callback.submitAddress(city, address, streetNo, addressSelected);
                }
            }
        });

        locateMeView.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                locateMe();
            }
        });
        Dimens.INSTANCE.underline(locateMeView);
        FontLoader.Companion.getInstance()
                .applyFont(FontFace.SANS_LIGHT, locateMeView);
    }

    /**
     * Ignores null. The city is always copied, but street and number only for USER_ADDRESS
     * locations, so other types leave those fields as they were.
     */
    public void setLocation(UserLocation address) {
        if (address != null) {
            cityField.setText(address.getCity());
            if (address.getLocationType() == UserLocation.LocationType.USER_ADDRESS) {
                addressField.setText(address.getStreet());
                streetNoField.setText(address.getStreetNo());
            }
        }
    }

    public void showLocatingState() {
        submitButton.setCustomText(R.string.home_chooseLocation_locating);
        submitButton.setEnabled(false);
        locateMeView.setEnabled(false);
    }

    /**
     * Undoes showLocatingState. locateMe calls it when its task ends, and AddressPickerView calls
     * it when a submission lookup ends.
     */
    public void showSubmitState() {
        submitButton.setCustomText(R.string.home_chooseLocation_submit);
        submitButton.setEnabled(true);
        locateMeView.setEnabled(true);
    }

    public void showError(String errorMessage) {
        ToastUtils.INSTANCE.showMessageToast(getContext(), errorMessage, true, false);
    }

    /**
     * Puts the form in its locating state before asking the callback for a location task. The
     * continuation restores the submit state whatever the outcome.
     */
    public void locateMe() {
        showLocatingState();
        callback.observeLocation().continueWith(new Continuation<Address, Void>() {
            @Override
            public Void then(Task<Address> task) {
                showSubmitState();
                // A cancelled task only restores the button. A success fills the fields and counts
                // as a selected address, and a fault shows the error's message as a toast.
                if (task.isCompleted() && !task.isCancelled() && !task.isFaulted()) {
                    addressSelected = true;
                    // From API 17 the two-argument AutoCompleteTextView.setText is used with
                    // filtering off, so filling the fields does not trigger suggestion filtering.
                    if (Build.VERSION.SDK_INT > 16) {
                        cityField.setText(task.getResult().getCity(), false);
                        addressField.setText(task.getResult().getStreet(), false);
                    } else {
                        cityField.setText(task.getResult().getCity());
                        addressField.setText(task.getResult().getStreet());
                    }
                    streetNoField.setText(task.getResult().getStreetNo());
                } else if (task.isFaulted()) {
                    ToastUtils.INSTANCE.showMessageToast(getContext(),
                            task.getError().getMessage(), true, false);
                }

                return null;
            }
        });
    }

    /**
     * CityProvider for the city field's adapter; getCity always returns null.
     */
    private static class EmptySuggestionSource implements CityProvider {

        @Override
        public String getCity() {
            return null;
        }
    }
}
