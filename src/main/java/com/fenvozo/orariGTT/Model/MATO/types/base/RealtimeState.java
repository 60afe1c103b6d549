/*
 * Realtime states, each with its raw string. safeValueOf scans every value for an exact match, so
 * "CANCELED" maps to CANCELED, while "CANCELLED" or null yields $UNKNOWN.
 */
package com.fenvozo.orariGTT.Model.MATO.types.base;

public enum RealtimeState {
    SCHEDULED("SCHEDULED"),
    UPDATED("UPDATED"),
    CANCELED("CANCELED"),
    ADDED("ADDED"),
    MODIFIED("MODIFIED"),
    $UNKNOWN("$UNKNOWN");

    private final String code;

    RealtimeState(String rawValue) {
        code = rawValue;
    }

   public static RealtimeState safeValueOf(String rawValue) {
        for (RealtimeState value : values()) {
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
