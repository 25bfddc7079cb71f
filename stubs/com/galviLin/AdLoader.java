package com.galviLin;

import android.app.Activity;
import android.widget.LinearLayout;

// Stand-in: the app's ad network code is not available here, so no ads are loaded.
final class AdLoader {
    static void loadContentAd(Activity activity, LinearLayout container) {
    }
    static void reset() {
    }
}
