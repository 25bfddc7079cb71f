package com.galviLin;

import android.widget.Toast;

final class Audio476677Closure19 implements Runnable {
    final Audio476677 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    Audio476677Closure19(Audio476677 activity) {
        this.activity = activity;
    }
}
