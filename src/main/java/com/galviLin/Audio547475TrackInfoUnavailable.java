/*
 * Runnable bound to an Audio547475: run removes dialog 3, then shows a long toast saying track
 * info could not be obtained.
 */
package com.galviLin;

import android.widget.Toast;

final class Audio547475TrackInfoUnavailable implements Runnable {

	final Audio547475 activity;

	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
	Audio547475TrackInfoUnavailable(Audio547475 activity)
	{
		this.activity = activity;

	}
}
