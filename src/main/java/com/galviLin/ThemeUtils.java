/*
 * Reads values from a context's theme: resolveResourceId returns the resource id an attribute
 * resolves to, or 0 when the theme cannot resolve it, and the color getters read one attribute
 * through a one-entry TypedArray, each with its own fallback color.
 */
package com.galviLin;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    static int resolveResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }
    static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }
    static int getSecondaryColor(Context context, int primary) {
        // Falls back to the caller's primary color when the theme sets no secondary text color.
        return getColor(context, android.R.attr.textColorSecondary, primary);
    }
    static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // Recycled right after the read, before the color is returned.
        a.recycle();
        return color;
    }
}
