package com.galviLin;

import android.widget.Toast;

final class Audio476383Closure19
implements Runnable {
    
    Audio476383Closure19(Audio476383 audio476383) {
        this.outer = audio476383;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
    
    final Audio476383 outer;
}
