/*
 * Runs handlers for elements that could not be delivered and turns any exception a handler throws
 * into an UndeliveredElementException. callUndeliveredHandler sends that exception to the
 * exception handler of the coroutine context. wrapUndeliveredHandler packages the same call as a
 * one-argument function. invokeHandlerSafely can instead add a new failure as suppressed to an
 * exception the caller already holds.
 */
package coroutines.dispatch;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.internal.UndeliveredElementException;

public  abstract  class UndeliveredElements {

     // Wraps the handler so that its failure is reported to the exception handler of the context.
     public static <E> Function1 wrapUndeliveredHandler(final Function1 handler, final E element, final CoroutineContext context) {
        final class UndeliveredHandler extends Lambda implements Function1 {
            UndeliveredHandler() {
                // Arity 1 matches the single argument that invoke takes.
                super(1);
            }

            /**
             * The Throwable is ignored; the handler always receives the captured element, and any
             * failure goes to the captured context.
             */
            public void onUndelivered(Throwable th) {
                UndeliveredElements.callUndeliveredHandler(handler, element, context);
            }

            @Override
            public Object invoke(Object cause) {
                onUndelivered((Throwable) cause);
                return Unit.INSTANCE;
            }
        }
        return new UndeliveredHandler();
    }

    public static final <E> void callUndeliveredHandler(Function1 handler, E element, CoroutineContext context) {
        // Passes null, so any handler failure produces a fresh exception, which is reported only
        // if the handler threw.
        UndeliveredElementException exception = invokeHandlerSafely(handler, element, null);
        if (exception != null) {
            CoroutineExceptionHandlerKt.handleCoroutineException(context, exception);
        }
    }

    public static UndeliveredElementException invokeHandlerSafelyWithDefault(Function1 handler, Object element, UndeliveredElementException undeliveredElementException, int mask, Object unused) {
        // When the mask has bit value 2 set, the third argument counts as omitted and defaults to
        // null. The last argument is ignored.
        if ((mask & 2) != 0) {
            undeliveredElementException = null;
        }
       return invokeHandlerSafely(handler, element, undeliveredElementException);
    }

    public static final <E> UndeliveredElementException invokeHandlerSafely(Function1 handler, E element, UndeliveredElementException undeliveredElementException) {
        try {
            handler.invoke(element);
        } catch (Throwable th) {
            // A new wrapper is made when the caller passed no exception, or when the handler threw
            // the very cause of the passed one. For example, a handler that throws E with null
            // passed yields a message of "Exception in undelivered element handler for " plus the
            // element, with E as the cause.
            if (undeliveredElementException == null || undeliveredElementException.getCause() == th) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception in undelivered element handler for ");
                sb.append(element);
                return new UndeliveredElementException(sb.toString(), th);
            }
            // Otherwise the failure is attached to the passed exception, which is then returned.
            // Without a failure, the passed value is returned unchanged, even when it is null.
            ExceptionsKt.addSuppressed(undeliveredElementException, th);
        }
        return undeliveredElementException;
    }
}
