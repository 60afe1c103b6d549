package scheduling;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpec;

import java.util.HashMap;
import java.util.Map;


/**
 * Contains logic for scheduling delayed work.
 */
public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final GreedyScheduler workScheduler;
    private final RunnableScheduler delayScheduler;
    private final Map<String, Runnable> scheduledRunnables;

    public DelayedWorkTracker(GreedyScheduler workScheduler, RunnableScheduler scheduler){
        this.workScheduler = workScheduler;
        this.delayScheduler = scheduler;
        this.scheduledRunnables = new HashMap<>();
    }

    /**
     * Starts tracking delayed work
     *
     * @param workSpec The {@link WorkSpec} that needs to be scheduled.
     */
    public void schedule(final WorkSpec workSpec){
        // Any run already pending for this id is removed and cancelled first, so scheduling the
        // same id again leaves exactly one pending run.
        Runnable runnable = scheduledRunnables.remove(workSpec.id);

        if (runnable != null) {
            delayScheduler.cancel(runnable);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                workScheduler.schedule(workSpec);
            }
        };

        // Stored under workSpec.id, the same key cancel() looks up.
        scheduledRunnables.put(workSpec.id, r);
        long now = System.currentTimeMillis();
        // Target time minus now. For example, a target of 10000 ms at now 12000 gives -2000, so a
        // time already passed yields a negative delay.
        long delay = workSpec.calculateNextRunTime() - now;
        delayScheduler.scheduleWithDelay(delay, r);
    }

    /**
     * Cancels work
     *
     * @param workSpecId The {@link WorkSpec} id representing work that needs to be cancelled.
     */
    public void cancel(String workSpecId){
        Runnable runnable = scheduledRunnables.remove(workSpecId);
        if (runnable != null) {
            delayScheduler.cancel(runnable);
        }
    }
}
