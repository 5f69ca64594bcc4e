/*
 * Builds query conditions as nested JSON objects, each with a "type" and its own fields, that
 * CloudQuery sends to the server. Leaf clauses ("eq", "geodistance") name a field, "not" wraps one
 * clause and "and" wraps a list. Complex conditions are therefore trees built bottom-up from the
 * static factories. The only way to change a clause after it is built is through the object toJson
 * hands out.
 */
package com.brivelor.cloud.b.query;

import android.text.TextUtils;

import com.brivelor.cloud.acl.KiiValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition of a CloudQuery, kept as the JSON the server reads.
 */
public class QueryClause {
    private final JSONObject json;

    private QueryClause(JSONObject json) {
        this.json = json;
    }

    /**
     * The three public equals overloads share this method, and the value keeps its JSON type, so
     * equals("status", 2) and equals("status", "2") are different clauses.
     */
    private static QueryClause eq(String key, Object value) {
        checkKey(key);
        JSONObject json = new JSONObject();
        try {
            json.put("type", "eq");
            json.put("field", key);
            json.put("value", value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid argument.", e);
        }
        return new QueryClause(json);
    }

    private static void checkKey(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Empty key is not acceptable.");
        }
    }

    public static QueryClause equals(String key, String value) {
        return eq(key, value);
    }

    public static QueryClause equals(String key, int value) {
        return eq(key, value);
    }

    public static QueryClause equals(String key, boolean value) {
        return eq(key, value);
    }

    /**
     * Wraps an eq clause, and the key check happens inside eq: notEquals("role", "admin") gives
     * {"type":"not","clause":{"type":"eq","field":"role","value":"admin"}}.
     */
    public static QueryClause notEquals(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "not");
            json.put("clause", eq(key, value).toJson());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid argument.", e);
        }
        return new QueryClause(json);
    }

    /**
     * Each child's JSON goes into the array in the given order and by reference, so later changes
     * to a child's object show up here too.
     */
    public static QueryClause and(QueryClause... clauses) {
        if (clauses == null || clauses.length == 0) {
            throw new IllegalArgumentException("No clause given.");
        }
        JSONArray array = new JSONArray();
        for (QueryClause clause : clauses) {
            array.put(clause.toJson());
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "and");
            json.put("clauses", array);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid argument.", e);
        }
        return new QueryClause(json);
    }

    /**
     * Matches points of the field within radius metres of center. With a calculated-distance name
     * the server adds "_calculated.{name}" (in metres) to each result.
     */
    public static QueryClause geoDistance(String key, KiiValue center, double radius,
            String calculatedName) {
        checkKey(key);
        if (center == null || radius <= 0) {
            throw new IllegalArgumentException("Center is null or radius is not positive.");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("type", "geodistance");
            json.put("field", key);
            json.put("center", center.getJsonValue());
            json.put("radius", radius);
            // A null name leaves "putDistanceInto" out, so the results carry no calculated
            // distance.
            if (calculatedName != null) {
                json.put("putDistanceInto", calculatedName);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid argument.", e);
        }
        return new QueryClause(json);
    }

    /**
     * Returns the live object rather than a copy, so a caller's changes alter this clause and any
     * clause that wraps it.
     */
    public JSONObject toJson() {
        return json;
    }
}
