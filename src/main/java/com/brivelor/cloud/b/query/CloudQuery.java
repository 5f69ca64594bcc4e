/*
 * Builds the JSON body of a bucket query: a bucketQuery object holding a clause and optional sort
 * fields, wrapped with an optional pagination key and best-effort limit. The constructor fixes the
 * clause, and the public order and limit setters change state afterwards. toJson assembles a fresh
 * outer object on each call, so setter calls made after one output show up in the next.
 */
package com.brivelor.cloud.b.query;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudQuery {
    // {"type":"all"}
    private static final JSONObject ALL_CLAUSE;
    static {
        // The literal is valid JSON, so parsing should not fail; the catch exists only to handle
        // the checked JSONException.
        try {
            ALL_CLAUSE = new JSONObject("{\"type\":\"all\"}");
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
    }
    private JSONObject bucketQuery = null;

    private String paginationKey = null;
    /**
     * Zero until setLimit is called, and toJson leaves it out while it is zero.
     */
    private int limit;

    public CloudQuery() {
        this(null);
    }

    /**
     * A null clause matches everything by storing the shared ALL_CLAUSE object, giving
     * {"clause":{"type":"all"}}.
     */
    public CloudQuery(QueryClause clause) {
        bucketQuery = new JSONObject();
        try {
            if (clause == null) {
                bucketQuery.put("clause", ALL_CLAUSE);
            } else {
                bucketQuery.put("clause", clause.toJson());
            }
        } catch (JSONException e) {
            throw new RuntimeException("Query clause generate error", e);
        }
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("bucketQuery", bucketQuery);

            if (paginationKey != null) {
                json.put("paginationKey", paginationKey);
            }

            // A limit of 5 adds "bestEffortLimit":5, while the default 0 adds nothing.
            if (limit > 0) {
                json.put("bestEffortLimit", limit);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error.", e);
        }
        return json;
    }

    /**
     * Sets the best-effort limit of results; must be at least 1.
     *
     * @param limit
     */
    public void setLimit(int limit){
    	if(limit < 1){
    		throw new IllegalArgumentException("Expects value higher than 0 for limit");
    	}
    	this.limit = limit;
    }
    
    /**
     * Sorts the results by the key in descending order.
     *
     * @param key
     */
    public void orderByDescending(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }

        try {
            // Calling both order methods keeps only the last key and direction, because each put
            // replaces the earlier values.
            bucketQuery.put("orderBy", key);
            bucketQuery.put("descending", true);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arugment.", e);
        }
    }

    /**
     * Sorts the results by the key in ascending order.
     *
     * @param key
     */
    public void orderByAscending(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }

        try {
            bucketQuery.put("orderBy", key);
            bucketQuery.put("descending", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid arugment.", e);
        }
    }

    /**
     * Package-private, so the pagination key is set only from within this package, as
     * QueryResultPage does.
     */
    void setPaginationKey(String paginationKey){
    	this.paginationKey = paginationKey;
    }
    
    @Override
    public String toString() {
        return toJson().toString();
    }

}
