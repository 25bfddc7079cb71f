/*
 * getColorTheme returns 0 for every context, and getAppName returns the application's label as a
 * string without using colorTheme.
 */
package com.galviLin;

import android.content.Context;

final class ColorUtils {
    static int getColorTheme(Context context) {
        return 0;
    }
    static String getAppName(Context context, int colorTheme) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
