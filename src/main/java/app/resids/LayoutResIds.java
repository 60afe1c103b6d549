/*
 * Exposes two fixed int ids as constants set in a static initializer.
 */
package app.resids;

public abstract class LayoutResIds {
    public static final int headerLayoutId;
    public static final int itemLayoutId;

    static {
        headerLayoutId = 2131558443;
        itemLayoutId = 2131558591;
    }
}
