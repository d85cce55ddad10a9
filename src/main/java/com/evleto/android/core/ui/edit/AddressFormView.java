/*
 * Form that edits the text fields of one Address3 and passes the user's choices to an
 * AddressEditView.AddressEditListener. setAddress loads an address, or null for a new one, and
 * shows delete only for a loaded one. The next, delete and cancel buttons hand the loaded address
 * to the listener, which reads back a validated Address3 through getEditedAddress. As a
 * LoadingController, its loading state only disables the next button.
 */
package com.evleto.android.core.ui.edit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.util.DebouncedClickListener;

/**
 * First step of the address editor: the address fields, with next (to the map), delete and
 * cancel.
 */
public class AddressFormView extends LinearLayout implements LoadingController
{
	private EditText streetField;
	private EditText streetNoField;
	private EditText cityField;
	private EditText zipField;
	private EditText apartmentField;
	private EditText floorField;
	private EditText otherField;
	private Button nextButton;
	private Button deleteButton;
	/**
	 * The address as it was loaded; null for a new one.
	 */
	private Address3 original;
	private AddressEditView.AddressEditListener listener;

	public AddressFormView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.address_form_view, this);

		streetField = (EditText) findViewById(R.id.afv_street);
		streetNoField = (EditText) findViewById(R.id.afv_street_no);
		cityField = (EditText) findViewById(R.id.afv_city);
		zipField = (EditText) findViewById(R.id.afv_zip);
		apartmentField = (EditText) findViewById(R.id.afv_apartment);
		floorField = (EditText) findViewById(R.id.afv_floor);
		otherField = (EditText) findViewById(R.id.afv_other);
		nextButton = (Button) findViewById(R.id.afv_next);
		deleteButton = (Button) findViewById(R.id.afv_delete);
		// Hidden until setAddress receives a non-null address, since a new address has nothing to
		// delete.
		deleteButton.setVisibility(GONE);

		nextButton.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			protected void doOnClick(View v)
			{
				// Clicks that arrive before setAddressEditInterface are ignored.
				if (listener != null)
				{
					// Passes the address as it was loaded, not the edited fields; those are read
					// through getEditedAddress.
					listener.next(original);
				}
			}
		});
		deleteButton.setOnClickListener(new DebouncedClickListener()
		{
			@Override
			protected void doOnClick(View v)
			{
				if (listener != null)
				{
					listener.removeAddress(original);
				}
			}
		});
		findViewById(R.id.afv_cancel).setOnClickListener(new DebouncedClickListener()
		{
			@Override
			protected void doOnClick(View v)
			{
				if (listener != null)
				{
					listener.cancelEdit();
				}
			}
		});
	}

	/**
	 * listener must not be null when no address is loaded and the city field is empty, as
	 * getDefaultCity is then called on it. Calling this before or after setAddress gives the same
	 * city, because setAddress overwrites the field for a loaded address and the default is
	 * skipped once one is loaded.
	 */
	public void setAddressEditInterface(AddressEditView.AddressEditListener listener)
	{
		this.listener = listener;
		// A new address starts in the city the session knows.
		if (original == null && TextUtils.isEmpty(cityField.getText()))
		{
			cityField.setText(listener.getDefaultCity());
		}
	}

	public void setAddress(Address3 address)
	{
		original = address;
		// A null address leaves the fields as they are and only hides delete.
		if (address != null)
		{
			streetField.setText(address.getStreet());
			streetNoField.setText(address.getStreetNumber());
			cityField.setText(address.getState());
			zipField.setText(address.getZipCode());
			apartmentField.setText(address.getApartment());
			floorField.setText(address.getFloor());
			otherField.setText(address.getOtherInfo());
		}
		setDeleteEnabled(address != null);
	}

	/**
	 * A copy of the loaded address with the fields as typed, or null while the street or the city
	 * is missing.
	 */
	public Address3 getEditedAddress()
	{
		// Both fields are checked before returning, so each missing one gets its error at once.
		// Text is trimmed, so a street of only spaces counts as missing.
		boolean valid = true;
		if (TextUtils.isEmpty(streetField.getText().toString().trim()))
		{
			streetField.setError(getResources().getString(R.string.error_requiredField));
			valid = false;
		}
		if (TextUtils.isEmpty(cityField.getText().toString().trim()))
		{
			cityField.setError(getResources().getString(R.string.error_requiredField));
			valid = false;
		}
		if (!valid)
		{
			return null;
		}

		// A loaded address is the base, through Address3(original); a new one starts from an empty
		// Address3.
		Address3 address;
		if (original != null)
		{
			address = new Address3(original);
		}
		else
		{
			address = new Address3();
		}
		// The Address3 fields hold the parts as the address parser fills them (see Address3).
		address.setStreet(streetField.getText().toString().trim());
		address.setCity(streetNoField.getText().toString().trim());
		address.setState(cityField.getText().toString().trim());
		address.setCountry(zipField.getText().toString().trim());
		address.setLabel(apartmentField.getText().toString().trim());
		address.setInstructions(floorField.getText().toString().trim());
		address.setOtherInfo(otherField.getText().toString().trim());
		return address;
	}

	/**
	 * Independent of showLoading: hideLoading re-enables next even if this turned it off.
	 */
	public void setNextEnabled(boolean enabled)
	{
		nextButton.setEnabled(enabled);
	}

	public void setDeleteEnabled(boolean enabled)
	{
		deleteButton.setVisibility(enabled ? VISIBLE : GONE);
	}

	@Override
	public void showLoading()
	{
		nextButton.setEnabled(false);
	}

	/**
	 * Re-enables next before running onHidden, so the callback sees the button usable; a null
	 * callback is skipped.
	 */
	@Override
	public void hideLoading(Runnable onHidden)
	{
		nextButton.setEnabled(true);
		if (onHidden != null)
		{
			onHidden.run();
		}
	}
}
