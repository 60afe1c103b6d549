/*
 * Wheelchair boarding values with their raw strings. safeValueOf returns $UNKNOWN for null or
 * unlisted input, which stays distinct from the listed NO_INFORMATION value.
 */
package com.fenvozo.orariGTT.Model.MATO.types.base;

public enum WheelchairBoarding {

    NO_INFORMATION("NO_INFORMATION"),
    POSSIBLE("POSSIBLE"),
    NOT_POSSIBLE("NOT_POSSIBLE"),
    $UNKNOWN("$UNKNOWN");

    private final String code;

    WheelchairBoarding(String rawValue) {
        code = rawValue;
    }

    public static WheelchairBoarding safeValueOf(String rawValue) {
        for (WheelchairBoarding value : values()) {
            if (value.code.equals(rawValue)) {
                return value;
            }
        }
        return $UNKNOWN;
    }

    public String rawValue() {
        return code;
    }

}
