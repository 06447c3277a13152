/*
 * Builds thread pools sized from the processor count, with a queue of 128 waiting tasks; on 4
 * processors that gives 5 core and 9 maximum threads.
 */
package app.tasks;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*package*/ final class BackgroundExecutors {
  private static final int CPU_COUNT = Runtime.getRuntime()
          .availableProcessors();
  private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

  private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

  public static ExecutorService newBackgroundExecutor() {
    // Threads beyond the core count start only once all 128 queue slots are full.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128));
    // From API 9 on, core threads also exit after one idle second.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      executor.allowCoreThreadTimeOut(true);
    }
    return executor;
  }

  private BackgroundExecutors() {
  }
}
