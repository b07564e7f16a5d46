/*
 * Static screen-size checks read from a Context's resources; the private constructor keeps the
 * class from being instantiated.
 */
package com.ralnodor.lyodratrending;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return true if the screen's smallest width is 600dp or more
     */
    static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the screen's width in pixels when held upright, which is its shorter side
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller pixel dimension gives the same answer in both orientations, so 1280x800 and
        // 800x1280 both give 800.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
