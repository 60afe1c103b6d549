/*
 * Jackson target for a query reply, wrapping its single data object.
 */
package com.fenvozo.orariGTT.Model.MATO.responses;

import com.fenvozo.orariGTT.Model.MATO.types.Data;
import com.fasterxml.jackson.annotation.JsonProperty;

public class QueryResponse {

    @JsonProperty("data")
    public Data data = null;

}
