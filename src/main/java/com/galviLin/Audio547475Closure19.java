package com.galviLin;

import android.widget.Toast;

final class Audio547475Closure19 implements Runnable {

	final Audio547475 this$0;

	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	
	Audio547475Closure19(Audio547475 audio547475)
	{
		this$0 = audio547475;

	}
}
