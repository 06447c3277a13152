/*
 * Callback that receives a finished task and returns the continuation's value.
 */
package app.tasks;

public interface Continuation<TTaskResult, TContinuationResult> {
	
  public TContinuationResult then(Task<TTaskResult> task);
}
