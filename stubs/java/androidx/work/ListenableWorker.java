package androidx.work;

import android.content.Context;

/**
 * Stand-in for androidx.work (see Data): the base of every worker.
 */
public abstract class ListenableWorker
{
	private final Context _appContext;
	private final WorkerParameters _params;

	public ListenableWorker(Context appContext, WorkerParameters params)
	{
		_appContext = appContext;
		_params = params;
	}

	public final Context getApplicationContext()
	{
		return _appContext;
	}

	public final Data getInputData()
	{
		return _params.inputData;
	}

	public abstract static class Result
	{
		/**
		 * Only success exists here; the real Result also has failure and retry.
		 */
		public static Result success()
		{
			return new Result()
			{
			};
		}
	}
}
