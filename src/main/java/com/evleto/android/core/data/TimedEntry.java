/*
 * Base entry that stores a title and turns a millisecond timestamp into a Time when constructed.
 * getDate converts that Time back into a Date, and getSubtitle returns null unless a subclass
 * overrides it.
 */
package com.evleto.android.core.data;

import android.text.format.Time;

import java.util.Date;

public class TimedEntry {
	
	private String title;
	private String subtitle;
	private Time time;

	public TimedEntry(String title, long date, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
		this.time = new Time();
		this.time.set(date);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Time getTime2() {
		return time;
	}

	public Date getDate() {
		return new Date(time.toMillis(false));
	}

	public String getSubtitle() {
		return null;
	}
}
