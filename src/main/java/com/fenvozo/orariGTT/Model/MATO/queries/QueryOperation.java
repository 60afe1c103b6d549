/*
 * Empty abstract class; extending it adds no state or behaviour.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

public abstract class QueryOperation {
}
