/*
 * Describes how one leg is travelled, deriving a TransportType from several JSON fields as Jackson
 * sets them. The productName, destination, direction and shortname setters each store their value
 * and may overwrite transportType, so the final type depends on the order the setters run. A later
 * exact productName match replaces a METRO set earlier, while an unknown productName keeps
 * whatever type is already there.
 */
package com.fenvozo.orariGTT.Model.Journey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MeansOfTransport implements Serializable {

    public enum TransportType {
        UNDEFINED,  //0
        A_PIEDI,    //1
        BUS,        //2
        TRAM,       //3
        METRO,      //4
        TRENO
    }

    @JsonIgnore
    public TransportType transportType = TransportType.UNDEFINED;
    @JsonProperty("productName")
    public void productName(String productName) {
        this.productName = productName;

        if (productName != null)
            switch (productName) {
                case "A piedi":
                    transportType = TransportType.A_PIEDI;
                    break;
                case "Tram":
                    transportType = TransportType.TRAM;
                    break;
                case "Bus":
                case "Bus urbano":
                    transportType = TransportType.BUS;
                    break;
                case "Treno":
                    transportType = TransportType.TRENO;
                    break;
                case "Metro":
                    transportType = TransportType.METRO;
                    break;
                default:
                    // An unrecognised name becomes BUS only when no type is set yet. For example,
                    // "Shuttle" arriving after a destination containing "Metro" leaves METRO in
                    // place.
                    if (transportType == TransportType.UNDEFINED) {
                        transportType = TransportType.BUS;
                    }
            }
    }

    @JsonProperty("motType")
    public String motType;
    @JsonIgnore
    public String productName;
    @JsonIgnore
    public String shortname;
    @JsonIgnore
    public String destination;
    @JsonIgnore
    public String direction;

    @JsonProperty("destination")
    public void setDestination(String destination) {
        this.destination = destination;
        if (destination != null && destination.toLowerCase().contains("metro")) {
            //A destination mentioning "metro" marks this as a metro ride.
            transportType = TransportType.METRO;
        }
    }

    @JsonProperty("direction")
    public void setDirection(String direction) {
        this.direction = direction;
        if (direction != null && direction.toLowerCase().contains("metro")) {
            //A direction mentioning "metro" marks this as a metro ride.
            transportType = TransportType.METRO;
        }
    }

    @JsonProperty("shortname")
    public void setShortName(String shortname) {
        this.shortname = shortname;
        // Only the exact short name "M1" marks metro here; other codes leave the type unchanged.
        if (shortname != null && shortname.equals("M1")) {
            transportType = TransportType.METRO;
        }
    }

    @JsonProperty("type")
    public String type;

}
