/*
 * Gathers stateless helpers: UTC timestamps in one fixed millisecond format, null-tolerant
 * JSON-to-text and lower-casing, random UUID ids, and comma joining and splitting built to
 * round-trip each other.
 */
package com.teltavo.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Small helpers for dates, JSON text, ids and joined strings.
 */
public final class LASUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private LASUtils() {
    }

    public enum Separator {
        COMMA(","), ASTERISK("*"), WAVE("~");

        private final String value;

        Separator(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private static SimpleDateFormat dateFormat() {
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // thread-safe; Locale.US keeps the digits ASCII whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Formats a date in UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    public static String dateToString(Date date) {
        return dateFormat().format(date);
    }

    /**
     * Parses the format of dateToString; null when the text does not parse.
     */
    public static Date stringToDate(String dateString) {
        try {
            return dateFormat().parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    public static String getString(JSONArray json) {
        return json == null ? null : json.toString();
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String toLowerCase(String text) {
        // Locale.US avoids locale-specific case rules, e.g. a Turkish locale turning "I" into a
        // dotless i.
        return text == null ? null : text.toLowerCase(Locale.US);
    }

    public static boolean isNotNullAndNotEmpty(String text) {
        // Only null and "" fail; a blank " " passes.
        return text != null && text.length() > 0;
    }

    /**
     * Joins the values with commas; a null value becomes an empty field.
     */
    public static String joinCollection(String[] values) {
        StringBuilder builder = new StringBuilder();
        // With no values the result is ""; a comma goes before every value but the first.
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(Separator.COMMA.value());
            }
            if (values[i] != null) {
                builder.append(values[i]);
            }
        }
        return builder.toString();
    }

    /**
     * The inverse of joinCollection: empty fields are kept.
     */
    public static String[] divideCollection(String joined) {
        List<String> values = new ArrayList<>();
        int start = 0;
        int index;
        // Each comma ends one field and the text after the last comma is the final field, so
        // "a,,b" gives [a, "", b], "" gives one empty field, and a value that itself held a comma
        // comes back as two.
        while ((index = joined.indexOf(Separator.COMMA.value(), start)) >= 0) {
            values.add(joined.substring(start, index));
            start = index + 1;
        }
        values.add(joined.substring(start));
        return values.toArray(new String[values.size()]);
    }
}
