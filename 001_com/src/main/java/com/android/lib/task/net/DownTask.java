/*
 * Runs a background job as an AsyncTask, taking both the work and the result handling as
 * callbacks. doInBackground delegates to a DownTaskJob, and onPostExecute forwards the result to a
 * DownTaskResult. Around the work, it can show a horizontal or indeterminate ProgressDialog on the
 * activity, with a default message when none is given. That dialog is closed on completion or on
 * cancellation. Both callbacks should be set before execute.
 */
package com.android.lib.task.net;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.android.lib.network.Server;
import com.android.lib.ui.XActivity;

@SuppressWarnings("unchecked")
public class DownTask<P, PR, R> extends AsyncTask<P, PR, R> {

	protected DownTaskJob<P, R> downTaskJob;
	protected DownTaskResult<R> downTaskResult;
	protected ProgressDialog dlgWait;
	protected DLG_TYPE dlgType;
	protected XActivity activity;
	protected String msg;
	protected Server server;

	public enum DLG_TYPE {
		PROGRESS, INDETERMINATE, NONE
	}

	public DownTask(XActivity activity, Server server, DLG_TYPE dlgType, String msg) {
		this.activity = activity;
		this.dlgType = dlgType;
		this.server = server;
		this.msg = msg;
		if (this.msg == null) {
			this.msg = "Descargando desde el servidor...";
		}
	}

	public Server getServer() {
		return server;
	}

	public void setDownTaskJob(DownTaskJob<P, R> downTaskJob) {
		this.downTaskJob = downTaskJob;
	}

	public void setDownTaskResult(DownTaskResult<R> downTaskResult) {
		this.downTaskResult = downTaskResult;
	}

	@Override
	protected R doInBackground(P... params) {
		if (this.downTaskJob != null) {
			return this.downTaskJob.doInBackground(params);
		}
		// Without a job, the task finishes with null, and that null still reaches the result
		// callback.
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.dlgType != DLG_TYPE.NONE) {
			// dlgWait exists only when dlgType is not NONE, and both dismiss paths check that same
			// condition before touching it.
			this.dlgWait = new ProgressDialog(this.activity);
			if (dlgType == DLG_TYPE.PROGRESS) {
				dlgWait.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			} else if (dlgType == DLG_TYPE.INDETERMINATE) {
				dlgWait.setIndeterminate(true);
			}
			dlgWait.setMessage(msg);
			dlgWait.show();
		}
	}

	@Override
	protected void onProgressUpdate(PR... values) {

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (this.dlgType != DLG_TYPE.NONE) {
			// Cancelling closes the dialog as a result does, and no result callback runs.
			dlgWait.hide();
			dlgWait.dismiss();
		}
	}

	@Override
	protected void onPostExecute(R result) {
		super.onPostExecute(result);
		if (this.dlgType != DLG_TYPE.NONE) {
			dlgWait.hide();
			dlgWait.dismiss();
		}
		// The dialog is dismissed before the result callback runs, and the callback is skipped
		// when none is set.
		if (this.downTaskResult != null) {
			this.downTaskResult.onPostExecute(result);
		}
	}

}
