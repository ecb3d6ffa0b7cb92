package androidx.work;

/**
 * Stand-in for androidx.work (see Data): what a worker is created with.
 */
public final class WorkerParameters
{
	final Data inputData;

	WorkerParameters(Data inputData)
	{
		this.inputData = inputData;
	}
}
