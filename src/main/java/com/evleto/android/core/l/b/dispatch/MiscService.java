/*
 * Answers area and store questions for the checkout host by sending server requests through the
 * host's RequestManager. Each method wraps the callback-style request in a bolts
 * TaskCompletionSource, so the returned Task completes when the server answers or fails.
 * lookupAddress keeps a one-entry cache of its last successful answer, which onStop clears.
 * fetchStore builds on lookupAddress to turn a venue's allowed order types into a LabeledValue,
 * falling back to the app config value. The two check methods send a text value, user id,
 * coordinates, language and optional address fields, and yield the server's Boolean.
 */
package com.evleto.android.core.l.b.dispatch;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.text.TextUtils;

import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.PromotionAdapter;
import com.evleto.android.core.data.LabeledValue;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Venue;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.presenter.AbstractSignalSource;
import com.evleto.android.core.presenter.GeoRepository;
import com.evleto.android.core.utils.SettingsLoader;

import java.util.List;

public class MiscService extends AbstractSignalSource implements GeoRepository {

	/**
	 * cachedKey and cachedArea together form the cache: the coordinate key and venue of the last
	 * successful lookup.
	 */
	private String cachedKey;
	private Venue cachedArea;

	public MiscService(CheckoutScreen host) {
		super(host);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		// Clearing both fields makes the first lookup after a restart go to the server again.
		cachedKey = null;
		cachedArea = null;
	}

	@Override
	public Task<Venue> lookupAddress(double lat, double lng) {
		// The source turns the request callback into a Task; every branch below must complete it
		// exactly once.
		final TaskCompletionSource<Venue> source =
				new TaskCompletionSource<>();

		// the last answer is reused for the same coordinates
		final String key = lat + "x" + lng;

		// A hit needs an equal key and a non-null venue, so a null answer is stored but never
		// served. Example: lookupAddress(52.1, 21.0) builds "52.1x21.0", and a second call with
		// the same doubles completes at once.
		if (key.equals(cachedKey) && cachedArea != null) {
			source.setResult(cachedArea);
		} else {
			// The request runs through the host's RequestManager.
			RequestManager authState = getHost().getAuthState();
			ServerRequest request = new ServerRequest("Misc", "checkServiceArea");
			request.addParam("lat", String.valueOf(lat));
			request.addParam("lng", String.valueOf(lng));
			// The language code comes from a string resource, so it follows the app's resource
			// configuration.
			request.addParam("lang", CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang));

			// The PromotionAdapter passed last decodes the response, and onSuccess casts its data
			// to Venue.
			authState.execute(request, new ResponseListener() {
				@Override
				public void onSuccess(Response response) {
					Venue area = (Venue) response.getData();

					// The cache is written only on success, so an error leaves the previous entry
					// in place.
					cachedKey = key;
					cachedArea = area;

					source.setResult(area);
				}

				@Override
				public void onError(Response response) {
					// Failures reach callers as a faulted Task, not as a thrown exception.
					source.setError(response.getError());
				}
			}, new PromotionAdapter());
		}

		return source.getTask();
	}

	@Override
	public Task<Boolean> checkDeliveryArea(String suggestionData, double lat, double lng, Address3 address) {
		final TaskCompletionSource<Boolean> source =
				new TaskCompletionSource<>();

		RequestManager authState = getHost().getAuthState();
		ServerRequest request = new ServerRequest("Misc", "suggestRestaurant");
		request.addParam("restName", suggestionData);
		request.addParam("userId", getHost().getCart().getUserId());
		request.addParam("lat", String.valueOf(lat));
		request.addParam("lng", String.valueOf(lng));
		request.addParam("lang", CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang));

		// Address parameters are optional: a null address leaves all of them out, and
		// TextUtils.isEmpty skips both null and empty fields.
		if (address != null) {
			if (!TextUtils.isEmpty(address.getState())) {
				request.addParam("city", address.getState());
			}

			if (!TextUtils.isEmpty(address.getStreet())) {
				request.addParam("street", address.getStreet());
			}

			if (!TextUtils.isEmpty(address.getCity())) {
				request.addParam("streetNo", address.getCity());
			}
		}

		authState.execute(request, new ResponseListener() {
			@Override
			public void onSuccess(Response response) {
				// A null data value completes the Task with null, not false.
				source.setResult(((Boolean) response.getData()));
			}

			@Override
			public void onError(Response response) {
				source.setError(response.getError());
			}
		}, new BooleanAdapter());

		return source.getTask();
	}

	@Override
	public Task<Boolean> checkPickupArea(String suggestionData, double lat, double lng, Address3 address) {
		final TaskCompletionSource<Boolean> source =
				new TaskCompletionSource<>();

		RequestManager authState = getHost().getAuthState();
		ServerRequest request = new ServerRequest("Misc", "registerEmailNotification");
		request.addParam("email", suggestionData);
		request.addParam("userId", getHost().getCart().getUserId());
		request.addParam("lat", String.valueOf(lat));
		request.addParam("lng", String.valueOf(lng));
		request.addParam("lang", CoreManager.getInstance().getApplication().getResources().getString(R.string.misc_lang));

		// Address fields are added under the same rules and parameter names as in
		// checkDeliveryArea.
		if (address != null) {
			if (!TextUtils.isEmpty(address.getState())) {
				request.addParam("city", address.getState());
			}

			if (!TextUtils.isEmpty(address.getStreet())) {
				request.addParam("street", address.getStreet());
			}

			if (!TextUtils.isEmpty(address.getCity())) {
				request.addParam("streetNo", address.getCity());
			}
		}

		authState.execute(request, new ResponseListener() {
			@Override
			public void onSuccess(Response response) {
				source.setResult(((Boolean) response.getData()));
			}

			@Override
			public void onError(Response response) {
				source.setError(response.getError());
			}
		}, new BooleanAdapter());

		return source.getTask();
	}

	@Override
	public Task<LabeledValue> fetchStore(Address2 address) {
		final TaskCompletionSource<LabeledValue> source =
				new TaskCompletionSource<>();

		if (!CoreManager.getInstance().hasRestaurantSelected() && address != null) {
			// continueWith runs on success, fault and cancel alike, so the handler must pass each
			// outcome on to source itself.
			lookupAddress(address.getLatitude(), address.getLongitude()).continueWith(
					new Continuation<Venue, Void>() {
						public Void handleLookup(Task<Venue> task) {
							// Only a task that completed normally has a usable result; the else
							// branch covers fault and cancel.
							if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {

								List<String> service;
								if (task.getResult() != null) {
									service = task.getResult().getAllowedOrderTypes();
								} else {
									service = null;
								}

								// A null venue, a null list and an empty list all fall back to the
								// app config value.
								if (service == null || service.isEmpty()) {
									source.setResult(new LabeledValue(SettingsLoader.getAppConfig().getValue()));
								} else {
									// The types are joined with commas and sent with the venue's
									// schedule. Example: ["delivery", "pickup"] becomes
									// "delivery,pickup".
									source.setResult(new LabeledValue(TextUtils.join(",", service), task.getResult().getSchedule()));
								}
							} else {
								if (task.isFaulted()) {
									source.setError(task.getError());
								} else {
									// A task that is not faulted here was cancelled, so the
									// returned Task is cancelled too.
									source.setCancelled();
								}
							}

							return null;
						}

						@Override
						public Void then(Task t) {
							return handleLookup(t);
						}
					});
		} else {
			// This fallback completes the source at once, so the Task is already finished when it
			// is returned.
			source.setResult(new LabeledValue(SettingsLoader.getAppConfig().getValue()));
		}

		return source.getTask();
	}

}
