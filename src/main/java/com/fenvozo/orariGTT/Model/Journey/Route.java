/*
 * Represents one candidate itinerary made of ordered legs. Its partialRoutes setter numbers each
 * leg, tags it ORIGIN, INTERMEDIATE or DESTINATION, and remembers the first and last legs.
 * getTotalDistance and getTotalDuration then aggregate over the same list.
 */
package com.fenvozo.orariGTT.Model.Journey;

import geo.DistanceCalculator;
import app.geo.PolylineDecoder;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {

    @JsonProperty("partialRoutes")
    public void partialRoutes(ArrayList<PartialRoute> partialRoutes) {
        this.partialRoutes = partialRoutes;

        if (partialRoutes != null){
            int i =0;
            for(PartialRoute p : partialRoutes){
                p.setRoute(this);
                p.setStepNum(i++);
                // With three legs, i after the increment is 1, 2, 3. Leg 0 is ORIGIN, leg 1 has 2
                // < 3 so it is INTERMEDIATE, and leg 2 has 3 equal to size so it is DESTINATION. A
                // single leg is tagged ORIGIN only, which leaves destination null.
                if (p.getStepNum() == 0) {
                    origin = p;
                    p.setType(PartialRoute.PartialRouteType.ORIGIN);
                } else if (i < this.partialRoutes.size()) {
                    p.setType(PartialRoute.PartialRouteType.INTERMEDIATE);
                } else {
                    destination = p;
                    p.setType(PartialRoute.PartialRouteType.DESTINATION);
                }

            }
        }
    }

    @JsonIgnore
    public PartialRoute getDestination() {
        return destination;
    }

    @JsonIgnore
    public PartialRoute getOrigin() {
        return origin;
    }

    @JsonIgnore
    private PartialRoute destination;

    @JsonIgnore
    private PartialRoute origin;




    @JsonIgnore
    public Journey journey;




    @JsonIgnore
    public ArrayList<PartialRoute> partialRoutes;
    @JsonProperty("distance")
    public Integer distance;

    @JsonIgnore
    public double getTotalDistance() {
        // Adds the distance field to the length of every leg's decoded path; a null distance
        // throws NullPointerException on unboxing.
        double total = 0;
        total += distance;
        if (partialRoutes != null)
            for (PartialRoute p : partialRoutes) {
                total += DistanceCalculator.computeLength(PolylineDecoder.decode(p.path));
            }
        return total;
    }

    @JsonProperty("duration")
    public Integer duration;


    @JsonIgnore
    public int getTotalDuration() {
        int total = 0;
        if (partialRoutes != null)
            for (PartialRoute p : partialRoutes) {
                // A timeMinute that is null or not an integer is skipped and counts as 0; for
                // example, "5", "x" and "7" total 12.
                try {
                    total += Integer.parseInt(p.timeMinute);
                } catch (Exception ex) {
                    ex.toString();
                }
            }
        return total;
    }

    @JsonProperty("changes")
    public String changes;
    @JsonProperty("departureTime")
    public String departureTime;
    @JsonProperty("arrivalTime")
    public String arrivalTime;
}
