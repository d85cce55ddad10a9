/*
 * Screen for editing one stored address. It acts as the AddressEditListener for an AddressEditView
 * it creates in code, and loads a copy of the address whose id comes from the intent. next
 * geocodes the form address, or reuses stored coordinates, and slides to the map. done saves
 * through the session's address services and finishes, and back first leaves the map before
 * closing. Pending save callbacks and geocode tokens are cancelled in onPause and whenever a newer
 * request starts.
 */
package com.evleto.android.core.ui.edit;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.format.AddressFormatter;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.widgets.container.ConfirmDialog;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.proxy.CallbackProxy;

public class EditAddressActivity extends BaseEditActivity implements AddressEditView.AddressEditListener
{
	private long addressId;
	private Address3 address;
	private AddressEditView editView;
	private SessionService.CancelableOrderCallback pendingCall;
	/**
	 * Replaced, not reused, each time a geocode starts; the old source is cancelled first.
	 */
	private CancellationTokenSource cancelSource = new CancellationTokenSource();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A missing extra yields Long.MIN_VALUE, which fails the check below, so the view starts
		// without an address.
		addressId = getIntent().getLongExtra("EditAddress", Long.MIN_VALUE);
		editView = new AddressEditView(this);
		editView.setAddressEditInterface(this);
		
		addContent(editView);
		
		// Editing an existing address: load a copy of it into the view
		if (addressId > -1)
		{
			address = getSession().getAddressService().findOrder(addressId);
			// The view edits a copy built from the stored address, not the stored instance itself.
			editView.setAddress(new Address3(address));
		}
	}
	
	@Override
	protected void configureToolbar()
	{
		// Hides the base toolbar instead of building the cancel/save bar; saving and cancelling
		// arrive through the listener methods.
		findViewById(R.id.etc_toolbar).setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		CoreUtils.hideKeyboard(editView);
		
		// Cancels the pending save callback and any running geocode when the screen leaves the
		// foreground.
		if (pendingCall != null)
		{
			pendingCall.setCancel();
		}
		cancelSource.cancel();
	}
	
	@Override
	protected void onCancel()
	{
		finish();
	}
	
	@Override
	protected void shouldRestartApp()
	{
	}
	
	@Override
	public SuggestionSource getAutocompleteInterface()
	{
		return CoreManager.getInstance().getSession().getLocationResolver();
	}
	
	@Override
	public String getDefaultCity()
	{
		// Stays empty unless there is a primary order whose selected product has an address; in
		// that case that address's getState value is returned.
		String city = "";
		if (getSession().getPrimaryOrder() != null && getSession().getPrimaryOrder().getSelectedProduct() != null)
		{
			Address3 location = getSession().getPrimaryOrder().getSelectedProduct().getAddress();
			if (location != null)
			{
				city = location.getState();
			}
		}
		return city;
	}
	
	@Override
	public Address2 getUserLocation()
	{
		return getSession().getAddressService().getRestaurant();
	}
	
	/**
	 * A null address does nothing. The first dialog listener deletes the address through the
	 * address service and closes the screen; the second does nothing.
	 */
	@Override
	public void removeAddress(final Address3 address)
	{
		if (address != null)
		{
			ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.app_name), getString(R.string.settings_removeConfirm),
			getString(R.string.misc_cancel), getString(R.string.misc_ok), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CoreManager.getInstance().getSession().getAddressService().deleteAddress(address);
					onCancel();
				}
			}, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Do nothing
				}
			});
			dialog.show();
		}
	}
	
	@Override
	public Task<Location> getOriginalLocation(Address3 address)
	{
		// The earlier lookup's token is cancelled before a fresh one is issued, so one source
		// covers only the latest geocode.
		cancelSource.cancel();
		cancelSource = new CancellationTokenSource();
		return getSession().getLocationResolver().geocode(address, cancelSource.getToken());
	}
	
	/**
	 * The argument is ignored and the address is reread from the view, so map coordinates are
	 * included. It is written to the address book first, then saved through the address service
	 * with a new callback proxy that replaces any pending one. Success and error both hide loading
	 * and finish; error also toasts its text.
	 */
	@Override
	public void done(Address3 afterEdit)
	{
		final Address3 address = editView.getEditedAddress();
		if (address != null)
		{
			getSession().getAddressBook().updateAddress(address);
			
			if (pendingCall != null)
			{
				pendingCall.setCancel();
			}
			
			pendingCall = CallbackProxy.create(new SessionService.OrderLookupCallback()
			{
				@Override
				public void onSuccess(Address3 address)
				{
					editView.hideLoading(null);
					finish();
				}
				
				@Override
				public void onError(String errorText)
				{
					Toast.makeText(EditAddressActivity.this, errorText, Toast.LENGTH_LONG).show();
					editView.hideLoading(null);
					finish();
				}
			}, SessionService.CancelableOrderCallback.class);
			
			editView.showLoading();
			getSession().getAddressService().saveOrder(address, pendingCall);
		}
	}
	
	/**
	 * Stored coordinates are reused only when the original has them and still matches the edited
	 * address; the accuracy and altitude fields then supply the map's start latitude and
	 * longitude. Otherwise a new geocode runs: a fault or null result shows an apology and stays
	 * on the form, and a good result is written into addr before the map opens.
	 */
	@Override
	public void next(Address3 originalValue)
	{
		final Address3 addr = editView.getEditedAddress();
		if (addr != null)
		{
			final String address = AddressFormatter.formatShort(addr, this);
			CoreUtils.hideKeyboard(editView);
			
			if (originalValue != null && originalValue.hasCoordinates() && originalValue.isSameAddress(addr, false))
			{
				editView.showMap(this, address, addr.isGeolocationEdited(), addr.getAccuracy(), addr.getAltitude());
			}
			else
			{
				cancelSource.cancel();
				cancelSource = new CancellationTokenSource();
				
				editView.showLoading();
				getSession().getLocationResolver().geocode(addr, cancelSource.getToken())
				.continueWith(new Continuation<Location, Void>()
				{
					@Override
					public Void then(Task<Location> task) throws Exception
					{
						editView.hideLoading(null);
						if (!task.isCompleted() || task.isFaulted() || task.getResult() == null)
						{
							Toast.makeText(EditAddressActivity.this, R.string.home_chosen_address_sorry_title, Toast.LENGTH_LONG).show();
							return null;
						}
						
						if (!task.isCancelled())
						{
							// A 0,0 result is a failed lookup too: the apology shows and the form stays.
							if (task.getResult().getLatitude() == 0 && task.getResult().getLongitude() == 0)
							{
								Toast.makeText(EditAddressActivity.this, R.string.home_chosen_address_sorry_title, Toast.LENGTH_LONG).show();
								return null;
							}
							
							addr.setLatitude(task.getResult().getLatitude());
							addr.setLongitude(task.getResult().getLongitude());
							editView.showMap(EditAddressActivity.this, address, addr.isGeolocationEdited(), task.getResult().getLatitude(),
							task.getResult().getLongitude());
						}
						return null;
					}
				});
			}
		}
	}
	
	@Override
	public void cancelEdit()
	{
		onBackPressed();
	}
	
	/**
	 * Back first returns from the map to the form, and only in form mode closes the screen.
	 * cancelEdit goes through this same path.
	 */
	@Override
	public void onBackPressed()
	{
		if (!editView.handleBack())
		{
			super.onBackPressed();
		}
	}
}
