/*
 * Runnable bound to an Audio505714: run dismisses the getting-track-info dialog, then shows a long
 * toast saying track info could not be obtained.
 */
package com.galviLin;

import android.widget.Toast;

final class Audio505714TrackInfoUnavailable
    implements Runnable
{

	Audio505714TrackInfoUnavailable(Audio505714 audio505714)
	{
		activity = audio505714;
	}
    final Audio505714 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio505714.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
