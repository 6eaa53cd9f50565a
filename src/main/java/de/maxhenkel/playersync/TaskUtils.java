/*
 * Runs a CancellableRunnable on a repeating main-thread task up to a fixed number of times,
 * stopping early once it is cancelled, and then calls finished once. The Counter and TaskID
 * holders give the anonymous task state it can change, because captured locals must be final.
 */
package de.maxhenkel.playersync;

import org.bukkit.plugin.Plugin;

public class TaskUtils {

    public static void retryTask(final Plugin plugin, final CancellableRunnable runnable, final int amount, long delay, long period) {
        final TaskID taskID = new TaskID();
        final Counter counter = new Counter();
        int id = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
            @Override
            public void run() {
                // With amount 10, the body runs on the first ten runs; on the 11th the counter is
                // 10, so the task cancels itself and calls finished. A cancel() made during a run
                // takes effect on the next run.
                if (counter.getI() >= amount || runnable.isCancelled()) {
                    plugin.getServer().getScheduler().cancelTask(taskID.getId());
                    runnable.finished();
                    return;
                }
                runnable.run();
                counter.increment();
            }
        }, delay, period);
        // The id is stored when scheduling returns; the task first runs on a later tick, by which
        // time the id is set.
        taskID.setId(id);
    }

    public static abstract class CancellableRunnable implements Runnable {

        private boolean cancelled;

        /**
         * Does nothing by default; subclasses override it to act when the retries end.
         */
        public void finished() {

        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

    }

    private static class Counter {
        private int i;

        public Counter() {
            i = 0;
        }

        public void increment() {
            i++;
        }

        public int getI() {
            return i;
        }
    }

    private static class TaskID {
        private int id;

        public TaskID() {
            id = -1;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

}
