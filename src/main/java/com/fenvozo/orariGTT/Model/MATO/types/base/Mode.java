/*
 * Lists travel modes, each storing its own name as a raw string. safeValueOf maps a raw string
 * back by exact, case-sensitive match and returns $UNKNOWN for unmatched or null input, whereas
 * valueOf would throw.
 */
package com.fenvozo.orariGTT.Model.MATO.types.base;

public enum Mode {
    AIRPLANE("AIRPLANE"),
    BICYCLE("BICYCLE"),
    BUS("BUS"),
    CABLE_CAR("CABLE_CAR"),
    CAR("CAR"),
    FERRY("FERRY"),
    FUNICULAR("FUNICULAR"),
    GONDOLA("GONDOLA"),
    LEG_SWITCH("LEG_SWITCH"),
    RAIL("RAIL"),
    SUBWAY("SUBWAY"),
    TRAM("TRAM"),
    TRANSIT("TRANSIT"),
    WALK("WALK"),
    $UNKNOWN("$UNKNOWN");

    private final String code;

    Mode(String rawValue) {
        code = rawValue;
    }

    public static Mode safeValueOf(String rawValue) {
        for (Mode mode : values()) {
            if (mode.code.equals(rawValue)) {
                return mode;
            }
        }
        return $UNKNOWN;
    }

    public String rawValue() {
        return code;
    }

}
