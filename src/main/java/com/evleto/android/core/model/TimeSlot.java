/*
 * Represents either a time of day today, built from minutes since midnight, or an all-day slot
 * with no time.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.format.ServiceHours;

import java.util.Calendar;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TimeSlot
{
	public TimeSlot(boolean allDay)
	{
		// timeMillis stays 0 for slots made this way.
		this.allDay = allDay;
	}

	// time is given in minutes since midnight
	public TimeSlot(int time)
	{
		allDay = false;
		// Takes the current moment from ServiceHours and replaces only hour and minute, so date,
		// seconds and milliseconds come from now: 570 gives 9:30 (570 / 60 = 9, 570 % 60 = 30)
		// today.
		Calendar calendar = ServiceHours.getInstance().getNowCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, time / 60);
		calendar.set(Calendar.MINUTE, time % 60);

		timeMillis = calendar.getTimeInMillis();
	}

	private long timeMillis;
	private boolean allDay;

	public boolean isAllDay()
	{
		return allDay;
	}

	public long getTimeMillis()
	{
		return timeMillis;
	}
}
