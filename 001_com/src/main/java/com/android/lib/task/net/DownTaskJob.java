/*
 * Does a task's background work on the worker thread and returns the result.
 */
package com.android.lib.task.net;

public interface DownTaskJob<P, R> {

	public R doInBackground(P... params);

}
