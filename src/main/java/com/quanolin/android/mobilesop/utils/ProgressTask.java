package com.quanolin.android.mobilesop.utils;

import android.os.AsyncTask;

import com.quanolin.android.mobilesop.interfaces.IProgressTracker;
import com.quanolin.android.mobilesop.interfaces.OnTaskCompleteListener;

/**
 * Background task that reports its progress messages to an IProgressTracker and, when it
 * finishes, tells the tracker and then its OnTaskCompleteListener.
 */
public abstract class ProgressTask extends AsyncTask<Void, String, Boolean> {

	private final IProgressTracker progressTracker;
	private final OnTaskCompleteListener completeListener;

	protected ProgressTask(IProgressTracker progressTracker, OnTaskCompleteListener completeListener) {
		this.progressTracker = progressTracker;
		this.completeListener = completeListener;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (progressTracker != null && values.length > 0)
			progressTracker.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (progressTracker != null)
			progressTracker.onComplete();
		if (completeListener != null)
			completeListener.onTaskComplete(this);
	}
}
