/*
 * invokeSafely asks a factory for the Main dispatcher, and if creation throws it passes the error
 * and the factory's hint to createFailedDispatcher. Because debug is false, that method never
 * returns a MissingMainDispatcher. It rethrows the cause as is, or the missing-module
 * IllegalStateException when the cause is null. sneakyThrow lets it rethrow checked throwables
 * without declaring them.
 */
package coroutines.dispatch;

import java.util.List;

import kotlin.KotlinNothingValueException;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;

/**
 * Helpers for creating the placeholder dispatcher used when the Main dispatcher cannot be provided.
 */
public abstract class MainDispatcherFallback  {
    private static final boolean debug = false;

    static MissingMainDispatcher createFailedDispatcher(Throwable cause, String errorHint) {
        try {
            if (debug) {
                return new MissingMainDispatcher(cause, errorHint);
            }
            if (cause != null) {
                throw cause;
            }
            throwMissingDispatcher();
            // throwMissingDispatcher always throws, so this line only ends the branch.
            throw new KotlinNothingValueException();
        } catch (Throwable undeclared) {
            // This also catches the throws above, so each path leaves through sneakyThrow with the
            // original throwable.
            throw sneakyThrow(undeclared);
        }
    }

    public static final boolean isMissingDispatcher(MainCoroutineDispatcher dispatcher) {
        // Checks getImmediate, because MissingMainDispatcher returns itself from that method.
        return dispatcher.getImmediate() instanceof MissingMainDispatcher;
    }

    public static final Void throwMissingDispatcher() {
        throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
    }

    public static final MainCoroutineDispatcher invokeSafely(MainDispatcherFactory factory, List<? extends MainDispatcherFactory> factories) {
        try {
            return factory.createDispatcher(factories);
        } catch (Throwable e) {
             return createFailedDispatcher(e, factory.hintOnError());
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so any Throwable, checked or not, is thrown unchanged.
        throw (T) thrown;
    }

}
