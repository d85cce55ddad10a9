/*
 * Receives a request's outcome: onSuccess with parsed data, onError with a Response carrying the
 * error.
 */
package com.evleto.android.connectivity;

import com.evleto.android.connectivity.request.Response;

public interface ResponseListener {

	public abstract void onSuccess(Response response) ;
	
	public abstract void onError(Response response) ;
}
