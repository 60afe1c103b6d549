package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The device's clock, the one the whole app reads (System.currentTimeMillis, Date, Calendar): this
 * JVM's wall clock, which pom.xml's surefire settings run through libfaketime, ahead of the host's
 * by the seconds written in the file FAKETIME_TIMESTAMP_FILE names. Robolectric's clock (loopers,
 * SystemClock, and WorkManager where its package is instrumented) moves as the main looper idles;
 * {@link #advance} moves the two together. Each test starts on the host's time.
 */
public final class DeviceClock {
    private static final Path FILE = Path.of(System.getenv().getOrDefault("FAKETIME_TIMESTAMP_FILE", "target/device-clock"));
    private static long ahead;

    private DeviceClock() {
    }

    /** Back to the host's time. */
    static void reset() {
        write(0);
    }

    /** Sets the clock to the given time, from which it runs on. */
    public static void set(long millis) {
        write(ahead + millis - System.currentTimeMillis());
        if (Math.abs(System.currentTimeMillis() - millis) > 2000) {
            throw new IllegalStateException("The clock did not move: libfaketime is missing (apt-get install libfaketime)");
        }
    }

    /** Moves the clock on by the given time, a second at a time, running the app's tasks as they fall due. */
    public static void advance(long millis) {
        for (long step; millis > 0; millis -= step) {
            step = Math.min(1000, millis);
            AppTest.idle(step);
            write(ahead + step);
        }
    }

    private static void write(long millis) {
        try {
            Path next = FILE.resolveSibling(FILE.getFileName() + ".next");
            Files.writeString(next, String.format("%+d", Math.round(millis / 1000.0)));
            Files.move(next, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            ahead = millis;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
