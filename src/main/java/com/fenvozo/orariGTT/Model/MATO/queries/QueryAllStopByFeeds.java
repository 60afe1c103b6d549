/*
 * Builds a GraphQL request body for Jackson to serialize. It pairs a fixed query listing every
 * stop in the given feeds, with each stop's routes, and a variables object carrying those feeds.
 * The id field defaults to empty.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class QueryAllStopByFeeds {
    @JsonProperty("id")
    public String id = "";
    @JsonProperty("query")
    public final String query;
    @JsonProperty("variables")
    public final QueryVariables variables;

    public QueryAllStopByFeeds(ArrayList<String> feeds) {
        this.query = "query AllStops($feeds: [String!]){ stops(feeds: $feeds) { id gtfsId lat lon code zoneId wheelchairBoarding vehicleType vehicleMode locationType name desc routes { id gtfsId shortName longName type desc color textColor }}}";
        this.variables = new QueryVariables();
        // Replaces the default empty list with the caller's list.
        this.variables.feeds = feeds;
    }

    private static class QueryVariables {
        @JsonProperty("feeds")
        public ArrayList<String> feeds = new ArrayList<String>();
    }
}
