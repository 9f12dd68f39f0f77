/*
 * Small helpers shared by the SDK: click throttling, amount parsing and formatting, day
 * comparison and dp conversion.
 */
package com.valrera.android.xsbusi.utils;

import android.content.Context;
import android.os.SystemClock;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

public class Utils {
    private static final long FAST_CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * True for a click within FAST_CLICK_INTERVAL of the last accepted one.
     */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < FAST_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * An amount still to be earned, rounded up to the cent: 79.891 gives "79.9".
     */
    public static String getFloatDiff(float value) {
        return format(value, RoundingMode.UP);
    }

    public static String formatFloatValue(float value) {
        return format(value, RoundingMode.HALF_UP);
    }

    private static String format(float value, RoundingMode mode) {
        return new BigDecimal(Float.toString(value)).setScale(2, mode).stripTrailingZeros().toPlainString();
    }

    /**
     * 0 for an empty or unreadable amount.
     */
    public static float getFloatValue(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
