/*
 * One endpoint of a leg, holding a name, a dateTime string, an optional StopPoint, and a back-link
 * set by PartialRoute's endpoint setters.
 */
package com.fenvozo.orariGTT.Model.Journey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class PartialRoutePoint implements Serializable {
    @JsonIgnore
    public PartialRoute partialRoute;

    @JsonIgnore
    public boolean isStopPoint() {
        return stopPoint != null;
    }

    @JsonProperty("stopPoint")
    public StopPoint stopPoint;
    @JsonProperty("name")
    public String name;
    @JsonProperty("dateTime")
    public String dateTime;
}
