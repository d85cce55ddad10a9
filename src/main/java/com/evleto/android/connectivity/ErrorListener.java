/*
 * Single-method hook that receives an ApiException describing a failed call.
 */
package com.evleto.android.connectivity;

public interface ErrorListener {

	public abstract void onError(ApiException error);

}
