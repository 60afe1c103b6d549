/*
 * Holds four fixed int ids as public static constants, assigned once when the class loads.
 */
package app.resids;

public abstract class DrawableResIds {
    public static final int firstId;
    public static final int fourthId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2131361870;
        secondId = 2131361871;
        thirdId = 2131362071;
        fourthId = 2131362153;
    }
}
