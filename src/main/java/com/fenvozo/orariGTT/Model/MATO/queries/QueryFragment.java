/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.fenvozo.orariGTT.Model.MATO.queries;

public abstract class QueryFragment {
}
