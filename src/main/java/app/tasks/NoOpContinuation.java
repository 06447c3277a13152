package app.tasks;

/** Continuation that does nothing and yields no result. */
public class NoOpContinuation implements Continuation<Object, Void> {
	/**
	 * Returns null whatever the task's state, including faulted or cancelled.
	 */
	public Void then(Task<Object> task) {
		return null;
	}
}
