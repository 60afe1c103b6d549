/*
 * Holds one journey-planner result read from JSON. The origin, destination, departure and error
 * text map straight from their keys. The routes key goes through a setter that stores the list and
 * points each Route's journey field back to this Journey.
 */
package com.fenvozo.orariGTT.Model.Journey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class Journey implements Serializable {
    @JsonProperty("routes")
    public void routes(ArrayList<Route> routes) {
        this.routes = routes;
        // A null list is kept as null, and no back-links are set.
        if (routes != null)
            for (Route r : routes) {
                r.journey = this;
            }
    }

    @JsonIgnore
    public ArrayList<Route> routes;
    @JsonIgnore
    public boolean isRouteNotFoundMessage = false;
    @JsonProperty("originStartName")
    public String originName;
    @JsonProperty("originAddress")
    public String originAddress;
    @JsonProperty("originEndName")
    public String destinationName;
    @JsonProperty("destinationAddress")
    public String destinationAddress;
    @JsonProperty("departureTime")
    public String departureTime;
    @JsonProperty("departureDate")
    public String departureDate;
    @JsonProperty("errorMessage")
    public String errorMessage;

}
