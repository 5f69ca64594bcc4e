// Part of the stand-in for the Brivelor cloud backend (see CloudServer): evaluates the bucket
// query clauses the SDK's QueryClause builds, and orders the results.
package com.brivelor.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QueryEngine {
    static final double EARTH_RADIUS_M = 6371000.0;

    private QueryEngine() {
    }

    /** Objects matching the clause, copied, each with "_calculated" when a clause asked for it. */
    static List<JSONObject> select(Iterable<JSONObject> objects, JSONObject clause)
            throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : objects) {
            JSONObject calculated = new JSONObject();
            if (matches(clause, o, calculated)) {
                JSONObject copy = new JSONObject(o.toString());
                if (calculated.length() > 0) {
                    copy.put("_calculated", calculated);
                }
                out.add(copy);
            }
        }
        return out;
    }

    static boolean matches(JSONObject clause, JSONObject o, JSONObject calculated)
            throws JSONException {
        String type = clause.getString("type");
        if ("all".equals(type)) {
            return true;
        } else if ("eq".equals(type)) {
            return same(field(o, clause.getString("field")), clause.get("value"));
        } else if ("not".equals(type)) {
            return !matches(clause.getJSONObject("clause"), o, new JSONObject());
        } else if ("and".equals(type)) {
            JSONArray clauses = clause.getJSONArray("clauses");
            for (int i = 0; i < clauses.length(); i++) {
                if (!matches(clauses.getJSONObject(i), o, calculated)) {
                    return false;
                }
            }
            return true;
        } else if ("geodistance".equals(type)) {
            JSONObject center = clause.getJSONObject("center");
            double radius = clause.getDouble("radius");
            Object value = field(o, clause.getString("field"));
            if (!(value instanceof JSONObject) || !((JSONObject) value).has("lat")
                    || !((JSONObject) value).has("lon")) {
                return false;
            }
            JSONObject point = (JSONObject) value;
            double d = distance(center.getDouble("lat"), center.getDouble("lon"),
                    point.getDouble("lat"), point.getDouble("lon"));
            if (d > radius) {
                return false;
            }
            String into = clause.optString("putDistanceInto", null);
            if (into != null && into.length() > 0) {
                calculated.put(into, d);
            }
            return true;
        }
        throw new IllegalArgumentException("Clause type not supported: " + type);
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** A field by name, or by a dotted path into nested objects ("_calculated.distance"). */
    static Object field(JSONObject o, String name) {
        if (o.has(name)) {
            return o.opt(name);
        }
        Object cur = o;
        for (String part : name.split("\\.")) {
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).opt(part);
        }
        return cur;
    }

    static void sort(List<JSONObject> list, final String orderBy, final boolean descending) {
        if (orderBy == null || orderBy.length() == 0) {
            return;
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                int c = compareValues(field(a, orderBy), field(b, orderBy));
                return descending ? -c : c;
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) {
            return (b == null || b == JSONObject.NULL) ? 0 : -1;
        }
        if (b == null || b == JSONObject.NULL) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.getClass().getName().compareTo(b.getClass().getName());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a != null && a.equals(b);
    }
}
