/*
 * Runnable for continuations that return a task. It runs the continuation, then attaches a
 * follow-up to the returned task and copies that task's outcome onto the completion source, so the
 * outer task finishes only when the inner one does.
 */
package app.tasks;

public final class ContinueWithTaskRunnable<TResult, TContinuationResult>
		implements Runnable {
	private final Continuation<TResult, Task<TContinuationResult>> continuation;

	private final app.tasks.Task.TaskCompletionSource completionSource;

	private final Task<TResult> task;

	public ContinueWithTaskRunnable(
			Continuation<TResult, Task<TContinuationResult>> continuation,
			Task<TResult> task,
			app.tasks.Task.TaskCompletionSource completionSource) {
		this.continuation = continuation;
		this.task = task;
		this.completionSource = completionSource;
	}

	@Override
	public void run() {
		try {
			Task<TContinuationResult> result = continuation.then(task);

			// A null task completes the source at once with a null result.
			if (result == null) {
				completionSource.setResult(null);
			} 
			else {
				result.continueWith(new Continuation() {
					public Object then(Task task) {
						if (task.isCancelled()) {
							completionSource.setCancelled();
						} 
						else if (task.isFaulted()) {
							completionSource.setException(task.getError());
						} 
						else {
							completionSource.setResult(task.getResult());
						}
						return null;
					}
				}, Task.IMMEDIATE_EXECUTOR);
			}
		} 
		catch (Exception e) {
			completionSource.setException(e);
		}
	}
}
