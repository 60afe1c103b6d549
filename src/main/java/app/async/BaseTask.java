/*
 * An abstract unit of work that subclasses fill in through compute(), run as a RunnableFuture.
 * run() does nothing once the task is cancelled. Otherwise it registers itself with the
 * TaskExecutor observer, tells the listener it started, and stores what compute() returns.
 * Listener callbacks report start, ready, completion and cancellation; ready and completion are
 * suppressed after a cancel. Both get() overloads return the stored result at once without
 * waiting.
 */
package app.async;

import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

import app.search.TaskExecutor;

public abstract class BaseTask implements RunnableFuture {
    private boolean done;
    private boolean running;
    private boolean cancelled;
    private boolean ready;
    private Object result;
    private TaskExecutor observer;

    private long timestamp;

    public interface TaskListener {
        void onStarted(BaseTask task);
        void onReady(BaseTask task);
        void onCompleted(BaseTask task);
        void onCancelled(BaseTask task);
    }

    private int priority;
    private TaskListener listener;

    public BaseTask() {
        timestamp = 0;
        priority = 0;
        ready = done = running = cancelled = false;
        listener = null;
        observer = null;
    }

    protected abstract Object compute();

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A repeat cancel returns true without firing onCancelled again; mayInterruptIfRunning is
        // not consulted, and a running compute() is not stopped.
        if (isCancelled()) return true;
        cancelled = true;
        notifyCancelled();
        return true;
    }

    public void finish(final Object result) {
        done = true;
        if (!isCancelled() && listener != null) listener.onCompleted(this);
    }

    public void markReady() {
        ready = true;
        if (!isCancelled() && listener != null) listener.onReady(this);
    }

    @Override
    public Object get() {
        // Does not block: the result is null until run() has finished compute().
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    public int getPriority() {
        return priority;
    }

    public void notifyCancelled() {
        if (listener != null) listener.onCancelled(this);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setObserver(TaskExecutor observer) {
        this.observer = observer;
    }

    public void setPriority(final int priority) {
        this.priority = priority;
    }

    @Override
    public void run() {
        if (!isCancelled()) {
            running = true;
            // observer is used without a null check, so setObserver must be called before run().
            observer.track(this);
            if (listener != null) listener.onStarted(this);
            try {
                result = compute();
            } finally {
                running = false;
                observer.untrack(this);
            }
        }
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        return result;
    }
}
