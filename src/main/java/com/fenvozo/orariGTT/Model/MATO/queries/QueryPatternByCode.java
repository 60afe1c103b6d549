/*
 * Builds a GraphQL request body for one pattern looked up by code. It asks for the pattern's name,
 * headsign, ordered stops with their routes, and geometry length and points. The code is the only
 * variable.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

import com.fasterxml.jackson.annotation.JsonProperty;

public class QueryPatternByCode {

    @JsonProperty("id")
    public String id = "";

    @JsonProperty("query")
    public final String query;

    @JsonProperty("variables")
    public final QueryVariables variables;

    public QueryPatternByCode(String code) {
        query = "query Pattern($code: String!){ pattern(id: $code) {id,code,name,headsign,stops{ gtfsId code name lat lon vehicleType vehicleMode routes { id gtfsId shortName longName type desc color textColor } },patternGeometry{ length points } } }";
        this.variables = new QueryVariables();
        this.variables.code = code;
    }

    private static class QueryVariables {
        @JsonProperty("code")
        public String code = "";
    }
}
