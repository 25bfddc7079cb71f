/*
 * Reports the player type: every call returns STREAM, whatever the context.
 */
package com.galviLin;

import android.content.Context;

final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
