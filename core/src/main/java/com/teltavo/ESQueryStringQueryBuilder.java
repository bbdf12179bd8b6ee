/*
 * Builds an Elasticsearch query_string clause from a query text, plus an optional default field
 * and field list set through chained calls. toJson leaves out each option that was not set.
 */
package com.teltavo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESQueryStringQueryBuilder extends AbstractESQueryBuilder {
    private final String query;

    /**
     * the default field that a query string is against;
     */
    private String defaultFieldName;
    /**
     * the fields we use for the query
     */
    private List<String> fieldNames;

    public ESQueryStringQueryBuilder(String query) {
        this.query = query;
    }

    public ESQueryStringQueryBuilder defaultField(String defaultFieldName) {
        this.defaultFieldName = defaultFieldName;
        return this;
    }

    /**
     * The list is created on first use, so fieldNames stays null until a field is added; adding
     * the same name twice keeps both copies.
     */
    public ESQueryStringQueryBuilder field(String fieldName) {
        if (this.fieldNames == null) {
            this.fieldNames = new ArrayList<String>();
        }

        this.fieldNames.add(fieldName);
        return this;
    }

    /**
     * For example, query "a" with field "title" gives
     * {"query_string":{"query":"a","fields":["title"]}}.
     */
    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("query", this.query);
        if (this.defaultFieldName != null) {
            json.put("default_field", this.defaultFieldName);
        }

        if (this.fieldNames != null && this.fieldNames.size() > 0) {
            JSONArray array = new JSONArray();
            for (String field : this.fieldNames) {
                array.put(field);
            }

            json.put("fields", array);
        }

        JSONObject queryString = new JSONObject();
        queryString.put("query_string", json);
        return queryString;
    }
}
