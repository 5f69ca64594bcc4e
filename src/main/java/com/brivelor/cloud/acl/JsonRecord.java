/*
 * Holds a record's fields in a JSONObject and mirrors every write into a second "modified"
 * JSONObject that holds only the values set on this instance. The public typed setters first
 * reject empty or reserved keys, then write through private put helpers. The getters read only
 * from json and turn a missing or mistyped value into ServiceRuntimeException. getKeys and
 * toJsonObject expose only user keys, meaning keys that are not reserved and do not start with
 * "_".
 */
package com.brivelor.cloud.acl;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;

import com.brivelor.cloud.b.error.ServiceRuntimeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRecord {
    /**
     * Keys that the public setters refuse and getKeys omits; null or an empty set means no key is
     * reserved.
     */
    protected final HashSet reservedKeys;
    protected JSONObject json;
    /**
     * Starts empty in both constructors, so for a record loaded from JSON it lists only the
     * changes made afterwards.
     */
    protected JSONObject modified;

    JsonRecord(HashSet reservedKeys) {
        this.json = new JSONObject();
        this.modified = new JSONObject();
        this.reservedKeys = reservedKeys;
    }

    JsonRecord(JSONObject json, HashSet reservedKeys) {
        // The given object is kept by reference, so setters also change the caller's JSONObject.
        this.json = json;
        this.modified = new JSONObject();
        this.reservedKeys = reservedKeys;
    }

    void checkKey(String key) {
        if (!isValidKey(key)) {
            throw new IllegalArgumentException("Key is invalid :" + key);
        }
    }

    private void putString(String key, String value) {
        // Null is refused because org.json's put with a null value removes the key instead of
        // storing it.
        if (value == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }
        try {
            this.json.put(key, value);
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private void putJsonArray(String key, JSONArray value) {
        try {
            this.json.put(key, value);
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private void putJsonObject(String key, JSONObject value) {
        if (value == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }
        try {
            this.json.put(key, value);
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private void putUri(String key, Uri value) {
        if (value == null) {
            throw new IllegalArgumentException("Value canot be null.");
        }
        try {
            // json stores the URI's string form, which getUri later passes to Uri.parse, while
            // modified keeps the Uri object itself.
            this.json.put(key, value.toString());
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private void putInt(String key, int value) {
        try {
            this.json.put(key, value);
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private void putBoolean(String key, Boolean value) {
        try {
            this.json.put(key, value);
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    private void putDouble(String key, double value) {
        // org.json's put throws JSONException for NaN or infinite doubles, which surfaces here as
        // ServiceRuntimeException.
        try {
            this.json.put(key, value);
            this.modified.put(key, value);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public void setString(String key, String value) {
        checkKey(key);
        putString(key, value);
    }

    public void setJsonArray(String key, JSONArray value) {
        checkKey(key);
        putJsonArray(key, value);
    }

    public void setJsonObject(String key, JSONObject value) {
        checkKey(key);
        putJsonObject(key, value);
    }

    public void setUri(String key, Uri value) {
        checkKey(key);
        putUri(key, value);
    }

    public void setInt(String key, int value) {
        checkKey(key);
        putInt(key, value);
    }

    public void setBoolean(String key, Boolean value) {
        checkKey(key);
        putBoolean(key, value);
    }

    public void setDouble(String key, double value) {
        checkKey(key);
        putDouble(key, value);
    }

    public String getString(String key) {
        try {
            // A missing key or a value that cannot be read as the requested type makes org.json
            // throw JSONException, which every getter rewraps as ServiceRuntimeException.
            return this.json.getString(key);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public JSONArray getJsonArray(String key) {
        try {
            return this.json.getJSONArray(key);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public JSONObject getJsonObject(String key) {
        try {
            return this.json.getJSONObject(key);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public Uri getUri(String key) {
        try {
            return Uri.parse(this.json.getString(key));
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public int getInt(String key) {
        try {
            // org.json coerces numbers, so a stored 2.9 comes back from getInt as 2.
            return this.json.getInt(key);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public Boolean getBoolean(String key) {
        try {
            return this.json.getBoolean(key);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public double getDouble(String key) {
        try {
            return this.json.getDouble(key);
        } catch (JSONException e) {
            throw new ServiceRuntimeException(e.getMessage());
        }
    }

    public String getStringOrDefault(String key, String defaultValue) {
        // Returns defaultValue only when the key is absent; a present non-string value is returned
        // as its string form.
        return this.json.optString(key, defaultValue);
    }

    void setStringUnchecked(String key, String value) {
        // Skips checkKey, so package code can write reserved or underscore keys that the public
        // setters would refuse; null is still rejected.
        putString(key, value);
    }

    boolean isValidKey(String key) {
        // With reservedKeys {"_id"}, "_id" gives false, "title" gives true and "" gives false.
        return !TextUtils.isEmpty(key) && (this.reservedKeys == null || this.reservedKeys.size() <= 0 || !this.reservedKeys.contains(key));
    }

    protected JSONObject toJsonObject() {
        Iterator userKeys = getKeys().iterator();
        JSONObject object = new JSONObject();
        while (userKeys.hasNext()) {
            String key = (String) userKeys.next();
            try {
                // Only keys from getKeys are copied, so reserved and underscore-prefixed fields
                // are left out of the result.
                object.put(key, this.json.get(key));
            } catch (JSONException e) {
                throw new ServiceRuntimeException(e.getMessage());
            }
        }
        return object;
    }

    public HashSet getKeys() {
        HashSet keys = new HashSet();
        Iterator ikeys = this.json.keys();
        while (ikeys.hasNext()) {
            String key = (String) ikeys.next();
            // The underscore rule lives only here, so setString("_x", v) succeeds when "_x" is not
            // reserved, yet "_x" never appears in getKeys or toJsonObject.
            if (isValidKey(key) && !key.startsWith("_")) {
                keys.add(key);
            }
        }
        return keys;
    }
}
