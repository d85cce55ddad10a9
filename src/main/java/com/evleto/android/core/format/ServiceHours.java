/*
 * Answers time-of-day questions against the selected restaurant's time zone: whether a weekly
 * schedule covers a moment, what text describes its limits, which day range applies now, and how
 * to format times. The shared instance holds one lazily built Calendar that most methods reset and
 * then read, so a value must be read before the next call moves it. The current time comes from
 * overrideDate when set, otherwise from the clock, and getDayOffset turns a weekday into the index
 * that picks a schedule's day range.
 */
package com.evleto.android.core.format;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;

import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.model.OpeningHours;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ServiceHours {

    /**
     * ALL_DAY is returned when no schedule is given or the time falls in range; BEFORE, AFTER and
     * BETWEEN tell which ends of the day's range are bounded.
     */
    public enum Availability {
        ALL_DAY,
        BEFORE,
        AFTER,
        BETWEEN
    }

  /**
   * Hours below this count as the previous service day in minutesOfDay.
   */
  public static int dayRolloverHour = 6;

  private static ServiceHours instance = new ServiceHours();

  public static ServiceHours getInstance() {
    return instance;
  }

  private static int defaultOffset = 5;

  /**
   * When set, getCurrentDate returns it and createCalendar starts from it, fixing what counts as
   * now.
   */
  private Date overrideDate;

  private Calendar calendar;

  private ServiceHours() {
  }

  /**
   * Reads the clock in the shared calendar's time zone; the override date is returned as is.
   */
  public Date getCurrentDate() {
    if(overrideDate == null) {
      Time time = new Time(getCalendar().getTimeZone().getID());
      time.setToNow();
      return new Date(time.toMillis(false));
    } else {
      return overrideDate;
    }
  }

  /**
   * Moves the shared calendar to timeMillis; early hours are pushed past midnight, e.g. 02:30
   * gives 150 + 1440 = 1590, after 23:59's 1439.
   */
  public int minutesOfDay(long timeMillis) {
    Calendar calendar = getNowCalendar();
    calendar.setTimeInMillis(timeMillis);
    int result = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    if(calendar.get(Calendar.HOUR_OF_DAY) < dayRolloverHour) {
      result += 24 * 60;
    }
    return result;
  }

  /**
   * When minutesOfDayRange is non-null, the day's start and end minutes are appended to it for
   * callers that format the limits.
   */
  public Availability getAvailability(Date targetTime, OpeningHours schedule, List<Integer> minutesOfDayRange, boolean flatten) {
    Availability availability = Availability.ALL_DAY;
    if(schedule != null) {
      if(targetTime == null) {
        targetTime = getCurrentDate();
      }
      // getCalendar must run first so the calendar field read below is initialized.
      getCalendar().setTimeInMillis(targetTime.getTime());

      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minutes = calendar.get(Calendar.MINUTE);

      int weekday = getDayOffset(calendar, schedule.getVersion());

      int[] times = schedule.getDayRange(weekday);

      if(minutesOfDayRange != null) {
        minutesOfDayRange.add(times[0]);
        minutesOfDayRange.add(times[1]);
      }

      int minutesOfDay = (hour * 60) + minutes;

      // With flatten false this is always false, so describeAvailability, which passes false,
      // always receives a bounded case for a non-null schedule.
      boolean checkoutValid = flatten && (minutesOfDay >= times[0] && minutesOfDay <= times[1]);

      if(!checkoutValid) {
        if (times[0] == 0) {
          availability = Availability.BEFORE;
        } else if (times[1] == (24 * 60 * 60)) {
          availability = Availability.AFTER;
        } else {
          availability = Availability.BETWEEN;
        }
      }
    }
    return availability;
  }

  /**
   * Returns null without a schedule; otherwise formats the bounded end or ends of the day's range
   * into an availability text.
   */
  public String describeAvailability(Date targetTime, OpeningHours schedule) {
    if(schedule != null) {
      List<Integer> optionalTimeRange = new ArrayList<>(2);
      Availability availability = getAvailability(targetTime, schedule, optionalTimeRange, false);
      Resources resources = CoreManager.getInstance().getApplication().getResources();
      switch (availability) {
        case BEFORE:
          // Please Note: This is the closing time, not the opening time
          return String.format(resources.getString(R.string.misc_available_until),
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(1), resources));
        case AFTER:
          return String.format(resources.getString(R.string.misc_available_after),
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(0), resources)
          );
        case BETWEEN:
          return String.format(resources.getString(R.string.misc_available_between),
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(0), resources),
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(1), resources)
          );
      }
    }
    return null;
  }

  public String describeCheckoutBlock(Date targetTime, OpeningHours schedule, String restaurantName) {
    if(schedule != null) {
      List<Integer> optionalTimeRange = new ArrayList<>(2);
      // With flatten true, ALL_DAY inside the range falls through the switch, so null means either
      // no schedule or a time inside the range.
      Availability availability = getAvailability(targetTime, schedule, optionalTimeRange, true);
      Resources resources = CoreManager.getInstance().getApplication().getResources();
      switch (availability) {
        case BEFORE:
          // Please Note: This is the closing time, not the opening time
          return String.format(resources.getString(R.string.checkout_unavailable_msg_until),
                  restaurantName,
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(1), resources));
        case AFTER:
          return String.format(resources.getString(R.string.checkout_unavailable_msg_after),
                  restaurantName,
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(0), resources)
          );
        case BETWEEN:
          return String.format(resources.getString(R.string.checkout_unavailable_msg_between),
                  restaurantName,
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(0), resources),
                  CoreUtils.formatTimeOfDay(optionalTimeRange.get(1), resources)
          );
      }
    }
    return null;

  }


  /**
   * Compares the date fields of one day before now with those of past, both in the shared
   * calendar's time zone.
   */
  public boolean isYesterday(Date past) {
    getCalendar().setTime(getCurrentDate());
    calendar.add(Calendar.DATE, -1);
    int day1 = calendar.get(Calendar.DAY_OF_MONTH);
    int month1 = calendar.get(Calendar.MONTH);
    int year1 = calendar.get(Calendar.YEAR);

    getCalendar().setTime(past);
    int day2 = calendar.get(Calendar.DAY_OF_MONTH);
    int month2 = calendar.get(Calendar.MONTH);
    int year2 = calendar.get(Calendar.YEAR);

    return (day1 == day2 && month1 == month2 && year1 == year2);
  }

  /**
   * Unlike getCalendar, returns a new instance the caller owns; without an override it holds the
   * time of creation.
   */
  public Calendar createCalendar() {
    Restaurant r = getRestaurant();
    Calendar calendar = Calendar.getInstance(r != null && r.getTimeZone() != null ? r.getTimeZone() : TimeZone.getDefault());
    if(overrideDate != null) {
      calendar.setTimeInMillis(overrideDate.getTime());
    }
    return calendar;
  }

  /**
   * The zone is fixed when first built; a restaurant chosen later does not change it.
   */
  public Calendar getCalendar() {
    if(calendar == null) {
      Restaurant r = getRestaurant();
      calendar = Calendar.getInstance(r != null && r.getTimeZone() != null ? r.getTimeZone() : TimeZone.getDefault());
    }
    return calendar;
  }

  public Calendar getNowCalendar() {
    Calendar calendar = getCalendar();
    calendar.setTime(getInstance().getCurrentDate());
    return calendar;
  }

  public int getYear() {
    return getNowCalendar().get(Calendar.YEAR);
  }

  public int getMonth() {
    return getNowCalendar().get(Calendar.MONTH);
  }

  public int[] getTimeWindow(Product product, boolean restaurantTimeZone) {
    Date now = getCurrentDate();
    getCalendar().setTimeInMillis(now.getTime());

    // E.g. 02:00 is 120 minutes, so with a cutoff of 120 or more the range comes from the previous
    // weekday.
    if((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) <= TimeUtils.INSTANCE.getDayCutoffMinutes()) {
      // Up to the cutoff, the previous day's window applies
      calendar.add(Calendar.DATE, -1);
    }

    OpeningHours window = pickSchedule(product, restaurantTimeZone);

    int weekday = getDayOffset(calendar, window.getVersion());

    return window.getDayRange(weekday);
  }

  /**
   * Formats in the shared calendar's zone with two-digit fields, e.g. 9:05 becomes 09:05.
   */
  public CharSequence formatTime(long version) {
    getCalendar().setTimeInMillis(version);
    return TextUtils.concat(String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)), ":",
                String.format("%02d", calendar.get(Calendar.MINUTE)));
  }

  /**
   * Null before the CoreManager is initialized, which makes calendars use the default time zone.
   */
  private Restaurant getRestaurant() {
    if(CoreManager.getInstance().isInitialized()) {
      return CoreManager.getInstance().getSession().getPrimaryOrder();
    }
    return null;
  }

  /**
   * For the restaurant zone the price schedule is used, falling back to the base price; otherwise
   * the base price is used.
   */
  private OpeningHours pickSchedule(Product product, boolean restaurantTimeZone) {
    OpeningHours window;
    if(restaurantTimeZone) {
      window = product.getPrice();
      if (window == null) {
        window = product.getBasePrice();
      }
    } else {
      window = product.getBasePrice();
    }
    return window;
  }

  /**
   * Monday maps to firstDay and each later day adds one, modulo 7; e.g. firstDay 2 on Sunday gives
   * (2 + 6) % 7 = 1.
   */
  public int getDayOffset(Calendar now, int firstDay) {
    int weekday;
    switch(now.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        weekday = (firstDay + 0) % 7;
        break;
      case Calendar.TUESDAY:
        weekday = (firstDay + 1) % 7;
        break;
      case Calendar.WEDNESDAY:
        weekday = (firstDay + 2) % 7;
        break;
      case Calendar.THURSDAY:
        weekday = (firstDay + 3) % 7;
        break;
      case Calendar.FRIDAY:
        weekday = (firstDay + 4) % 7;
        break;
      case Calendar.SATURDAY:
        weekday = (firstDay + 5) % 7;
        break;
      case Calendar.SUNDAY:
        weekday = (firstDay + 6) % 7;
        break;
      default:
        weekday = 0;
        break;
    }
    return weekday;
  }

}
