package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * The form step of the address editor: city, street, number, apartment and floor, with next and
 * delete.
 */
public class AddressFormView extends LinearLayout implements LoadingController {

    private final EditText cityText;
    private final EditText streetText;
    private final EditText numberText;
    private final EditText apartmentText;
    private final EditText floorText;
    private final CustomButton nextButton;
    private final CustomButton deleteButton;

    private Address3 address;
    private AddressEditView.AddressEditListener listener;

    public AddressFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.big_margin);
        setPadding(margin, margin, margin, margin);
        cityText = addField(R.string.home_chooseLocation_title);
        streetText = addField(R.string.settings_addresses_title);
        numberText = addField(R.string.address_number_short);
        apartmentText = addField(R.string.address_apartment_short);
        floorText = addField(R.string.address_floor_short);

        nextButton = new CustomButton(context, null);
        nextButton.setCustomText(R.string.misc_next);
        nextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (listener != null) {
                    listener.next(getEditedAddress());
                }
            }
        });
        addView(nextButton);
        deleteButton = new CustomButton(context, null);
        deleteButton.setCustomText(R.string.misc_cancel);
        deleteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                if (listener != null) {
                    listener.removeAddress(address);
                }
            }
        });
        addView(deleteButton);
    }

    private EditText addField(int hint) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setSingleLine(true);
        addView(field);
        return field;
    }

    public void setAddressEditInterface(AddressEditView.AddressEditListener listener) {
        this.listener = listener;
        if (TextUtils.isEmpty(cityText.getText())) {
            cityText.setText(listener.getDefaultCity());
        }
    }

    /**
     * The form shows the address's fields; a null address starts an empty form.
     */
    public void setAddress(Address3 address) {
        this.address = address;
        if (address != null) {
            cityText.setText(address.getState());
            streetText.setText(address.getStreet());
            numberText.setText(address.getStreetNumber());
            apartmentText.setText(address.getApartment());
            floorText.setText(address.getFloor());
        }
    }

    /**
     * A copy of the address with the form's values; the original stays as it was.
     */
    public Address3 getEditedAddress() {
        Address3 edited = address != null ? new Address3(address) : new Address3();
        edited.setState(cityText.getText().toString().trim());
        edited.setStreet(streetText.getText().toString().trim());
        edited.setCity(numberText.getText().toString().trim());
        edited.setLabel(apartmentText.getText().toString().trim());
        edited.setInstructions(floorText.getText().toString().trim());
        return edited;
    }

    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setDeleteEnabled(boolean enabled) {
        deleteButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    @Override
    public void showLoading() {
        nextButton.setEnabled(false);
    }

    @Override
    public void hideLoading(Runnable onHidden) {
        nextButton.setEnabled(true);
        if (onHidden != null) {
            onHidden.run();
        }
    }
}
