/*
 * Jackson target for a reply's data object; any field whose key the reply lacks stays null.
 */
package com.fenvozo.orariGTT.Model.MATO.types;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class Data {

    @JsonProperty("stops")
    public ArrayList<Stop> stops;

    @JsonProperty("stop")
    public Stop stop;

    @JsonProperty("routes")
    public ArrayList<Route> routes;

    @JsonProperty("pattern")
    public Pattern pattern;

}
