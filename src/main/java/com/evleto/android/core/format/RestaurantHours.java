/*
 * Decides whether a restaurant is open, closing, or due to open at a given instant, for its basic
 * hours and, when present, its delivery hours. computeSlot reduces a weekly OpeningHours table
 * plus a list of availability steps to a SlotInfo; day ranges are minutes from midnight, and ends
 * above 1440 run past midnight. statusOf folds a basic and an optional delivery SlotInfo into an
 * OpenStatus, and the text helpers turn a SlotInfo into localized strings. The current instant and
 * all calendars come from the ServiceHours singleton.
 */
package com.evleto.android.core.format;

import android.content.Context;
import android.util.Pair;

import com.evleto.android.core.R;
import com.evleto.android.core.data.ValidationResult;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Availability;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.OpeningHours;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.SystemFlag;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Computes a moment-in-time snapshot of the restaurant status and opening clock.
 */
public class RestaurantHours
{
    // Delivery is closed for a disabled delivery area.
    public static boolean isAreaDisabled( final DeliveryZone area ) {
        // Disabled means IS_DISABLED is set in the zone's estimated-minutes value; a null zone is
        // never disabled, so a missing area never blocks delivery.
        return area != null && SystemFlag.IS_DISABLED.hasFlag(area.getEstimatedMinutes());
    }

    public static long nextOpenTime(final Product menu, final boolean isDelivery)
    {
        long now = ServiceHours.getInstance().getCurrentDate().getTime();

        SlotInfo basicInfo = computeSlot(menu.getBasePrice(), menu.getSteps(), false, 5, now);
        SlotInfo deliveryInfo = isDelivery && menu.getPrice() != null ?
                computeSlot(menu.getPrice(), menu.getSteps(), true, 5, now) : null;

        final OpenStatus status = statusOf(basicInfo, isDelivery ? deliveryInfo : null);

        return status == OpenStatus.WILL_OPEN ? (isDelivery && deliveryInfo != null ? deliveryInfo.minutesRemaining : basicInfo.minutesRemaining) : 0;
    }

    public static long minutesUntilClose(final Product menu, final boolean isDelivery)
    {
        long now = ServiceHours.getInstance().getCurrentDate().getTime();

        SlotInfo info = computeSlot(menu.getBasePrice(), menu.getSteps(), false, 0, now);
        if ( isDelivery && menu.getPrice() != null )
            info = computeSlot(menu.getPrice(), menu.getSteps(), true, 0, now);

        return !info.isOpen ? -1 : info.minutesToChange;
    }

    // determine a definitive status as to whether the system is open, or will open soon...
    public static OpenStatus statusForOrder(final Product menu, final Address3 location, boolean isDelivery)
    {
        // A null location gives a null area; otherwise the area is looked up from the location's
        // accuracy and altitude values.
        final DeliveryZone area = areaOf(menu, location);
        return statusForArea(menu, area, isDelivery);
    }

    public static OpenStatus statusForArea(final Product menu, final DeliveryZone area, boolean isDelivery)
    {
        long now = ServiceHours.getInstance().getCurrentDate().getTime();
        return statusForAreaAt(menu, area, isDelivery, now);
    }

    public static OpenStatus statusForOrderAt(final Product menu, final Address3 location, boolean isDelivery, long at)
    {
        final DeliveryZone area = areaOf(menu, location);
        return statusForAreaAt(menu, area, isDelivery, at);
    }

    public static OpenStatus statusForAreaAt(final Product menu, final DeliveryZone area, boolean isDelivery, long at)
    {
        if ( isDelivery && isAreaDisabled(area) )
            return OpenStatus.CLOSED_FOR_DELIVERY_AREA;

        SlotInfo basicInfo = computeSlot(menu.getBasePrice(), menu.getSteps(), false, 0, at);
        SlotInfo deliveryInfo = isDelivery && menu.getPrice() != null ?
                computeSlot(menu.getPrice(), menu.getSteps(), true, 0, at) : null;

        return statusOf(basicInfo, deliveryInfo);
    }

    // holiday in effect at the given moment, if any
    public static Availability holidayAt(final Product menu, final boolean isDelivery, long at)
    {
        SlotInfo basicInfo = computeSlot(menu.getBasePrice(), menu.getSteps(), false, 0, at);
        SlotInfo deliveryInfo = isDelivery && menu.getPrice() != null ?
                computeSlot(menu.getPrice(), menu.getSteps(), true, 0, at) : null;

        // When delivery info exists its holiday is returned even if null; basic info's holiday is
        // used only without delivery info.
        return deliveryInfo != null ? deliveryInfo.holiday :
               basicInfo != null ? basicInfo.holiday : null;
    }

    private static DeliveryZone areaOf(final Product menu, final Address3 location)
    {
        return location != null ? menu.findPortionAt(location.getAccuracy(), location.getAltitude()) : null;
    }

    private static OpenStatus statusOf(final SlotInfo basicInfo, final SlotInfo deliveryInfo)
    {
        if (basicInfo.isOpen)
        {
            if (deliveryInfo != null && !deliveryInfo.isOpen)
            {
                return deliveryInfo.withinCutoff ? OpenStatus.WILL_OPEN : OpenStatus.CLOSED_FOR_DELIVERY;
            }
            else if (deliveryInfo != null && deliveryInfo.isOpen && deliveryInfo.minutesToChange > 0 && deliveryInfo.minutesToChange <= 10)
                return OpenStatus.CLOSING;
            else
                return OpenStatus.OPENED;
        }
        else
        {
            // withinCutoff is set true only by computeSlot's before-opening branch past the day
            // cutoff, and any holiday clears it, so other closed cases end as CLOSED.
            if (basicInfo.withinCutoff)
            {
                if (basicInfo.holiday != null)
                {
                    return OpenStatus.CLOSED;
                }
                else if (deliveryInfo != null && deliveryInfo.holiday != null)
                    return OpenStatus.CLOSED_FOR_DELIVERY;
                else
                    return OpenStatus.WILL_OPEN;
            }
            else
                return OpenStatus.CLOSED;
        }
    }

    public static Pair<Boolean,String> closedMessageForOrder( Context ctx, final Product menu, final Address3 location, boolean isDelivery )
    {
        final DeliveryZone area = areaOf(menu, location);
        return closedMessageForArea(ctx, menu, area, isDelivery);
    }

    public static Pair<Boolean,String> closedMessageForArea( Context ctx, final Product menu, final DeliveryZone area, boolean isDelivery )
    {
        if( isDelivery && isAreaDisabled( area ) )
            return new Pair<>(true, ctx.getString(R.string.restaurant_temporaryClosed));

        final Calendar now = ServiceHours.getInstance().createCalendar();
        // Unlike the status methods, this uses the delivery hours alone when they exist, with
        // basic hours only as a fallback.
        final OpeningHours slots = isDelivery && menu.getPrice() != null ? menu.getPrice() : menu.getBasePrice();
        final SlotInfo info = computeSlot(slots, menu.getSteps(), isDelivery, 5, now.getTimeInMillis());

        return new Pair<>(!info.isOpen, closedText(ctx, info, now));
    }

    public static ValidationResult openingInfo( final OpeningHours slots, final List<Availability> availabilitySteps, final boolean isDelivery, final Context ctx, final String dateText, final long dateValue )
    {
        final SlotInfo info = computeSlot(slots, availabilitySteps, isDelivery, 0, dateValue);
        final Calendar calendar = ServiceHours.getInstance().createCalendar();
        calendar.setTimeInMillis(dateValue);

        return new ValidationResult(info.isOpen, closedDescription(slots, ctx, dateText, info, calendar) );
    }

    /**
     * Open gives empty text; otherwise a holiday's name, otherwise the long closed text outside
     * the cutoff window and the short one within it.
     */
    private static String closedText( Context ctx, final SlotInfo info, final Calendar calendar )
    {
//        @formatter:off
        return info.isOpen ? "" : info.holiday != null ? holidayName(ctx, info.holiday) :
               !info.withinCutoff ? ctx.getString(R.string.restaurant_closed) : ctx.getString(R.string.restaurant_closedShort);
//        @formatter:on
    }

    private static String closedDescription( OpeningHours slots, Context ctx, String dateText, final SlotInfo info, final Calendar calendar )
    {
        if( info.isOpen )
            return "";
        if( info.holiday != null )
            return holidayName(ctx, info.holiday);
        // dayOffset is -1 only after the past-close branch found no later open day, or one
        // starting at minute 0; then only the short closed text is given.
        if( info.dayOffset == -1 )
            return ctx.getString(R.string.restaurant_closedShort);

        final int day = ServiceHours.getInstance().getDayOffset(calendar, slots.getVersion());
        final int openTime = slots.getDayRange(day)[0];
        final int closeTime = slots.getDayRange(day)[1];
        // Equal start and end mark a closed day and name dateText; otherwise the day's range is
        // shown, both ends formatted by formatTime12h.
        return openTime != closeTime ?
               ctx.getString(R.string.reservation_validation_date_openInterval,
                             CoreUtils.formatTime12h(openTime, ctx),
                             CoreUtils.formatTime12h(closeTime, ctx)
               ) :
               ctx.getString(R.string.reservation_validation_date_closed, dateText);
    }

    /**
     * threshold shifts opening earlier by that many minutes; rightNow is epoch milliseconds.
     * Branches are tried in order: before opening with yesterday's overnight hours over, past a
     * same-day close or a closed day, still inside yesterday's overnight hours, otherwise open. An
     * active availability step then overrides the result as closed.
     */
    private static SlotInfo computeSlot(final OpeningHours slots, final List<Availability> availabilitySteps, final boolean isDelivery, final int threshold, long rightNow)
    {
        final ServiceHours serviceHours = ServiceHours.getInstance();
        final Calendar calendar = serviceHours.createCalendar();
        calendar.setTimeInMillis(rightNow);

        // Minute of the day in the ServiceHours calendar, 0 to 1439; e.g. 13:45 gives 825.
        int minutesIntoDay = calendar.get(Calendar.HOUR_OF_DAY) * 60+calendar.get(Calendar.MINUTE);

        SlotInfo info = new SlotInfo();

        boolean openNow = false;

        {
            // Weekday index in the slots' own numbering, chosen by ServiceHours for this version;
            // neighbours wrap within 0..6.
            final int i = serviceHours.getDayOffset(calendar, slots.getVersion());

            final int dayStartTime = slots.getDayRange(i)[0];
            final int dayEndTime = slots.getDayRange(i)[1];
            final int nextDayStartTime = slots.getDayRange(nextDay(i))[0];
            final int yesterdayEndTime = slots.getDayRange(previousDay(i))[1];
            final int yesterdayStartTime = slots.getDayRange(previousDay(i))[0];

            //we are early in the day, before opening, and yesterday's hours are over
            if (minutesIntoDay < (dayStartTime - threshold) &&
                (minutesIntoDay > toSameDayMinutes(yesterdayEndTime) && isAfterMidnight(yesterdayEndTime) || !isAfterMidnight(yesterdayEndTime) || yesterdayEndTime == yesterdayStartTime) )
            {
                // e.g. yesterday 660..1500 ended at minute 60 today; at 120 with opening 660 this
                // branch applies and 540 minutes remain.
                info.minutesRemaining = dayStartTime - minutesIntoDay;
                info.openTime = dayStartTime;
                info.dayOffset = 0;
                // The wait counts as within the cutoff window only past the day cutoff; earlier
                // mornings leave it false.
                info.withinCutoff = minutesIntoDay > TimeUtils.INSTANCE.getDayCutoffMinutes() ? true : false;
                openNow = false;
            }
            //we are past today's closing time, or closed all day
            else if (minutesIntoDay >= dayEndTime && dayStartTime < dayEndTime || (dayStartTime == 0 && dayEndTime == 0 && (!isAfterMidnight(yesterdayEndTime) || minutesIntoDay >= toSameDayMinutes(yesterdayEndTime)) ))
            {
                //find next open day time
                info.dayOffset = -1;
                // Searched from tomorrow; dayOffset stays -1 if no day opens or the day found
                // starts at minute 0.
                int futureDay = nextOpenDayIndex(slots, nextDay(i));
                if( futureDay > -1 )
                {
                    // Days ahead wrapped into a week, e.g. today 5 and futureDay 1 give -4 + 7 =
                    // 3.
                    int dayOffset = futureDay - i;
                    if (dayOffset < 0) dayOffset += 7;
                    int futureStart = slots.getDayRange(futureDay)[0];
                    if (futureStart != 0)
                    {
                        // e.g. 3 days ahead, now 1400 and start 660: 4320 - 1400 + 660 = 3580
                        // minutes.
                        info.minutesRemaining = 24 * 60 * dayOffset - minutesIntoDay + futureStart;
                        info.openTime = futureStart;
                        info.dayOffset = dayOffset;
                    }
                }
                openNow = false;
            }

            //we are late night and today still open from yesterday
            else if (minutesIntoDay < toSameDayMinutes(yesterdayEndTime) && isAfterMidnight(yesterdayEndTime))
            {
                // e.g. yesterday ending at 1500 closes at minute 60 today, so at minute 30 there
                // are 30 minutes to close.
                info.minutesToChange = (toSameDayMinutes(yesterdayEndTime) - minutesIntoDay);
                info.changeTime = (toSameDayMinutes(yesterdayEndTime));
                info.changeDayOffset = 0;
                openNow = true;
            }
            else
            { //we should be open

                //find next close time
                if (minutesIntoDay >= dayStartTime - threshold)
                {
                    // Open once at or past start minus threshold; e.g. threshold 5 and start 660
                    // make minute 655 open.
                    info.minutesToChange = (dayEndTime - minutesIntoDay);
                    info.changeTime = dayEndTime;
                    // An end past 1440 closes tomorrow, e.g. end 1560 at minute 1320 leaves 240
                    // minutes and offset 1.
                    info.changeDayOffset = isAfterMidnight(dayEndTime) ? 1 : 0;
                    openNow = true;

                    int checkedDay = i;
                    // Extends the close over up to 8 following days: it continues while today's
                    // range wraps (end below start) and ends where the checked day starts, unless
                    // both are 0, or while today ends at 1440 and that day starts at 0; otherwise
                    // it stops.
                    for (int j = 1; j <= 8; ++j)
                    {
                        checkedDay = nextDay(checkedDay);
                        int nextStartTime = slots.getDayRange(checkedDay)[0];
                        if ((!(dayEndTime == nextStartTime && dayEndTime < dayStartTime) ||
                              (nextStartTime == 0 && dayEndTime == 0)) &&
                            !(nextStartTime == 0 && dayEndTime == 1440))
                            break;

                        int nextEndTime = slots.getDayRange(checkedDay)[1];
                        // e.g. today 0..1440, next day 0..1320, now 600: 1440 + 1320 - 600 = 2160
                        // minutes, offset 1.
                        info.minutesToChange = (j * 24 * 60 + nextEndTime - minutesIntoDay);
                        info.changeTime = nextEndTime;
                        info.changeDayOffset = j + (isAfterMidnight(nextEndTime) ? 1 : 0);
                    }
                }
            }

            // Only for closed results: up to the cutoff it depends on yesterday having a nonzero
            // end, afterwards on today having one.
            if( !openNow ) info.isSoon = minutesIntoDay <= TimeUtils.INSTANCE.getDayCutoffMinutes() && yesterdayEndTime > 0 || minutesIntoDay > TimeUtils.INSTANCE.getDayCutoffMinutes() && dayEndTime > 0;
        }

        Availability holiday = null;
        // A null or empty list skips holiday checks.
        if( availabilitySteps != null && !availabilitySteps.isEmpty() )
        {
            // early morning: holidays are checked against the previous day
            if( minutesIntoDay <= TimeUtils.INSTANCE.getDayCutoffMinutes() )
                calendar.add(Calendar.DAY_OF_YEAR,-1);
            
            Date date = calendar.getTime();
            for( Availability s : availabilitySteps )
                if( s.isActiveOn(date,isDelivery) )
                {
                    // The first step active on that date wins and forces closed, clearing
                    // withinCutoff whatever the branches found.
                    info.withinCutoff = false;
                    holiday = s;
                    openNow = false;
                    break;
                }
        }

        info.isOpen = openNow;
        info.holiday = holiday;

        return info;
    }

    private static String holidayName( Context ctx, Availability holiday )
    {
        // Uses getMsg when the misc_lang resource reads en, else getLocMsg.
        return "en".equals(ctx.getString(R.string.misc_lang)) ? holiday.getMsg() : holiday.getLocMsg();
    }

    /**
     * Days in a week; caps nextOpenDayIndex's scan so a fully closed week ends it.
     */
    private static final int ASSUME_NO_OFFSETS = 7;

    // first day from the given one that is not closed, or -1 if all week is closed
    private static int nextOpenDayIndex( OpeningHours slots, int from )
    {
        int i;
        // Empty loop body: e.g. from 5 with days 5 and 6 closed returns 0; seven closed days make
        // i reach 7 and give -1.
        for( i=0; slots.isClosed(from) && i < ASSUME_NO_OFFSETS; ++i, from=nextDay(from) )
            ;
        return i == ASSUME_NO_OFFSETS ? -1 : from;
    }

    private static int nextDay( int day )
    {
        // Wraps 6 to 0.
        return ( day + 1 ) % 7;
    }
    private static int previousDay( int day )
    {
        // Wraps 0 to 6.
        return day == 0 ? 6 : day - 1;
    }

    private static boolean isAfterMidnight( int dayEndTime )
    {
        // Strictly above 1440; an end of exactly 1440 is midnight of the same day.
        return dayEndTime > 24 * 60;
    }

    private static int toSameDayMinutes( int dayEndTime )
    {
        // e.g. 1500 gives 60; ends not past midnight go negative, so callers pair it with
        // isAfterMidnight.
        return dayEndTime - 24 * 60;
    }

    /**
     * Result of computeSlot; fields not set keep Java defaults. minutesRemaining, openTime and
     * dayOffset describe the next opening, minutesToChange, changeTime and changeDayOffset the
     * next closing.
     */
    static class SlotInfo
    {
        public boolean isOpen;
        public boolean withinCutoff;
        public Availability holiday;
        public boolean isSoon;
        public int openTime;
        public int minutesRemaining;
        public int dayOffset;
        public int minutesToChange;
        public int changeTime;
        public int changeDayOffset;
    }

    /**
     * Returns the [start, end] minute range for the current service day, from delivery hours when
     * asked for and present; up to the day cutoff, the previous day is used.
     */
    public static int[] dayOpeningMinutes( final Product menu, final boolean isDelivery )
    {
        final ServiceHours serviceHours = ServiceHours.getInstance();
        final Calendar now = serviceHours.createCalendar();
        // before the day cutoff, the previous day's hours still apply
        if( now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) <= TimeUtils.INSTANCE.getDayCutoffMinutes() )
            now.add(Calendar.DATE, -1);

        final OpeningHours calculator = isDelivery && menu.getPrice() != null ? menu.getPrice() : menu.getBasePrice();
        return calculator.getDayRange(serviceHours.getDayOffset(now,calculator.getVersion()));
    }

    public static int minutesBetween( final int sourceMinutes, final boolean useStepTime,
                                      final DeliveryZone deliveryZone, final boolean setEarlyMorning )
    {
        final Calendar now = ServiceHours.getInstance().createCalendar();
        // With setEarlyMorning before 04:00 the start day moves back one, adding 1440 minutes.
        final int startDays = now.get(Calendar.DAY_OF_YEAR) - (setEarlyMorning && now.get(Calendar.HOUR_OF_DAY) < 4 ? 1 : 0);
        // useStepTime with a zone takes the zone's estimated minutes instead of sourceMinutes.
        final int endMinutes = useStepTime && deliveryZone != null ? deliveryZone.getEstimatedMinutes() : sourceMinutes;

        now.add(Calendar.MINUTE, endMinutes);
        final int endDay = now.get(Calendar.DAY_OF_YEAR);

        // Minutes from the start day's midnight to now plus endMinutes; e.g. 10:00 plus 90 on the
        // same day gives 690, and 02:00 plus 60 with setEarlyMorning gives 1440 + 180 = 1620.
        return ( 24 * 60 ) * ( endDay - startDays ) + ( now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) );
    }

    /**
     * statusOf yields all but CLOSED_FOR_DELIVERY_AREA, which comes from the area check.
     */
    public enum OpenStatus {
        OPENED,
        WILL_OPEN,
        CLOSED,
        CLOSED_FOR_DELIVERY,
        CLOSING,
        CLOSED_FOR_DELIVERY_AREA
    }
}
