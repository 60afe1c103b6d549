/*
 * Builds a GraphQL request body that fetches a stop through the generic node lookup and lists its
 * stop times, each with its trip, pattern, route, agency and route alerts. Fragment F2 applies the
 * time-window variables, F1 shapes each stop time and F0 adds the alerts. Jackson serializes id,
 * query and variables.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QueryArrivalsByStopId {
    @JsonProperty("id")
    public String id = "";

    @JsonProperty("query")
    public final String query;

    @JsonProperty("variables")
    public final QueryVariables variables;

    public QueryArrivalsByStopId(String stopId, Long startTimeInSeconds) {
        this.query = "query StopPageContentContainer_StopRelayQL($id:ID!,$startTime:Long!,$timeRange:Int!,$numberOfDepartures:Int!,$omitCanceled:Boolean!) {stop:node(id:$id) {id,gtfsId,code,name,desc,lat,lon,vehicleType,vehicleMode,wheelchairBoarding...F2}}" +
                " fragment F0 on Route {alerts {alertSeverityLevel,effectiveEndDate,effectiveStartDate,trip {pattern {code,id},id},id},id}" +
                " fragment F1 on Stoptime {realtimeState,realtimeDeparture,scheduledDeparture,realtimeArrival,scheduledArrival,realtime,serviceDay,pickupType,stopHeadsign,stop {id,code,platformCode},trip {gtfsId,directionId,tripHeadsign,wheelchairAccessible,stops {id},pattern {route {gtfsId,shortName,longName,mode,color,agency {name,id},id,...F0},code,stops {gtfsId,code,id},id},id}}" +
                " fragment F2 on Stop {id,gtfsId,stoptimes:stoptimesWithoutPatterns(startTime:$startTime,timeRange:$timeRange,numberOfDepartures:$numberOfDepartures,omitCanceled:$omitCanceled) {...F1}}";
        this.variables = new QueryVariables();

        // Unlike the GTFS-id variant, the id is sent as given with no feed prefix, matching the
        // ID! type that the node lookup declares.
        this.variables.id = stopId;
        this.variables.startTimeInSeconds = startTimeInSeconds;
        // A one-hour window of 3600 seconds, at most 100 departures, with cancelled trips omitted;
        // these are the same values as the QueryVariables defaults.
        this.variables.timeRangeInSeconds = 3600;
        this.variables.numberOfDepartures = 100;
        this.variables.omitCanceled = true;
    }

    private static class QueryVariables {
        @JsonProperty("id")
        public String id = "";
        @JsonProperty("startTime")
        public Long startTimeInSeconds = 0L;
        @JsonProperty("timeRange")
        public Integer timeRangeInSeconds = 3600;
        @JsonProperty("numberOfDepartures")
        public Integer numberOfDepartures = 100;
        @JsonProperty("omitCanceled")
        public Boolean omitCanceled = true;
    }

}
