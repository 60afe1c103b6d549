/*
 * Builds a GraphQL request body that fetches one stop, its routes with alerts, and its upcoming
 * stop times with trip, route and pattern details. The constructor fixes the query text and fills
 * the variables that fragment F2 passes to stoptimesWithoutPatterns. Jackson serializes the public
 * fields id, query and variables.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class QueryArrivalsByGtfsId {

    @JsonProperty("id")
    public String id = "";

    @JsonProperty("query")
    public final String query;

    @JsonProperty("variables")
    public final QueryVariables variables;

    public QueryArrivalsByGtfsId(String feedId, String stopId, Long startTimeInSeconds) {
        this.query = "query StopRoutes($gtfsId:String!,$startTime:Long!,$timeRange:Int!,$numberOfDepartures:Int!,$omitCanceled:Boolean!) {stop(id:$gtfsId) {__typename,id,gtfsId,code,name,desc,lat,lon,vehicleType,vehicleMode,wheelchairBoarding,routes{id,gtfsId,shortName,longName,mode,color...F1}...F2}} fragment F0 on Alert {id,alertDescriptionText,alertHash,alertHeaderText,alertSeverityLevel,alertUrl,effectiveEndDate,effectiveStartDate,alertDescriptionTextTranslations {language,text},alertHeaderTextTranslations {language,text},alertUrlTranslations {language,text}} fragment F1 on Route {alerts {trip {gtfsId,pattern {code,id},id},id,...F0},id} fragment F2 on Stop {stoptimes:stoptimesWithoutPatterns(startTime:$startTime,timeRange:$timeRange,numberOfDepartures:$numberOfDepartures,omitCanceled:$omitCanceled) {__typename,realtimeState,realtimeDeparture,scheduledDeparture,realtimeArrival,scheduledArrival,realtime,serviceDay,pickupType,stopHeadsign,trip {__typename,id,gtfsId,route {__typename,id,gtfsId,shortName,longName,mode,color,...F1},pattern {__typename,id,code,stops{__typename,id,gtfsId,code,name,desc,lat,lon,vehicleType,vehicleMode,wheelchairBoarding,routes{id,gtfsId,shortName,longName,mode,color...F1}}}}},id}";
        this.variables = new QueryVariables();

        // The stop is addressed as the feed id and stop id joined by a colon; for example, feedId
        // "A" and stopId "42" give "A:42".
        this.variables.gtfsId = feedId + ":" + stopId;
        // Start of the time window in seconds, passed through unchanged, including null.
        this.variables.startTimeInSeconds = startTimeInSeconds;
        // A window of 3600 seconds (one hour), capped at 100 departures, with cancelled trips left
        // out. These repeat the QueryVariables defaults.
        this.variables.timeRangeInSeconds = 3600;
        this.variables.numberOfDepartures = 100;
        this.variables.omitCanceled = true;
    }

    private static class QueryVariables {
        @JsonProperty("gtfsId")
        public String gtfsId = "";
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
