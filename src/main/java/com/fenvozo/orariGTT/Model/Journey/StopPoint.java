/*
 * Describes a stop as read from JSON, classifying it into a StopType from both its name and its
 * type string. Because setName and type each check the other's value, a "BUS" stop whose name
 * contains "metro" ends as METRO whichever setter runs first. A "TRENO" type set afterwards still
 * overrides the stopType.
 */
package com.fenvozo.orariGTT.Model.Journey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class StopPoint implements Serializable {

    @JsonIgnore
    public StopType stopType = StopType.UNDEFINED;
    @JsonIgnore
    public String type = "";
    @JsonIgnore
    public String id = "";
    @JsonProperty("lat")
    public String lat = "";
    @JsonProperty("lines")
    public String lines = "";
    @JsonProperty("lng")
    public String lng = "";
    @JsonProperty("location")
    public String location = "";
    @JsonIgnore
    public String name = "";
    @JsonProperty("placeName")
    public String placeName = "";

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
        if (name != null && name.toLowerCase().contains("metro")) {
            //Any stop with "metro" in its name is treated as a metro stop.
            stopType = StopType.METRO;
            type = "METRO";
        }
    }

    @JsonProperty("type")
    public void type(String type) {
        this.type = type;
        if (type != null)
            switch (type) {
                case "BUS":
                    //A bus stop with "metro" in its name is treated as a metro stop (see also setName())
                    if (name != null && name.toLowerCase().contains("metro")) {
                        stopType = StopType.METRO;
                        this.type = "METRO";
                    } else
                        stopType = StopType.BUS;
                    break;
                case "METRO":
                    stopType = StopType.METRO;
                    break;
                case "TRENO":
                    stopType = StopType.TRENO;
                    break;
            }
    }

    @JsonProperty("id")
    public void id(String id) {
        if (id != null)
            this.id = id;
        else
            this.id = "";
    }

    public enum StopType {
        UNDEFINED,  //0
        BUS,        //1
        METRO,      //2
        TRENO       //3
    }


}
