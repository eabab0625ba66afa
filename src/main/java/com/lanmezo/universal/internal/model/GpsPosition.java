/*
 * Parses a pipe-separated location string into an immutable position with a millisecond timestamp
 * and an integer accuracy. Only a missing or malformed coordinate part makes parse return null. A
 * bad or missing date or accuracy falls back to a default value.
 */
package com.lanmezo.universal.internal.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class GpsPosition {

    public final double latitude;
    public final double longitude;

    public final long timestamp;

    public final int accuracy;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);

    public GpsPosition(double latitude, double longitude, long timestamp, int accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.accuracy = accuracy;
    }

    // Content is "latitude:longitude|date|accuracy", date and accuracy being optional
    public static GpsPosition parse(String content) {
        if(TextUtils.isEmpty(content)) return null;
        // A string made only of separators, such as "||", splits into an empty array, which the
        // next check rejects.
        String[] messages = content.split("\\|");

        if(messages.length <= 0) return null;

        // Parts after the second colon are ignored, so "1.5:2.5:9" gives latitude 1.5 and
        // longitude 2.5.
        String[] location = messages[0].split(":");
        if(location.length < 2) return null;

        double latitude, longitude;
        try {
            latitude = Double.parseDouble(location[0]);
            longitude = Double.parseDouble(location[1]);
        } catch (Exception ex) {
            return null;
        }

        // Without a parsable date, the position is stamped with the time of parsing.
        long timestamp = System.currentTimeMillis();
        if(messages.length > 1) {
            try {
                timestamp = dateFormat.parse(messages[1]).getTime();
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        // -1 marks an unknown accuracy, used when the third part is absent or is not an integer.
        int accuracy = -1;
        if(messages.length > 2) {
            try {
                accuracy = Integer.parseInt(messages[2]);
            } catch (NumberFormatException ex) {
            }
        }

        return new GpsPosition(latitude, longitude, timestamp, accuracy);
    }
}
