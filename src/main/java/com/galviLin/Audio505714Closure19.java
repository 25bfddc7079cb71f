package com.galviLin;

import android.widget.Toast;

// Referenced classes of package com.galviLin:
//            Audio505714

final class Audio505714Closure19
    implements Runnable
{

	Audio505714Closure19(Audio505714 audio505714)
	{
		activity = audio505714;
	}
    final Audio505714 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
