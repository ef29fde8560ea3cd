package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute runs on the calling (main) thread, doInBackground on a worker
 * thread, then onPostExecute on the main thread with its result.
 */
public abstract class BaseTask {
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final Executor WORKERS = Executors.newCachedThreadPool();
	private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

	public volatile Status status = Status.PENDING;

	public final void execute(Void... params) {
		status = Status.RUNNING;
		onPreExecute();
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = doInBackground();
				MAIN_THREAD.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
						status = Status.FINISHED;
					}
				});
			}
		});
	}

	protected abstract void onPreExecute();

	protected abstract Object doInBackground();

	protected abstract void onPostExecute(Object result);

	protected abstract void onCancelled();
}
