package com.evleto.android.core.ui.login;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds at most one intent to launch later. The lazy singleton has no synchronization, so it is
 * meant to be used from one thread.
 */
public class PendingLoginIntent {
	private static PendingLoginIntent instance;

	private Intent pendingIntent;

	private PendingLoginIntent()
	{

	}

	public static PendingLoginIntent getInstance()
	{
		if (instance == null)
			instance = new PendingLoginIntent();
		return instance;
	}

	/**
	 * Launches pending intent (if any)
	 *
	 * @param context context to execute the intent
	 * @return true if an intent was launched, false if none was pending
	 */
	public boolean launchPending(Activity context)
	{
		// Starts the pending intent, finishes the calling activity and clears the intent, so each
		// intent launches only once.
		if (pendingIntent != null) {
			context.startActivity(pendingIntent);
			context.finish();
			pendingIntent = null;
			return true;
		}
		return false;
	}

}
