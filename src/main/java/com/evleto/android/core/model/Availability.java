/*
 * Holds one availability window: flag bits plus optional start and end days, read and written as
 * yyyyMMdd text. The setters parse text into Dates and the text getters format them back, so
 * empty, "null" or unparsable input leaves a bound null and yields an empty string. isActiveOn
 * rules out delivery windows when delivery is disallowed, then checks a day against whichever
 * bounds are set.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Availability implements Serializable {

    public enum AvailabilityFlag {

        NA(0),
        DELIVERY(1),
        BUSY(2);

        private int mask;

        AvailabilityFlag(int mask) {
            this.mask = mask;
        }

        public boolean matches(int value) {
            return (value & mask) != 0;
        }
    }

    /**
     * Tested with AvailabilityFlag masks: DELIVERY is 1 and BUSY 2, so a value of 3 is both; NA's
     * mask is 0, so it matches no value.
     */
    private int flags;
    private Date start;
    private Date end;
    private String locMsg;
    private String msg;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getLocMsg() {
        return locMsg;
    }

    public void setLocMsg(String locMsg) {
        this.locMsg = locMsg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setStart(String from) {
        start = parseDate(from);
    }

    public void setEnd(String to) {
        end = parseDate(to);
    }

    public String getStartText() {
        return formatDate(start);
    }

    public String getEndText() {
        return formatDate(end);
    }

    // Compares by calendar day only; missing bounds are open-ended
    public boolean isActiveOn(Date date, boolean deliveryAllowed) {
        if (!deliveryAllowed && AvailabilityFlag.DELIVERY.matches(flags)) {
            return false;
        }

        boolean active = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        if (start != null) {
            // Both sides are formatted with the same pattern in the default time zone, and
            // yyyyMMdd text sorts like the days it names, so a string compare gives the day order.
            active = format.format(Long.valueOf(start.getTime())).compareTo(
                    format.format(Long.valueOf(date.getTime()))) <= 0;
        }

        if (active && end != null) {
            active = format.format(Long.valueOf(end.getTime())).compareTo(
                    format.format(Long.valueOf(date.getTime()))) >= 0;
        }

        return active;
    }

    public boolean isBusy() {
        return AvailabilityFlag.BUSY.matches(flags);
    }

    private String formatDate(Date date) {
        if (date != null) {
            return new SimpleDateFormat("yyyyMMdd").format(date);
        }
        return "";
    }

    private Date parseDate(String date) {
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over; a parse failure is printed and gives null.
        if (!TextUtils.isEmpty(date) && !"null".equals(date)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                format.setLenient(false);
                return format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
