package app.tasks;

/**
 * Passes errors and cancellation of the source task on; otherwise continues
 * with the wrapped continuation.
 */
public class ChainedContinuation implements Continuation<Object,Task<?>> {
	private final Continuation continuation;

	
	public ChainedContinuation(Task<?> parent, Continuation continuation) {
		this.continuation = continuation;
	}
	

	/**
	 * Faulted is checked before cancelled, and each produces an already completed task with the
	 * same outcome.
	 */
	public Task<?> then(Task<Object> task) {
		Task<?> result;
		if (task.isFaulted()) {
			Exception error = task.getError();
			Task<Object>.TaskCompletionSource tcs = Task.create();
			tcs.setException(error);
			result = tcs.task;
		} else if (task.isCancelled()) {
			Task<Object>.TaskCompletionSource tcs = Task.create();
			tcs.setCancelled();
			result = tcs.task;
		} else {
			// The task is complete here, so the continuation runs at once on IMMEDIATE_EXECUTOR.
			result = task.continueWith(continuation);
		}
		return result;
	}

}
