/*
 * Negative times print as 0:00, and minutes never roll into hours, so 3 600 000 ms prints 60:00.
 */
package com.mivorio.dev794332.app951614;

/**
 * Formats a track time in milliseconds as "m:ss".
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int secondsOfMinute = seconds % 60;
        return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
    }
}
