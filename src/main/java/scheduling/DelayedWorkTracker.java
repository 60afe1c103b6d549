package scheduling;

import b2.p_2;

import java.util.HashMap;
import java.util.Map;

import t1.k_2;
import t1.s_2;
import scheduling.b_2;

/**
 * Contains logic for scheduling delayed work.
 */
public class DelayedWorkTracker {

    static final String TAG = k_2.f("DelayedWorkTracker");

    final b_2 workScheduler;
    private final s_2 delayScheduler;
    private final Map scheduledRunnables;

    public DelayedWorkTracker(b_2 workScheduler, s_2 scheduler){
        this.workScheduler = workScheduler;
        this.delayScheduler = scheduler;
        this.scheduledRunnables = new HashMap();
    }

    /**
     * Starts tracking delayed work
     *
     * @param workSpec The {@link p_2} that needs to be scheduled.
     */
    public void schedule(final p_2 workSpec){
        // Any run already pending for this id is removed and cancelled first, so scheduling the
        // same id again leaves exactly one pending run.
        Runnable runnable = (Runnable) scheduledRunnables.remove(workSpec.a);

        if (runnable != null) {
            delayScheduler.b(runnable);
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                k_2.c().a(TAG, String.format("Scheduling work %s", workSpec.a));
                workScheduler.a(workSpec);
            }
        };

        // Stored under workSpec.a, the same key cancel() looks up.
        scheduledRunnables.put(workSpec.a, r);
        long now = System.currentTimeMillis();
        // Target time minus now. For example, a target of 10000 ms at now 12000 gives -2000, so a
        // time already passed yields a negative delay.
        long delay = workSpec.a() - now;
        delayScheduler.a(delay, r);
    }

    /**
     * Cancels work
     *
     * @param workSpecId The {@link p_2} id representing work that needs to be cancelled.
     */
    public void cancel(String workSpecId){
        Runnable runnable = (Runnable) scheduledRunnables.remove(workSpecId);
        if (runnable != null) {
            delayScheduler.b(runnable);
        }
    }
}
