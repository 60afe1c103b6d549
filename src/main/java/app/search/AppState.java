package app.search;

/**
 * Hands the app's background tasks to the shared TaskExecutor and keeps the foreground flag.
 */
public class AppState {
    private static volatile boolean active = true;

    /**
     * Uses TaskExecutor.execute, not submit, so a BaseTask gets the executor as its observer.
     */
    public static void execute(Runnable task) {
        TaskExecutor.getInstance().execute(task);
    }

    public static void executeTask(Runnable task) {
        execute(task);
    }

    public static void addTask(Runnable task) {
        execute(task);
    }

    public static void setActive(Boolean active) {
        AppState.active = active;
    }
}
