/*
 * Formats clock times and dates as display strings. currentTime builds an "HH:mm" string by
 * zero-padding the hour and minute from Calendar. today formats the current instant with a
 * Joda-Time weekday pattern in the default locale, then capitalizes each word.
 */
package com.belvonex.controlcenter.util;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.Calendar;

public class TimeFormatter {
    public static String formatDate(Long date, DateTimeFormatter formatter) {
        // The Long goes to DateTime(Object), which reads a null date as the current time.
        return new DateTime(date).toString(formatter);
    }

    public static String formatWeekdayDate(Long date) {
        // Month and weekday names come from the default locale, so the text and its case vary by
        // device language.
        return formatDate(date, DateTimeFormat.forPattern("EEEE, MMMM d"));
    }

    public static String currentTime() {
        // Hour and minute are read from one instant.
        Calendar now = Calendar.getInstance();
        Integer hour = now.get(Calendar.HOUR_OF_DAY);
        Integer minute = now.get(Calendar.MINUTE);
        String hourString = hour.toString();
        String minuteString = minute.toString();
        // Pads single digits by hand. For example, hour 9 and minute 5 give "9" and "5", which
        // become "09:05".
        hourString = hourString.length() == 1 ? "0" + hourString : hourString;
        minuteString = minuteString.length() == 1 ? "0" + minuteString : minuteString;
        return hourString + ":" + minuteString;
    }

    public static String today() {
        // Locales that write month or weekday names in lowercase still get a leading capital on
        // each word.
        return capitalizeWords(formatWeekdayDate(DateTime.now().getMillis()));
    }

    /**
     * Only a literal ' ' re-arms capitalization. The first non-whitespace character after it is
     * uppercased, so "lundi, mars" becomes "Lundi, Mars". A null str throws from the StringBuilder
     * constructor.
     */
    public static String capitalizeWords(String str) {
        StringBuilder sb = new StringBuilder(str);
        boolean space = true;
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == ' ')
                space = true;
            else if (space && !Character.isWhitespace(sb.charAt(i))) {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
                space = false;
            }
        }
        return sb.toString();
    }

}
