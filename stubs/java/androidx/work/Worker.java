package androidx.work;

import android.content.Context;

/**
 * Stand-in for androidx.work (see Data): a worker whose work runs synchronously on WorkManager's
 * background thread.
 */
public abstract class Worker extends ListenableWorker
{
	public Worker(Context context, WorkerParameters workerParams)
	{
		super(context, workerParams);
	}

	public abstract Result doWork();
}
