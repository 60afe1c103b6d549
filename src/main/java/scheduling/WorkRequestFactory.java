package scheduling;

import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;

import java.util.concurrent.TimeUnit;

/**
 * Builds work requests: periodic work repeating every repeatInterval whose first run waits
 * initialDelay (a past start runs at once).
 */
public class WorkRequestFactory {
    public static PeriodicWorkRequest.Builder createPeriodicBuilder(Class<? extends ListenableWorker> workerClass,
                                                                   long repeatInterval, TimeUnit repeatUnit,
                                                                   long initialDelay, TimeUnit delayUnit) {
        return new PeriodicWorkRequest.Builder(workerClass, repeatInterval, repeatUnit)
                .setInitialDelay(Math.max(0, initialDelay), delayUnit);
    }
}
