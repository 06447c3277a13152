/*
 * Single-completion task: a TaskCompletionSource from create() sets a result, error or
 * cancellation once under the shared lock, wakes threads waiting on that lock and runs the
 * continuations queued so far. continueWith and continueWithTask return a new task and either
 * queue a continuation or, if this task already finished, dispatch it straight to the chosen
 * executor. The default executor runs work inline on the completing thread until 15 nested runs,
 * then moves it to a background pool.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class Task<TResult> {

	/**
	 * Guards every state field; completion calls notifyAll on it, so callers can wait on this
	 * object until the task finishes.
	 */
	public final Object lock = new Object();
	
	/** Completes the enclosing task with a result, an error or a cancellation.
	 */
	public class TaskCompletionSource {

		/** The task completed by this source. */
		public final Task<TResult> task = Task.this;

		public void setCancelled() {
			if (!trySetCancelled())
				throw new IllegalStateException(
						"Cannot cancel a completed task.");
		}

		public boolean trySetCancelled() {
			synchronized (lock) {
				// Only the first completion wins; any later try call returns false and changes
				// nothing.
				if (completed)
					return false;
				completed = true;
				cancelled = true;
				lock.notifyAll();
				// Continuations run while the lock is still held, so inline continuations on
				// IMMEDIATE_EXECUTOR execute inside this lock.
				runContinuations();
				return true;
			}
		}

		public void setResult(TResult result) {
			if (!trySetResult(result))
				throw new IllegalStateException(
						"Cannot set the result of a completed task.");
		}

		public void setException(Exception error) {
			if (!trySetException(error))
				throw new IllegalStateException(
						"Cannot set the error on a completed task.");
		}

		public boolean trySetResult(TResult result) {
			synchronized (lock) {
				if (completed)
					return false;
				completed = true;
				Task.this.result = result;
				lock.notifyAll();
				runContinuations();
				return true;
			}
		}

		public boolean trySetException(Exception error) {
			synchronized (lock) {
				if (completed)
					return false;
				completed = true;
				Task.this.error = error;
				lock.notifyAll();
				runContinuationsOf(Task.this);
				return true;
			}
		}

	}


	public static class UiThreadExecutor implements Executor {
		public void execute(Runnable command) {
			// Posts to the main looper, so the command runs later even when called from the UI
			// thread.
			new Handler(Looper.getMainLooper()).post(command);
		}
	}

	static final int MAX_DEPTH = 15;

	static class DirectExecutor implements Executor {
		/**
		 * Per-thread count of nested execute calls; a missing entry means zero.
		 */
		private ThreadLocal<Integer> depth = new ThreadLocal<Integer>();

		private int decrementDepth() {
			Integer oldDepth = depth.get();
			if (oldDepth == null) {
				oldDepth = 0;
			}
			int newDepth = oldDepth - 1;
			if (newDepth == 0) {
				depth.remove();
			} else {
				depth.set(newDepth);
			}
			return newDepth;
		}

		@Override
		public void execute(Runnable command) {
			Integer oldDepth = depth.get();
			if (oldDepth == null) {
				oldDepth = 0;
			}
			int newDepth = oldDepth + 1;;
			depth.set(newDepth);
			
			try {
				// Example: when each inline command triggers another execute on the same thread,
				// calls 1 to 15 run on this stack and the 16th goes to the background pool, whose
				// thread keeps its own depth.
				if (newDepth <= MAX_DEPTH) {
					command.run();
				} else {
					// Make a the task async after N nested task continuations
					// to prevent stack overflow.
					BACKGROUND_EXECUTOR.execute(command);
				}
			} finally {
				// Runs even if the command throws, so the depth count stays balanced.
				decrementDepth();
			}
		}
	}

	private static final ExecutorService BACKGROUND_EXECUTOR = BackgroundExecutors
			.newBackgroundExecutor();

	public static final Executor IMMEDIATE_EXECUTOR = new DirectExecutor();

	/**
	 * Filled only while incomplete and set to null once run; registration checks completion under
	 * the lock, so nothing is added after.
	 */
	private List<Continuation<TResult, Void>> continuations = new ArrayList<Continuation<TResult, Void>>();

	private boolean completed;

	private boolean cancelled;

	private TResult result;

	private Exception error;

	public Task() {
	}

	TResult getResult() {
		synchronized (lock) {
			return result;
		}
	}

	public Exception getError() {
		synchronized (lock) {
			return error;
		}
	}

	public boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	public boolean isCompleted() {
		synchronized (lock) {
			return completed;
		}
	}

	/**
	 * Faulted means a non-null error; completing with a null error leaves this false.
	 */
	public boolean isFaulted() {
		synchronized (lock) {
			return error != null;
		}
	}

	private void runContinuations() {
		synchronized (lock) {
			// Each queued continuation only hands work to its executor; a RuntimeException stops
			// the loop and leaves the completing call after the state is set, and checked
			// exceptions are wrapped.
			for (Continuation<TResult, Void> continuation : continuations) {
				try {
					continuation.then(Task.this);
				} 
				catch (RuntimeException e) {
					throw e;
				} 			
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			// Throw away all the continuations to free up memory.
			continuations = null;
		}
	}

	public <TContinuationResult> Task<TContinuationResult> continueWithTask(
			final Continuation<TResult, Task<TContinuationResult>> continuation,
			final Executor executor) {
		boolean completed;
		final Task<TContinuationResult>.TaskCompletionSource tcs = Task.<TContinuationResult> create();
		// Reading completion and queuing share one lock, so a continuation is either run by the
		// completing thread or sees completion here, never both or neither.
		synchronized (lock) {
			completed = isCompleted();
			if (!completed) {
				continuations.add(new Continuation<TResult, Void>() {
					public Void then(Task<TResult> task) {
						runContinueWithTask(tcs, continuation, task, executor);
						return null;
					}
				});
			}
		}
		if (completed) {
			executor.execute(new ContinueWithTaskRunnable<TResult, TContinuationResult>(continuation, Task.this, tcs));
		}
		return tcs.task;
	}

	public <TContinuationResult> Task<TContinuationResult> continueWith(
			final Continuation<TResult, TContinuationResult> continuation,
			final Executor executor) {
		boolean completed;
		final Task<TContinuationResult>.TaskCompletionSource tcs = Task.<TContinuationResult> create();
		synchronized (lock) {
			completed = isCompleted();
			if (!completed)
				continuations.add(new Continuation<TResult, Void>() {
					public Void then(Task<TResult> task) {
						runContinue(tcs, continuation, task, executor);
						return null;
					}
				});
		}
		if (completed)
			executor.execute(new Runnable() {
				public void run() {
					try {
						TContinuationResult result = continuation
								.then(Task.this);
						tcs.setResult(result);
					} catch (Exception e) {
						tcs.setException(e);
					}
				}
			});
		return tcs.task;
	}

	/**
	 * Runs the continuation only when this task succeeded; errors and
	 * cancellation are passed on to the returned task.
	 */
	public <TContinuationResult> Task<TContinuationResult> continueWithTask(
			Continuation<TResult, TContinuationResult> continuation) {
		// The raw cast lets ChainedContinuation act as a task-returning continuation; the returned
		// task then mirrors the one ChainedContinuation produces.
		return continueWithTask((Continuation) new ChainedContinuation(this, continuation), IMMEDIATE_EXECUTOR);
	}

	public <TContinuationResult> Task<TContinuationResult> continueWith(
			Continuation<TResult, TContinuationResult> continuation) {
		// IMMEDIATE_EXECUTOR runs the continuation on the thread that completes this task, or on
		// the caller's thread if it has already completed.
		return continueWith(continuation, IMMEDIATE_EXECUTOR);
	}

	private static <TContinuationResult, TResult> void runContinueWithTask(
			final Task<TContinuationResult>.TaskCompletionSource tcs,
			final Continuation<TResult, Task<TContinuationResult>> continuation,
			final Task<TResult> task, Executor executor) {
		// Runs at completion time on the executor chosen when the continuation was registered.
		executor.execute(new ContinueWithTaskRunnable<TResult, TContinuationResult>(continuation, task, tcs));
	}

	private static <TContinuationResult, TResult> void runContinue(
			final Task<TContinuationResult>.TaskCompletionSource tcs,
			final Continuation<TResult, TContinuationResult> continuation,
			final Task<TResult> sourceTask, Executor executor) {
		executor.execute(new ContinueRunnable<TResult, TContinuationResult>(continuation, sourceTask, tcs));
	}

	/**
	 * Creates a TaskCompletionSource.
	 */
	public static <TResult> Task<TResult>.TaskCompletionSource create() {
		// The raw Task is cast unchecked; the source returned is bound to this new task.
		@SuppressWarnings("unchecked")
		Task<TResult> task = (Task<TResult>) new Task();
		return task.new TaskCompletionSource();
	}

	private static <TResult> void runContinuationsOf(Task<TResult> task) {
		task.runContinuations();
	}

}
