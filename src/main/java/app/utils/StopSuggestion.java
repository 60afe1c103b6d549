package app.utils;

/**
 * One search-history entry: a known stop's code and name, or, under NO_CODE, the raw text that
 * was searched (kept in name).
 */
public class StopSuggestion {
    /** Code of an entry that matched no stop; the row shows it in place of a code. */
    public static final String NO_CODE = "--";

    public String code;
    public String name;

    public StopSuggestion(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
