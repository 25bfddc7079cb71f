/*
 * Runnable holding its owning Audio476383: run closes the getting-track-info dialog, then shows a
 * long toast reporting that track info could not be fetched.
 */
package com.galviLin;

import android.widget.Toast;

final class Audio476383TrackInfoUnavailable
implements Runnable {
    
    Audio476383TrackInfoUnavailable(Audio476383 audio476383) {
        this.outer = audio476383;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio476383.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio476383 outer;
}
