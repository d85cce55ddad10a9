/*
 * Holds either parsed data or an ApiException; which constructor was chosen decides hasError.
 * Overloads bind by static type, so an ApiException passed as Object becomes data.
 */
package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.ApiException;

public class Response {

	private ApiException error;
	private Object data;

	public Response(Object data) {
		this.data = data;
	}

	public Response(ApiException error) {
		this.error = error;
	}

	public boolean hasError() {
		return error != null;
	}

	public Object getData() {
		return data;
	}

	public Object getResult() {
		return data;
	}
	
	public ApiException getError() {
		return error;
	}
}
