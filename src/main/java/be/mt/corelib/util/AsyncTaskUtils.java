package be.mt.corelib.util;

import android.os.AsyncTask;

/**
 * AsyncTask utils
 */
public class AsyncTaskUtils {

	private AsyncTaskUtils() {
		// prevent construction
	}

	/**
	 * Check if the task is running
	 * 
	 * @param task
	 * @return
	 */
	public static final boolean isRunning(AsyncTask<?, ?, ?> task) {
		// Returns false for null and for tasks that are PENDING or FINISHED.
		return task != null && AsyncTask.Status.RUNNING.equals(task.getStatus());
	}

	/**
	 * Cancel task possibly interrupting execution.
	 * 
	 * @param task
	 * @return <code>true</code> if task was aborted else <code>false</code>
	 */
	public static boolean abort(AsyncTask<?, ?, ?> task) {
		boolean aborted = false;
		if (isRunning(task)) {
			// A task that is still PENDING is not cancelled and this method returns false.
			task.cancel(true);
			aborted = true;
		}
		return aborted;
	}

	/**
	 * Execute the task in an executor that has more than one execution thread.
	 * 
	 * Note: Requires API level 11.
	 * 
	 * @param task
	 * @param params
	 */
	public static final <Params> void executeInParrallel(AsyncTask<Params, ?, ?> task, Params... params) {
		// executeOnExecutor exists only from API level 11. Tasks may run at the same time on the
		// shared pool.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
