/*
 * Placeholder Main dispatcher whose scheduling entry points all fail: dispatch, isDispatchNeeded,
 * delay, scheduleResumeAfterDelay and invokeOnTimeout each end in throwInitFailure. With no stored
 * cause, it raises the missing-module error from MainDispatcherFallback. Otherwise it raises an
 * IllegalStateException that wraps the cause and appends the description. Apart from the
 * constructor, only toString and getImmediate return normally, so the placeholder can be printed
 * and detected.
 */
package coroutines.dispatch;

import kotlin.KotlinNothingValueException;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

final class MissingMainDispatcher  extends MainCoroutineDispatcher implements Delay {
    private final Throwable cause;

    private final String description;

    public MissingMainDispatcher(Throwable cause, String description) {
        this.cause = cause;
        this.description = description;
    }

    /**
     * With a cause and the description "hint", the message is "Module with the Main dispatcher had
     * failed to initialize. hint". A null description adds no suffix.
     */
    private final Void throwInitFailure() {
        if (this.cause == null) {
            MainDispatcherFallback.throwMissingDispatcher();
            // Never reached, because throwMissingDispatcher always throws; it only ends the
            // branch.
            throw new KotlinNothingValueException();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Module with the Main dispatcher had failed to initialize");
        String suffix = "";
        if (this.description != null) {
            suffix = ". " + this.description;
        }
        sb.append(suffix);
        throw new IllegalStateException(sb.toString(), this.cause);
    }

    @Override
    public MainCoroutineDispatcher getImmediate() {
        // Returns itself so that the immediate variant fails the same way and isMissingDispatcher
        // can recognise it.
        return this;
    }


    public Void dispatchFailure(CoroutineContext unused, Runnable unused2) {
        throwInitFailure();
        throw new KotlinNothingValueException();
    }

    public Void scheduleFailure(long unused, CancellableContinuation unused2) {
        throwInitFailure();
        throw new KotlinNothingValueException();
    }


    @Override
    public void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation continuation) {
        // Delegates so that delayed resumption fails through throwInitFailure like every other
        // entry point.
        scheduleFailure(timeMillis, continuation);
    }

    @Override
    public Object delay(long time, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
        throwInitFailure();
        throw new KotlinNothingValueException();
    }

    @Override
    public kotlinx.coroutines.DisposableHandle invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context) {
        throwInitFailure();
        throw new KotlinNothingValueException();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        dispatchFailure(context, runnable);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Dispatchers.Main[missing");
        // With no cause, this gives "Dispatchers.Main[missing]". With a cause, the cause's own
        // toString follows ", cause=".
        sb.append(this.cause != null ? ", cause=" + this.cause : "");
        sb.append(']');
        return sb.toString();
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext unused) {
        // Throws here, so a coroutine fails as soon as it asks whether a dispatch is needed,
        // before dispatch itself.
        throwInitFailure();
        throw new KotlinNothingValueException();
    }
}
