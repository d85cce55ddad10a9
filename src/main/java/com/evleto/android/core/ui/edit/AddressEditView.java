/*
 * Hosts an address form and a map in one frame and slides between them, with mode recording which
 * pane is showing. getEditedAddress starts from the form's values and adds the map position only
 * while the map is showing. showMap animates the map in and handleBack slides the form back, and
 * each mode change is reported to the ChangeStateListener. The map's save button and the
 * reset-location callback both reach the host through the AddressEditListener, so
 * setAddressEditInterface must be called before either is used.
 */
package com.evleto.android.core.ui.edit;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.widgets.location.SuggestionSource;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.util.DebouncedClickListener;

public class AddressEditView extends FrameLayout implements AddressMapView.OnResetLocationListener, LoadingController
{
	public enum EditMode
	{
		FORM, MAP
	}
	
	public interface ChangeStateListener
	{
		public void onChange(EditMode mode);
	}
	
	/**
	 * Callbacks through which the form and map reach their host: suggestions and defaults,
	 * geocoding for a reset, and the remove, done, next and cancel actions.
	 */
	public interface AddressEditListener
	{
		public SuggestionSource getAutocompleteInterface();
		
		public String getDefaultCity();
		
		public Address2 getUserLocation();
		
		public void removeAddress(Address3 address);
		
		public Task<Location> getOriginalLocation(Address3 address);
		
		public void done(Address3 address);
		
		public void next(Address3 address);
		
		public void cancelEdit();
	}
	
	private AddressFormView formView;
	private Address3 address;
	private AddressEditListener addressEditListener;
	private AddressMapView mapView;
	private EditMode mode = EditMode.FORM;
	private ChangeStateListener changeStateListener;
	private boolean nextEnabled = false;
	/**
	 * Screen width in pixels, used as the off-screen X offset for both panes during the slide.
	 */
	private int slideDistance;
	
	public AddressEditView(Context context)
	{
		this(context, null);
	}
	
	public AddressEditView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AddressEditView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		LayoutInflater.from(context).inflate(R.layout.address_edit_view, this);
		setBackgroundColor(Color.WHITE);
		
		formView = (AddressFormView) findViewById(R.id.aev_form);
		mapView = (AddressMapView) findViewById(R.id.aev_map);
		slideDistance = CoreUtils.getScreenWidth();
	}
	
	public void setChangeStateInterface(ChangeStateListener listener)
	{
		changeStateListener = listener;
	}
	
	public void setAddress(Address3 address)
	{
		this.address = address;
		formView.setAddress(address);
		
	}
	
	/**
	 * The form's values are the base. In MAP mode the map's latitude and longitude go into the
	 * accuracy and altitude fields, which EditAddressActivity.next later reads back as the map's
	 * start position. The geolocation-edited flag records whether the pin moved off its target.
	 */
	public Address3 getEditedAddress()
	{
		Address3 editedAddress = formView.getEditedAddress();
		if (mode == EditMode.MAP)
		{
			editedAddress.setAccuracy(mapView.getLatitude());
			editedAddress.setAltitude(mapView.getLongitude());
			editedAddress.setGeolocationEdited(mapView.hasMovedFromTarget());
		}
		return editedAddress;
	}
	
	/**
	 * mapView.show receives this view, which is an AddressMapView.OnResetLocationListener. The
	 * mode switch then makes the map visible and starts the slide.
	 */
	public void showMap(AppCompatActivity context, String targetName, boolean showTarget, double latitude, double longitude)
	{
		mapView.show(this, context, targetName, showTarget, latitude, longitude);
		setMode(EditMode.MAP);
	}
	
	public void setNextEnabled(boolean enabled)
	{
		nextEnabled = true;
		formView.setNextEnabled(enabled);
	}
	
	public void setDeleteEnabled(boolean enabled)
	{
		formView.setDeleteEnabled(enabled);
	}
	
	public void setAddressEditInterface(final AddressEditListener addressEditInterface)
	{
		this.addressEditListener = addressEditInterface;
		formView.setAddressEditInterface(addressEditInterface);
		// The save listener submits whatever getEditedAddress returns at click time, so map
		// coordinates are included while the map is showing.
		mapView.setSaveListener(new DebouncedClickListener()
		{
			
			@Override
			protected void doOnClick(View v)
			{
				addressEditInterface.done(getEditedAddress());
			}
		});
	}
	
	@Override
	public void onResetLocation()
	{
		// Without a listener a reset does nothing. The lookup uses the form's current address, not
		// the map position, and a successful result only recentres the map.
		if (addressEditListener != null)
		{
			addressEditListener.getOriginalLocation(formView.getEditedAddress())
			.continueWith(new Continuation<Location, Void>()
			{
				@Override
				public Void then(Task<Location> task) throws Exception
				{
					// If error or similar, just do nothing
					if (!task.isCompleted() || task.isFaulted() || task.isCancelled() || task.getResult() == null)
					{
						return null;
					}
					
					double latitude = task.getResult().getLatitude();
					double longitude = task.getResult().getLongitude();
					mapView.moveToLocation(task.getResult().getLatitude(), task.getResult().getLongitude());
					return null;
				}
			});
		}
	}
	
	@Override
	public void showLoading()
	{
		formView.showLoading();
	}
	
	@Override
	public void hideLoading(Runnable onHidden)
	{
		formView.hideLoading(onHidden);
	}
	
	/**
	 * Returns true when it consumed the back press by sliding from the map to the form. In FORM
	 * mode it returns false so the caller handles back itself.
	 */
	public boolean handleBack()
	{
		if (mode == EditMode.MAP)
		{
			setMode(EditMode.FORM);
			return true;
		}
		
		return false;
	}
	
	/**
	 * The listener hears the new mode before the animation starts. For MAP the keyboard is hidden
	 * and the map made visible, then the form moves from X 0 to -slideDistance while the map moves
	 * from slideDistance to 0; on a 1080 px screen the form ends at -1080 and the map at 0. FORM
	 * runs the reverse, and the map is not hidden again, only moved off screen.
	 */
	private void setMode(EditMode mode)
	{
		this.mode = mode;
		if (changeStateListener != null)
		{
			changeStateListener.onChange(this.mode);
		}
		
		AnimatorSet set = new AnimatorSet();
		
		if (mode == EditMode.MAP)
		{
			boolean nextEnabled = this.nextEnabled;
			CoreUtils.hideKeyboard(this);
			mapView.setVisibility(VISIBLE);
			
			set.playTogether(ObjectAnimator.ofFloat(formView, "X", 0, -slideDistance),
			ObjectAnimator.ofFloat(mapView, "X", slideDistance, 0));
		}
		else if (mode == EditMode.FORM)
		{
			set.playTogether(ObjectAnimator.ofFloat(formView, "X", -slideDistance, 0),
			ObjectAnimator.ofFloat(mapView, "X", 0, slideDistance));
		}
		
		// Both animators share the platform's medium animation time.
		set.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
		set.start();
	}
	
}
