/*
 * Stores a week of opening and closing times as HHMM integers, one slot per day 0 to 6, built from
 * either a versioned weekly string or a single daily range; the source text is kept for getText.
 * getDayRange turns a day into minutes since midnight.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import java.io.Serializable;

public class OpeningHours implements Serializable {

    public static final int MINUTES_IN_DAY = 60 * 24;

    private int version = 1;

    /**
     * Default zeros mean 0000-0000 for every day, which isClosed reads as closed.
     */
    private int[] opens = new int[7],
            closes = new int[7];

    private String raw;

    // times are stored as HHMM and returned as minutes; a closing time before the opening time runs into the next day
    public int[] getDayRange(int date) {
        // Example: opens 2230 and closes 0130 give from 1350 and till 90, which becomes 90 + 1440
        // = 1530. Here date indexes the arrays directly, so it must be 0 to 6, unlike isClosed,
        // which wraps it with % 7.
        int from = (opens[date] / 100) * 60 + (opens[date] % 100);
        int till = (closes[date] / 100) * 60 + (closes[date] % 100);

        if (till < from) {
            till += MINUTES_IN_DAY;
        }

        return new int[] { from, till };
    }

    // format: version prefix followed by seven "open-close" entries, separated by ';'
    public static OpeningHours parseWeekly(String raw) {
        // parts[0] is the version prefix and is skipped, so exactly eight ';'-separated parts are
        // needed.
        if (raw == null || raw.length() == 0 || !raw.startsWith(String.valueOf(1L))) {
            return null;
        }

        OpeningHours oh = new OpeningHours();
        oh.raw = raw;
        String[] parts = raw.split(";");
        if (parts.length == 8) {
            for (int i = 0; i < 7; i++) {
                // Any entry without exactly one dash makes the whole parse return null; a
                // non-numeric time throws NumberFormatException.
                String[] times = parts[i + 1].split("-");
                if (times.length == 2) {
                    oh.opens[i] = Integer.parseInt(times[0]);
                    oh.closes[i] = Integer.parseInt(times[1]);
                } else {
                    return null;
                }
            }
            return oh;
        }
        return null;
    }

    public String getText() {
        return raw;
    }

    public int getVersion() {
        return version;
    }

    public static OpeningHours parseDaily(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return null;
        }
        OpeningHours oh = new OpeningHours();
        oh.raw = raw;

        // The -1 limit keeps a trailing empty part, so "0900-" closes at the default 2400 and
        // "-1700" opens at 0; the same pair is copied to all seven days.
        String[] parts = raw.split("-", -1);
        if (parts.length == 2) {
            int open = TextUtils.isEmpty(parts[0]) ? 0 : Integer.parseInt(parts[0]);
            int close = TextUtils.isEmpty(parts[1]) ? 2400 : Integer.parseInt(parts[1]);

            for (int i = 0; i < 7; i++) {
                oh.opens[i] = open;
                oh.closes[i] = close;
            }

            return oh;
        }
        return null;
    }

    public boolean isClosed(int date) {
        int day = date % 7;

        // Only 0-0 counts as closed, so a daily "-" parses as 0-2400 and is open all day.
        return opens[day] == closes[day] && opens[day] == 0;
    }
}
