/*
 * Runnable that applies a continuation to a finished task and completes a separate task with what
 * it returns.
 */
package app.tasks;

public final class ContinueRunnable<TResult, TContinuationResult> 
		implements
		Runnable {
	private final Continuation<TResult, TContinuationResult> continuation;

	private final app.tasks.Task.TaskCompletionSource completionSource;

	private final Task<TResult> task;

	public ContinueRunnable(
			Continuation<TResult, TContinuationResult> continuation,
			Task<TResult> task,
			app.tasks.Task.TaskCompletionSource completionSource) {
		this.continuation = continuation;
		this.task = task;
		this.completionSource = completionSource;
	}

	@Override
	public void run() {
		try {
			// An Exception thrown by then skips setResult and completes the source with that error
			// instead; Errors are not caught.
			TContinuationResult result = continuation.then(task);
			completionSource.setResult(result);
		} 
		catch (Exception e) {
			completionSource.setException(e);
		}
	}
}
