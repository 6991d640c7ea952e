package be.mt.corelib.util;

import android.os.AsyncTask;

/**
 * Common base of the app's background tasks; Status, THREAD_POOL_EXECUTOR and the execute,
 * cancel and callback methods are those of AsyncTask.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
