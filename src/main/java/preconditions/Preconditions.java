/*
 * Static checks that throw IllegalArgumentException with a built message when a check fails.
 * checkStateValue and checkNotNull return the reference, so a check can wrap an expression.
 */
package preconditions;

public abstract class Preconditions{

    /**
     * Returns reference unchanged only when condition is true. A false condition throws
     * IllegalArgumentException, not IllegalStateException.
     */
    public static Object checkStateValue(String message, Object reference, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("state should be: " + message);
        }else{
            return reference;
        }
    }

    /**
     * Same check as checkStateValue, without a return value. The message becomes "state should be:
     * " plus the given text.
     */
    public static void checkState(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("state should be: " + message);
        }
    }

    /**
     * For example, checkNotNull("name", null) throws with "name can not be null". Otherwise the
     * reference comes back typed as Object, so callers must cast.
     */
    public static Object checkNotNull(String message, Object reference) {
        if (reference == null) {
            throw new IllegalArgumentException(message +  " can not be null");
        }else{
            return reference;
        }
    }
}
