/*
 * Holds an immutable latitude/longitude pair and converts it to and from the point JSON the cloud
 * stores. QueryClause.geoDistance uses getJsonValue for its centre.
 */
package com.brivelor.cloud.acl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geo point, kept in the cloud as {"_type":"point","lat":..,"lon":..}.
 */
public final class KiiValue {
    private final double latitude;
    private final double longitude;

    public KiiValue(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public JSONObject getJsonValue() {
        JSONObject json = new JSONObject();
        try {
            // For example, (31.2, 121.5) gives {"_type":"point","lat":31.2,"lon":121.5}, and a new
            // object is built on each call.
            json.put("_type", "point");
            json.put("lat", latitude);
            json.put("lon", longitude);
        } catch (JSONException e) {
            throw new RuntimeException("Unexpected error!", e);
        }
        return json;
    }

    /**
     * Throws JSONException when the object is not a point.
     */
    public static KiiValue fromJson(JSONObject json) throws JSONException {
        // A missing "_type", "lat" or "lon", or a non-numeric lat or lon, also throws
        // JSONException from the getters.
        if (!"point".equals(json.getString("_type"))) {
            throw new JSONException("Not a point: " + json);
        }
        return new KiiValue(json.getDouble("lat"), json.getDouble("lon"));
    }
}
