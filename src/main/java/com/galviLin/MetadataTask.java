package com.galviLin;

import android.os.AsyncTask;

// Base of the tasks that fetch a track's info for the track-info dialog: the screens keep
// whichever one is running in one field, to cancel it.
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
