/*
 * Runnable bound to an Audio476677 at construction: run removes that activity's metadata progress
 * dialog, then shows a long toast saying track info is unavailable.
 */
package com.galviLin;

import android.widget.Toast;

final class Audio476677TrackInfoUnavailable implements Runnable {
    final Audio476677 activity;

    @Override
    public final void run() {
        activity.removeDialog(Audio476677.METADATA_PROGRESS_DIALOG);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    Audio476677TrackInfoUnavailable(Audio476677 activity) {
        this.activity = activity;
    }
}
