package app.settings;

//classe che espone le chiavi per la scelta tra tema scuro e tema chiaro

public abstract class ThemeKeys {
    /**
     * Separate keys for the dark and light choices; values are the stored key strings.
     */
    public static String darkThemeKey = "usedarktheme";
    public static String lightThemeKey = "uselighttheme";
}
