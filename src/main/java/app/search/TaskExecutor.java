package app.search;

import app.async.BaseTask;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**.
 * Shared thread pool that notifies BaseTask instances before and after they run.
 */
public class TaskExecutor extends ThreadPoolExecutor {

    /**
     * At least two core threads, or one per processor. For example, 8 processors give 8 core and
     * 32 maximum threads, and 2 processors give 2 and 10.
     */
    public static final int corePoolSize = Math.max(2, Runtime.getRuntime().availableProcessors());
    public static final int maxPoolSize = Math.max(10, corePoolSize * 4);

    /**.
     * Current active instance.
     */
    private static TaskExecutor instance = null;

    /**
     * Unbounded and static. Tasks beyond the busy core threads wait here rather than starting
     * extra threads, and a pool made after shutdown reuses this same queue.
     */
    private static LinkedBlockingQueue queue = new LinkedBlockingQueue();
    /**.
     * Runnables registered through track.
     */
    private LinkedBlockingQueue pending = new LinkedBlockingQueue();
    /**.
     * Used to log the events occurred at this class.
     */
    private final Logger logger = Logger.getLogger(this.getClass().toString());
    /**
     * Creates a new thread pool executor.
     */
    private TaskExecutor(
            int corePoolSize,
            int maxPoolSize,
            long keepAliveTime,
            TimeUnit timeUnit,
            BlockingQueue queue)
    {
        super( corePoolSize, maxPoolSize, keepAliveTime, timeUnit, queue);
    }

    /**.
     *  Returns the shared instance, creating it on first use.
     *
     * @return TaskExecutor  instance of the class
     */
    public static TaskExecutor getInstance() {
        if(null == instance) {
            // A keep-alive of 0 ms applies only to threads above the core size, which end as soon
            // as they go idle.
            instance = new TaskExecutor(
                    corePoolSize,
                    maxPoolSize,
                    0,
                    TimeUnit.MILLISECONDS,
                    queue);
        }
        return instance;
    }

    /**
     * Only records the runnable and does not submit it. Pair it with untrack so getPending stays
     * accurate.
     */
    public synchronized void track(Runnable runnable) {
        pending.add(runnable);
    }

    /**
     * Runs on the worker thread after the task. Runnables wrapped by newTaskFor are not BaseTask
     * and take the ClassCastException path. Any other exception from get or finish is logged and
     * never rethrown.
     */
    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        try {
            logger.info(runnable + " IS ON AFTER EXECUTE.");
            ((BaseTask) runnable).finish(((BaseTask) runnable).get());
        } catch (ClassCastException e) {
            logger.severe(runnable.toString() + " must implements MyFutureTask to work full featured!!!");
            logger.severe(runnable + " IS ON AFTER EXECUTE ANYWAY.");
        } catch (Exception e) {
            logger.severe(e.toString());
        }

        super.afterExecute(runnable, throwable);
    }

    /**
     * Runs on the worker thread just before the task, after execute has already set the observer.
     */
    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        try {
            logger.info(runnable + " IS ABOUT STARTING.");
            ((BaseTask) runnable).markReady();
        } catch (ClassCastException e) {
            logger.severe(runnable.toString() + " must implements MyFutureTask to work full featured!!!");
            logger.severe(runnable + " IS ABOUT STARTING ANYWAY.");
        }
        super.beforeExecute(thread, runnable);
    }

    /**
     * Returns a copy, so later track or untrack calls do not change the returned list.
     */
    public ArrayList getPending() {
        return new ArrayList(this.pending);
    }

    public synchronized  void untrack(Runnable runnable) {
        pending.remove(runnable);
    }
    /**
     * Executes the runnable, first handing this executor to it when it is a BaseTask.
     *
     * @param runnable the runnable to execute
     */
    @Override
    public synchronized void execute(Runnable runnable) {
        try {
            logger.info(runnable + " IS ABOUT TO BE ADDED.");
            ((BaseTask) runnable).setObserver(this);
        } catch (ClassCastException e) {
            logger.severe(runnable.toString() + " must implements MyFutureTask to work full featured!!!");
            logger.severe(runnable + " IS ABOUT STARTING ANYWAY.");
        }
        // The observer is set before queuing so that it is in place by the time beforeExecute and
        // afterExecute run.
        super.execute(runnable);
    }

    /**
     * Wrapping keeps toString pointing at the runnable, so the hook log lines name the task rather
     * than the FutureTask.
     */
    @Override
    protected RunnableFuture newTaskFor(Runnable runnable, Object input) {
        return new FutureTask(runnable, input) {
            // This is what we want from the overridden class to be returned
            // used to identify the task
            @Override
            public String toString() {
                return runnable.toString();
            }
        };
    }

    /**
     * Tries to shut down executor.
     */
    @Override
    public void shutdown(){
        logger.info("SHUTTING DOWN EXECUTOR");
        // Cleared first so that getInstance builds a new pool instead of returning this one.
        instance = null;
        super.shutdown();
        try {
            // Waits up to 250 ms for tasks to end, then interrupts them and waits another 250 ms,
            // so this call can block for about half a second.
            if (!awaitTermination(250, TimeUnit.MILLISECONDS)) {
                super.shutdownNow();
                logger.info("Shutting down pool");
                if (!awaitTermination(250, TimeUnit.MILLISECONDS))
                    logger.info("Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            logger.severe(ie.getMessage());
            super.shutdownNow();
            // Restores the interrupt flag that the caught exception cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }
}
