/*
 * An AsyncTask base class that chooses one of six static thread pools, shared by all subclasses,
 * according to which *Execute method the caller uses. In each pool, tasks first go to the core
 * threads and then wait in a 100-slot queue. Only once that queue is full are extra threads
 * started, with no upper limit. Extra threads end after three idle minutes. The two background
 * pools run their threads at the background process priority. As with AsyncTask.executeOnExecutor,
 * each task instance can be started only once, whichever method is used.
 */
package me.firecracker.common.utils;

import android.os.AsyncTask;
import android.os.Process;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AsyncParralelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final TocoboxExecutor NETWORK_DOWNLOAD_EXECUTOR = new TocoboxExecutor();
    /**
     * With one core thread, queries run one at a time in submission order until 100 are waiting.
     * After that, extra threads start running the overflow in parallel.
     */
    private static final TocoboxExecutor NETWORK_QUERY_EXECUTOR = new TocoboxExecutor(1);
    private static final TocoboxExecutor FILEWORK_EXECUTOR = new TocoboxExecutor();
    private static final TocoboxExecutor FILEWORK_LONG_EXECUTOR = new TocoboxExecutor();
    private static final TocoboxExecutor BACKGROUND_LONG_EXECUTOR = new TocoboxExecutor(2, Process.THREAD_PRIORITY_BACKGROUND);
    private static final TocoboxExecutor BACKGROUND_QUICK_EXECUTOR = new TocoboxExecutor(2, Process.THREAD_PRIORITY_BACKGROUND);

    protected static class TocoboxExecutor extends ThreadPoolExecutor {
        protected TocoboxExecutor() {
            this(2);
        }

        protected TocoboxExecutor(int corePoolSize) {
            // Because the queue is bounded, a maximum of Integer.MAX_VALUE means a burst beyond
            // core threads plus 100 queued tasks creates a new thread for each further task,
            // instead of rejecting it.
            super(corePoolSize, Integer.MAX_VALUE, 3,
                    TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(100));
        }

        protected TocoboxExecutor(int corePoolSize, int priority) {
            this(corePoolSize);
            // This replaces the default thread factory after construction, so only threads created
            // from now on use the given priority.
            this.setThreadFactory(new ProcessPriorityThreadFactory(priority));
        }
    }

    /**
     * Gives each pool thread the stored process priority through Process.setThreadPriority.
     */
    private static final class ProcessPriorityThreadFactory implements ThreadFactory {
        private final int threadPriority;

        public ProcessPriorityThreadFactory(int threadPriority) {
            this.threadPriority = threadPriority;
        }

        @Override
        public Thread newThread(final Runnable r) {
            // The priority is set inside the new thread because Process.setThreadPriority(int)
            // applies to the calling thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(threadPriority);
                    r.run();
                }
            });
            return thread;
        }
    }

    /**
     * All six methods differ only in the pool they pass to executeOnExecutor, so the choice of
     * method is the choice of pool.
     */
    public AsyncTask<Params, Progress, Result> FileworkLongExecute(Params... params) {
        return super.executeOnExecutor(FILEWORK_LONG_EXECUTOR,params);
    }

    public AsyncTask<Params, Progress, Result> FileworkExecute(Params... params) {
        return super.executeOnExecutor(FILEWORK_EXECUTOR,params);
    }

    public AsyncTask<Params, Progress, Result> NetworkQueryExecute(Params... params) {
        return super.executeOnExecutor(NETWORK_QUERY_EXECUTOR,params);
    }

    public AsyncTask<Params, Progress, Result> NetworkDownloadExecute(Params... params) {
        return super.executeOnExecutor(NETWORK_DOWNLOAD_EXECUTOR,params);
    }

    public AsyncTask<Params, Progress, Result> BackgroundLongExecute(Params... params) {
        return super.executeOnExecutor(BACKGROUND_LONG_EXECUTOR,params);
    }

    public AsyncTask<Params, Progress, Result> BackgroundQuickExecute(Params... params) {
        return super.executeOnExecutor(BACKGROUND_QUICK_EXECUTOR,params);
    }
}
