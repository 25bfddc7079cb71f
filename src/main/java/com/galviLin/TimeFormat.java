/*
 * Formats milliseconds as minutes and zero-padded seconds, e.g. 125000 gives 2:05.
 */
package com.galviLin;

import java.util.Locale;

final class TimeFormat {
    // m:ss, as the screens' own "0:00"
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
