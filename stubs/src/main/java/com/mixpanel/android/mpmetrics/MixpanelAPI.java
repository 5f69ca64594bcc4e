// Stand-in for the Mixpanel analytics tracker (com.mixpanel.android.mpmetrics.MixpanelAPI): its server
// cannot be had here. It records every tracked event in memory, readable through events().
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MixpanelAPI {
    private static final HashMap<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();
    private static final List<JSONObject> events = new ArrayList<JSONObject>();
    private final String token;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /** The tracker of the token, one per token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI tracker = instances.get(token);
        if (tracker == null) {
            tracker = new MixpanelAPI(token);
            instances.put(token, tracker);
        }
        return tracker;
    }

    /** Tracks an event: records {event, token, time, properties}. */
    public void track(String event, JSONObject properties) {
        try {
            JSONObject record = new JSONObject();
            record.put("event", event);
            record.put("token", token);
            record.put("time", System.currentTimeMillis());
            record.put("properties", properties == null ? new JSONObject() : properties);
            synchronized (events) {
                events.add(record);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The events tracked so far, oldest first. */
    public static List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<JSONObject>(events);
        }
    }
}
