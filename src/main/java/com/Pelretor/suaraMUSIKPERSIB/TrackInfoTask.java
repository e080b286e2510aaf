package com.Pelretor.suaraMUSIKPERSIB;

import android.os.AsyncTask;

/**
 * A track info lookup of the "getting track info" dialog: executed with one P, it reads off the
 * main thread and hands one R to its listener from onPostExecute, that is on the main thread,
 * exactly once, and not at all when cancel(boolean) comes first (AsyncTask then calls
 * onCancelled instead). The screens keep the running task in a field of this type to cancel it.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
