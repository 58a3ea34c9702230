// Stand-in for the budgeting app's thread pools: one shared pool of daemon threads.
package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpmThreadPools {

    public static class CommPools {

        private static final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "epm-comm-pool");
            thread.setDaemon(true);
            return thread;
        });

        public static void execute(Runnable task) {
            pool.execute(task);
        }
    }
}
