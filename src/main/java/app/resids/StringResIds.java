/*
 * Groups three fixed int ids as public constants, set once when the class loads.
 */
package app.resids;

public abstract class StringResIds {
    public static final int iconId;
    public static final int subtitleId;
    public static final int titleId;

    static {
        titleId = 2131230902;
        subtitleId = 2131230920;
        iconId = 2131230923;
    }
}
