package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for androidx.work (see Data): runs each enqueued worker once after its initial delay on
 * a background thread of this process, and cancels the pending ones by tag. Work does not survive
 * the process, unlike the real WorkManager's.
 */
public final class WorkManager
{
	private static final String TAG = "WorkManager";
	private static WorkManager instance = null;

	/**
	 * One thread, so workers run one after another and a slow one holds back the rest; the real
	 * WorkManager runs them on a pool.
	 */
	private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
	private final List<Pending> _pending = new ArrayList<>();

	private static final class Pending
	{
		OneTimeWorkRequest request;
		ScheduledFuture<?> future;
	}

	public static synchronized WorkManager getInstance()
	{
		if (instance == null)
		{
			instance = new WorkManager();
		}
		return instance;
	}

	public synchronized void enqueue(OneTimeWorkRequest request)
	{
		Pending pending = new Pending();
		pending.request = request;
		pending.future = _executor.schedule(() -> run(pending), request.initialDelayMillis, TimeUnit.MILLISECONDS);
		_pending.add(pending);
	}

	public synchronized void cancelAllWorkByTag(String tag)
	{
		Iterator<Pending> it = _pending.iterator();
		while (it.hasNext())
		{
			Pending pending = it.next();
			if (pending.request.tags.contains(tag))
			{
				pending.future.cancel(false);
				it.remove();
			}
		}
	}

	private void run(Pending pending)
	{
		synchronized (this)
		{
			if (!_pending.remove(pending))
			{
				return;
			}
		}
		try
		{
			// Workers get the application context (the real library is started with it by its own
			// content provider).
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			Worker worker = (Worker) pending.request.workerClass
				.getConstructor(Context.class, WorkerParameters.class)
				.newInstance(app, new WorkerParameters(pending.request.inputData));
			// The returned Result is ignored, so nothing is ever retried.
			worker.doWork();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Work of " + pending.request.workerClass.getName() + " failed", e);
		}
	}
}
