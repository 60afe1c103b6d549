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
     public static <E> Function1 wrapUndeliveredHandler(final Function1 oneArgFunction, final E e, final CoroutineContext context) {
        final class UndeliveredHandler extends Lambda implements Function1 {
            UndeliveredHandler() {
                super(1);
            }

            /**
             * The throwable argument is ignored; only the handler, element and context captured at
             * wrap time are used.
             */
            public void onUndelivered(Throwable th) {
                UndeliveredElements.callUndeliveredHandler(oneArgFunction, e, context);
            }

            @Override
            public Object invoke(Object obj) {
                onUndelivered((Throwable) obj);
                return Unit.INSTANCE;
            }
        }
        return new UndeliveredHandler();
    }

    /**
     * A handler failure never propagates from here; it goes to the context's exception handler
     * instead.
     */
    public static final <E> void callUndeliveredHandler(Function1 oneArgFunction, E e, CoroutineContext context) {
        UndeliveredElementException invokeHandlerSafely = invokeHandlerSafely(oneArgFunction, e, null);
        if (invokeHandlerSafely != null) {
            CoroutineExceptionHandlerKt.handleCoroutineException(context, invokeHandlerSafely);
        }
    }

    public static UndeliveredElementException invokeHandlerSafelyWithDefault(Function1 oneArgFunction, Object obj, UndeliveredElementException undeliveredElementException, int i, Object obj2) {
        // When the mask has bit value 2 set, the third argument counts as omitted and defaults to
        // null. obj2 is ignored.
        if ((i & 2) != 0) {
            undeliveredElementException = null;
        }
       return invokeHandlerSafely(oneArgFunction, obj, undeliveredElementException);
    }

    /**
     * Returns the given exception unchanged when the handler succeeds. On failure, a new exception
     * wraps the throwable if none was given or the given one already has it as cause. Otherwise
     * the throwable is added to the given one as suppressed.
     */
    public static final <E> UndeliveredElementException invokeHandlerSafely(Function1 oneArgFunction, E e, UndeliveredElementException undeliveredElementException) {
        try {
            oneArgFunction.invoke(e);
        } catch (Throwable th) {
            if (undeliveredElementException == null || undeliveredElementException.getCause() == th) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception in undelivered element handler for ");
                sb.append(e);
                return new UndeliveredElementException(sb.toString(), th);
            }
            ExceptionsKt.addSuppressed(undeliveredElementException, th);
        }
        return undeliveredElementException;
    }
}
