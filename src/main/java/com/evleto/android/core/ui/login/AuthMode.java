package com.evleto.android.core.ui.login;

/**
 * Different modes of authentication
 *
 */
public enum AuthMode {
	/**
	 * Indicates a new signup
	 */
	SIGNUP,

	/**
	 * Indicates a login attempt
	 */
	LOGIN,

	/**
	 * Logout request
	 */
	LOGOUT
}
