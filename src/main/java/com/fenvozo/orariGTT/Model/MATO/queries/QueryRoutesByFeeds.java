/*
 * Builds a GraphQL request body listing every route in the given feeds with its agency and
 * patterns. Its feeds variable is declared [String], so, unlike the stops query, the list type
 * admits null entries.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class QueryRoutesByFeeds {

    @JsonProperty("id")
    public String id = "";

    @JsonProperty("query")
    public final String query;

    @JsonProperty("variables")
    public final QueryVariables variables;

    public QueryRoutesByFeeds(ArrayList<String> feeds) {
        query = "query AllRoutes($feeds: [String]){ routes(feeds: $feeds) { id gtfsId agency{ gtfsId } shortName longName type desc color textColor patterns {id,code,name,headsign } } }";
        this.variables = new QueryVariables();
        this.variables.feeds = feeds;
    }

    private static class QueryVariables {
        @JsonProperty("feeds")
        public ArrayList<String> feeds = new ArrayList<String>();
    }
}
