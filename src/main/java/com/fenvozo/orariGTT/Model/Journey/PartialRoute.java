/*
 * Models one leg of a Route. Its two endpoints, means of transport, distance, minutes, stop count
 * and encoded path come from JSON, while route, stepNum and type are filled in afterwards by
 * Route's partialRoutes setter. The endpoint setters link each PartialRoutePoint back to this leg,
 * and getDecodedPath turns the path string into map coordinates on demand.
 */
package com.fenvozo.orariGTT.Model.Journey;

import app.geo.PolylineDecoder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.List;

public class PartialRoute implements Serializable {
    private Route route;
    /**
     * These stay 0 and UNKNOWN until the owning Route assigns the leg's position and role.
     */
    private int stepNum = 0;
    private PartialRouteType type = PartialRouteType.UNKNOWN;
    private PartialRoutePoint departurePoint;
    private PartialRoutePoint arrivalPoint;
    @JsonProperty("arrivalPoint")
    public void setArrivalPoint(PartialRoutePoint arrivalPoint) {
        this.arrivalPoint = arrivalPoint;
        arrivalPoint.partialRoute = this;
    }

    @JsonProperty("departurePoint")
    public void setDeparturePoint(PartialRoutePoint departurePoint) {
        this.departurePoint = departurePoint;
        departurePoint.partialRoute = this;
    }

    public PartialRoutePoint getArrivalPoint() {
        return arrivalPoint;
    }
    public PartialRoutePoint getDeparturePoint() {
        return departurePoint;
    }

    @JsonProperty("meansOfTransport")
    public MeansOfTransport meansOfTransport;


    @JsonProperty("distance")
    public String distance;
    @JsonProperty("timeMinute")
    public String timeMinute;

    @JsonProperty("path")
    public String path; //Encoded polyline path
    @JsonProperty("numberOfStops")
    public String numberOfStops;

    @JsonIgnore
    public List<LatLng> getDecodedPath() {
        return PolylineDecoder.decode(path);
    }

    public Route getRoute() {
        return route;
    }

    public int getStepNum() {
        return stepNum;
    }

    public PartialRouteType getType() {
        return type;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public void setStepNum(int stepNum) {
        this.stepNum = stepNum;
    }

    public void setType(PartialRouteType type) {
        this.type = type;
    }

    public enum PartialRouteType {
        UNKNOWN,
        ORIGIN,
        INTERMEDIATE,
        DESTINATION
    }
}
