/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.galviLin;

import android.widget.Toast;

final class Audio476679TrackInfoUnavailable implements Runnable 
{
    final Audio476679 activity;

    Audio476679TrackInfoUnavailable(Audio476679 activity) 
    {
        this.activity = activity;
    }

    @Override
    public final void run() 
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
