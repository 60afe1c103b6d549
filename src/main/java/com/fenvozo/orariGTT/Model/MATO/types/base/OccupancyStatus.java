/*
 * Maps occupancy strings to constants, each of which keeps a string code equal to its name.
 * safeValueOf checks the constants in declaration order, so "FULL" gives FULL and "full" gives
 * $UNKNOWN.
 */
package com.fenvozo.orariGTT.Model.MATO.types.base;

public enum OccupancyStatus {
    NO_DATA_AVAILABLE("NO_DATA_AVAILABLE"),
    EMPTY("EMPTY"),
    MANY_SEATS_AVAILABLE("MANY_SEATS_AVAILABLE"),
    FEW_SEATS_AVAILABLE("FEW_SEATS_AVAILABLE"),
    STANDING_ROOM_ONLY("STANDING_ROOM_ONLY"),
    CRUSHED_STANDING_ROOM_ONLY("CRUSHED_STANDING_ROOM_ONLY"),
    FULL("FULL"),
    NOT_ACCEPTING_PASSENGERS("NOT_ACCEPTING_PASSENGERS"),
    $UNKNOWN("$UNKNOWN");

    private final String code;

    OccupancyStatus(String rawValue) {
        code = rawValue;
    }

    /**
     * Case-sensitive match on code. Null or unrecognised input returns $UNKNOWN instead of
     * throwing like valueOf.
     */
    public static OccupancyStatus safeValueOf(String rawValue) {
        for (OccupancyStatus status : values()) {
            if (status.code.equals(rawValue)) {
                return status;
            }
        }
        return $UNKNOWN;
    }

    /**
     * Returns the stored code, so safeValueOf(x.rawValue()) gives back x for every constant,
     * $UNKNOWN included.
     */
    public String rawValue() {
        return code;
    }
}
