/*
 * Subclasses supply the query's JSON form, and toJson may throw JSONException.
 */
package com.teltavo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the "query" part of a search request.
 */
public abstract class AbstractESQueryBuilder {

    protected abstract JSONObject toJson() throws JSONException;
}
