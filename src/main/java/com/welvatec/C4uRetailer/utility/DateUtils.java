package com.welvatec.C4uRetailer.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Date patterns and the parsing, formatting, comparing and duration helpers the screens share.
 */
public class DateUtils {

    /** Locale every pattern here is read and written in (English month names, AM/PM). */
    public static final Locale LOCALE = Locale.US;

    /** Dates sent to the server and shown on the history and flight screens. */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Dates picked by a person (bank deposit date, bus journey date). */
    public static final String DATE_PATTERN = "dd-MMM-yyyy";

    public static final String datePattern = DATE_PATTERN;

    /** A journey date with a 12-hour time, e.g. "05-Jan-2025 09:30 PM". */
    public static final String timeFormat = DATE_PATTERN + " hh:mm a";

    private static final String ZONE_DEFAULT = "Asia/Kolkata";

    private static final Map<String, String> AIRPORT_ZONES = new HashMap<>();

    static {
        AIRPORT_ZONES.put("DXB", "Asia/Dubai");
        AIRPORT_ZONES.put("AUH", "Asia/Dubai");
        AIRPORT_ZONES.put("SHJ", "Asia/Dubai");
        AIRPORT_ZONES.put("MCT", "Asia/Muscat");
        AIRPORT_ZONES.put("DOH", "Asia/Qatar");
        AIRPORT_ZONES.put("BAH", "Asia/Bahrain");
        AIRPORT_ZONES.put("KWI", "Asia/Kuwait");
        AIRPORT_ZONES.put("RUH", "Asia/Riyadh");
        AIRPORT_ZONES.put("JED", "Asia/Riyadh");
        AIRPORT_ZONES.put("CMB", "Asia/Colombo");
        AIRPORT_ZONES.put("KTM", "Asia/Kathmandu");
        AIRPORT_ZONES.put("DAC", "Asia/Dhaka");
        AIRPORT_ZONES.put("BKK", "Asia/Bangkok");
        AIRPORT_ZONES.put("SIN", "Asia/Singapore");
        AIRPORT_ZONES.put("KUL", "Asia/Kuala_Lumpur");
        AIRPORT_ZONES.put("HKG", "Asia/Hong_Kong");
        AIRPORT_ZONES.put("NRT", "Asia/Tokyo");
        AIRPORT_ZONES.put("SYD", "Australia/Sydney");
        AIRPORT_ZONES.put("LHR", "Europe/London");
        AIRPORT_ZONES.put("FRA", "Europe/Berlin");
        AIRPORT_ZONES.put("CDG", "Europe/Paris");
        AIRPORT_ZONES.put("JFK", "America/New_York");
        AIRPORT_ZONES.put("EWR", "America/New_York");
        AIRPORT_ZONES.put("ORD", "America/Chicago");
        AIRPORT_ZONES.put("SFO", "America/Los_Angeles");
        AIRPORT_ZONES.put("LAX", "America/Los_Angeles");
    }

    /** Reformats a date; an unreadable date is returned as it came. */
    public static String formatDate(String date, String fromPattern, String toPattern) {
        return formatDate(date, fromPattern, toPattern, LOCALE);
    }

    /** Reformats a date written in {@link #DATE_FORMAT}, reading it in the given locale. */
    public static String formatDate(String date, Locale locale, String toPattern) {
        return formatDate(date, DATE_FORMAT, toPattern, locale);
    }

    private static String formatDate(String date, String fromPattern, String toPattern, Locale locale) {
        try {
            Date parsed = new SimpleDateFormat(fromPattern, locale).parse(date);
            return new SimpleDateFormat(toPattern, locale).format(parsed);
        } catch (ParseException | NullPointerException e) {
            return date;
        }
    }

    public static String convertDateFormat(String date, String fromPattern, String toPattern) {
        return formatDate(date, fromPattern, toPattern);
    }

    public static String reformatDate(String date, String fromPattern, String toPattern) {
        return formatDate(date, fromPattern, toPattern);
    }

    /** Like compareTo: below, at or above zero as a is before, equal to or after b. */
    public static int compareDates(String a, String b, String pattern) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, LOCALE);
            return sdf.parse(a).compareTo(sdf.parse(b));
        } catch (ParseException | NullPointerException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    public static int compareDateTimes(String a, String b, String pattern) {
        return compareDates(a, b, pattern);
    }

    /** "21:30" gives "09:30 PM". */
    public static String to12HourTime(String hhmm24) {
        return formatDate(hhmm24, "HH:mm", "hh:mm a");
    }

    /** A 24-hour "HH:mm" time, so that times sort as text. */
    public static String formatTime(String hhmm24) {
        return formatDate(hhmm24, "HH:mm", "HH:mm");
    }

    /** Zero-padded "HHh-MMm" between two times read with one pattern, e.g. "02h-05m". */
    public static String durationBetween(String start, String end, String pattern) {
        long minutes = minutesBetween(start, end, pattern, TimeZone.getTimeZone(ZONE_DEFAULT), TimeZone.getTimeZone(ZONE_DEFAULT));
        return String.format(LOCALE, "%02dh-%02dm", minutes / 60, minutes % 60);
    }

    /**
     * Zero-padded "HHh MMm" from a departure to an arrival, each time local to its airport.
     */
    public static String calculateDuration(String departTime, String arrivalTime, String pattern, String originCode, String destinationCode) {
        long minutes = minutesBetween(departTime, arrivalTime, pattern, airportZone(originCode), airportZone(destinationCode));
        return String.format(LOCALE, "%02dh %02dm", minutes / 60, minutes % 60);
    }

    public static String getTimeDifference(String fromTime, String toTime, String pattern, String fromAirport, String toAirport) {
        return calculateDuration(fromTime, toTime, pattern, fromAirport, toAirport);
    }

    private static TimeZone airportZone(String code) {
        String zone = code == null ? null : AIRPORT_ZONES.get(code.trim().toUpperCase(LOCALE));
        return TimeZone.getTimeZone(zone == null ? ZONE_DEFAULT : zone);
    }

    private static long minutesBetween(String start, String end, String pattern, TimeZone startZone, TimeZone endZone) {
        try {
            SimpleDateFormat startDf = new SimpleDateFormat(pattern, LOCALE);
            startDf.setTimeZone(startZone);
            SimpleDateFormat endDf = new SimpleDateFormat(pattern, LOCALE);
            endDf.setTimeZone(endZone);
            long diff = endDf.parse(end).getTime() - startDf.parse(start).getTime();
            return Math.max(0, diff / 60000);
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }
}
