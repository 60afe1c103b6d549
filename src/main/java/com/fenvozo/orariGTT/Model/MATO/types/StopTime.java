/*
 * Holds one passage of a trip at a stop, bound from JSON by Jackson, and turns its second-based
 * times into display strings and into an epoch millisecond value. Every getter adds a time field
 * to serviceDay, converts both from seconds to milliseconds, and reads the result through a
 * Calendar in the device's default time zone. The transit getters use realtimeArrival when
 * realtime is set and scheduledArrival otherwise. The D/M/Y and H/M getters cut fixed positions
 * out of those strings, and getTransitTimeMillis rebuilds a timestamp from those pieces.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import com.fenvozo.orariGTT.Model.MATO.types.base.RealtimeState;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DecimalFormat;
import java.util.Calendar;

public class StopTime {
    /**
     * Primitives start at zero, the strings start empty and the state starts as $UNKNOWN, so any
     * field absent from the JSON keeps these defaults; trip and stop stay null until assigned.
     */
    public StopTime() {
        this.serviceDay = 0;
        this.scheduledArrival = 0;
        this.scheduledDeparture = 0;
        this.realtime = false;
        this.realtimeState = RealtimeState.$UNKNOWN;
        this.realtimeArrival = 0;
        this.realtimeDeparture = 0;
        this.pickupType = "";
        this.stopHeadsign = "";
    }

    /**
     * Not bound from JSON, so stop is set only by code that assigns it directly.
     */
    @JsonIgnore
    public Stop stop;
    @JsonProperty("trip")
    public
    Trip trip;
    /**
     * Every getter reads this field as seconds and adds each arrival or departure field to it as a
     * second offset.
     */
    @JsonProperty("serviceDay")
    public
    long serviceDay;
    @JsonProperty("scheduledArrival")
    public
    long scheduledArrival;
    @JsonProperty("scheduledDeparture")
    public
    long scheduledDeparture;
    @JsonProperty("realtime")
    public
    boolean realtime;
    @JsonProperty("realtimeState")
    public
    RealtimeState realtimeState;
    @JsonProperty("realtimeArrival")
    public
    long realtimeArrival;
    @JsonProperty("realtimeDeparture")
    public
    long realtimeDeparture;
    @JsonProperty("pickupType")
    public
    String pickupType;
    @JsonProperty("stopHeadsign")
    public
    String stopHeadsign;

    @JsonIgnore
    public
    String getRealtimeArrivalTime() {
        Calendar calendar = Calendar.getInstance();
        DecimalFormat formatter = new DecimalFormat("00");
        // The arithmetic is done in long, so multiplying by 1000 cannot overflow an int. Example:
        // if serviceDay is local midnight and realtimeArrival is 30600, then 30600 s is 8 h 30 min
        // and the result is "08:30"; DecimalFormat("00") pads single digits.
        calendar.setTimeInMillis((serviceDay * 1000) + (realtimeArrival * 1000));

        return formatter.format(calendar
                .get(Calendar.HOUR_OF_DAY))
                + ":"
                + formatter.format(calendar
                .get(Calendar.MINUTE));

    }


    @JsonIgnore
    public
    String getRealtimeDepartureTime() {

        Calendar calendar = Calendar.getInstance();
        DecimalFormat formatter = new DecimalFormat("00");
        // This works the same way on realtimeDeparture. Seconds are dropped, not rounded, so an
        // offset of 30659 still shows as "08:30".
        calendar.setTimeInMillis((serviceDay * 1000) + (realtimeDeparture * 1000));

        return formatter.format(calendar
                .get(Calendar.HOUR_OF_DAY))
                + ":"
                + formatter.format(calendar
                .get(Calendar.MINUTE));

    }

    @JsonIgnore
    public
    String getScheduledArrivalTime() {
        Calendar calendar = Calendar.getInstance();
        DecimalFormat formatter = new DecimalFormat("00");
        calendar.setTimeInMillis((serviceDay * 1000) + (scheduledArrival * 1000));

        return formatter.format(calendar
                .get(Calendar.HOUR_OF_DAY))
                + ":"
                + formatter.format(calendar
                .get(Calendar.MINUTE));

    }

    @JsonIgnore
    public
    String getScheduledDepartureTime() {
        Calendar calendar = Calendar.getInstance();
        DecimalFormat formatter = new DecimalFormat("00");
        calendar.setTimeInMillis((serviceDay * 1000) + (scheduledDeparture * 1000));

        return formatter.format(calendar
                .get(Calendar.HOUR_OF_DAY))
                + ":"
                + formatter.format(calendar
                .get(Calendar.MINUTE));
    }

    /**
     * Formats as dd/MM/yyyy, e.g. "05/03/2024". Like getTransitTime, it reads the realtime arrival
     * whenever the realtime flag is set, so date and time come from the same arrival.
     */
    @JsonIgnore
    public String getTransitDate() {
        Calendar calendar = Calendar.getInstance();
        DecimalFormat formatter = new DecimalFormat("00");
        if (realtime)
            calendar.setTimeInMillis((serviceDay * 1000) + (realtimeArrival * 1000));
        else
            calendar.setTimeInMillis((serviceDay * 1000) + (scheduledArrival * 1000));
        // Calendar.MONTH is zero-based, hence the +1. The year is not padded, so only a four-digit
        // year fills the dd/MM/yyyy layout.
        return formatter.format(calendar
                .get(Calendar.DAY_OF_MONTH))
                + "/"
                + formatter.format(calendar
                .get(Calendar.MONTH) + 1)
                + "/"
                + calendar.get(Calendar.YEAR);
    }

    @JsonIgnore
    public String getTransitDateD() {
        try {
            // The substring positions follow dd/MM/yyyy: "05/03/2024" gives "05". Any exception
            // returns "01" instead.
            return this.getTransitDate().substring(0, 2);
        } catch (Exception ex) {
            ex.toString();
            return "01";
        }
    }

    @JsonIgnore
    public String getTransitDateM() {
        try {
            // "05/03/2024".substring(3, 5) is "03"; on exception this returns "01".
            return this.getTransitDate().substring(3, 5);
        } catch (Exception ex) {
            ex.toString();
            return "01";
        }
    }

    @JsonIgnore
    public String getTransitDateY() {
        try {
            // This yields "2024" from "05/03/2024". If the year has fewer than four digits the
            // string is too short, the call throws, and "2015" is returned.
            return this.getTransitDate().substring(6, 10);
        } catch (Exception ex) {
            ex.toString();
            return "2015";
        }
    }

    @JsonIgnore
    public
    String getTransitTime() {
        Calendar calendar = Calendar.getInstance();
        DecimalFormat formatter = new DecimalFormat("00");
        if (realtime) {
            calendar.setTimeInMillis((serviceDay * 1000) + (realtimeArrival * 1000));
        } else {
            calendar.setTimeInMillis((serviceDay * 1000) + (scheduledArrival * 1000));
        }
        return formatter.format(calendar
                .get(Calendar.HOUR_OF_DAY))
                + ":"
                + formatter.format(calendar
                .get(Calendar.MINUTE));
    }

    @JsonIgnore
    public String getTransitTimeH() {
        try {
            // "08:30" gives "08" here and "30" in getTransitTimeM. On any exception both return
            // "00".
            return this.getTransitTime().substring(0, 2);
        } catch (Exception ex) {
            ex.toString();
            return "00";
        }
    }

    @JsonIgnore
    public String getTransitTimeM() {
        try {
            return this.getTransitTime().substring(3, 5);
        } catch (Exception ex) {
            ex.toString();
            return "00";
        }
    }

    @JsonIgnore
    public long getTransitTimeMillis() {

        Calendar calendar = Calendar.getInstance();

        try {
            // The Calendar starts from the current instant and only the seconds are zeroed, so the
            // milliseconds keep the clock's value. The parsed minute, hour, day, month and year
            // then overwrite the rest.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, Integer.parseInt(this.getTransitTimeM()));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(this.getTransitTimeH()));
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(this.getTransitDateD()));
            // Calendar months are zero-based, so "03" becomes 2.
            calendar.set(Calendar.MONTH, Integer.parseInt(this.getTransitDateM()) - 1);
            calendar.set(Calendar.YEAR, Integer.parseInt(this.getTransitDateY()));
        } catch (Exception e) {
            e.toString();
            // Any parse failure returns 0 rather than a partly set timestamp.
            return 0;
        }


        return calendar.getTimeInMillis();
    }

}
