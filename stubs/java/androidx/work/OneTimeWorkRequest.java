package androidx.work;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for androidx.work (see Data): one run of a worker after an initial delay.
 */
public final class OneTimeWorkRequest
{
	final Class<? extends ListenableWorker> workerClass;
	final Data inputData;
	final long initialDelayMillis;
	final Set<String> tags;

	private OneTimeWorkRequest(Builder builder)
	{
		workerClass = builder._workerClass;
		inputData = builder._inputData;
		initialDelayMillis = builder._initialDelayMillis;
		tags = new HashSet<>(builder._tags);
	}

	public static final class Builder
	{
		private final Class<? extends ListenableWorker> _workerClass;
		private Data _inputData = new Data(new HashMap<>());
		private long _initialDelayMillis = 0;
		private final Set<String> _tags = new HashSet<>();

		public Builder(Class<? extends ListenableWorker> workerClass)
		{
			// Adds no tag of its own; the real builder tags each request with the worker class
			// name.
			_workerClass = workerClass;
		}

		public Builder setInputData(Data inputData)
		{
			_inputData = inputData;
			return this;
		}

		public Builder setInitialDelay(long duration, TimeUnit timeUnit)
		{
			_initialDelayMillis = timeUnit.toMillis(duration);
			return this;
		}

		public Builder addTag(String tag)
		{
			_tags.add(tag);
			return this;
		}

		public OneTimeWorkRequest build()
		{
			return new OneTimeWorkRequest(this);
		}
	}
}
