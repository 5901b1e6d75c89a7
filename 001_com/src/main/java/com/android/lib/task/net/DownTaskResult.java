/*
 * Receives a task's result on the UI thread once the background work finishes.
 */
package com.android.lib.task.net;

public interface DownTaskResult<R> {

	public void onPostExecute(R result);

}
