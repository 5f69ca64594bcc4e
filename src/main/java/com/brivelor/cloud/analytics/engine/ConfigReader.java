/*
 * Looks up the upload interval in a private app file that is read line by line. Each line is
 * parsed as its own JSON object, and the first line that has the key supplies the value. A missing
 * file, a read error or one malformed line ends the search and yields -1, which the event store
 * treats like any other non-zero value.
 */
package com.brivelor.cloud.analytics.engine;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigReader {

    /**
     * Reads "upload_interval" from the local config file; -1 if it is not found.
     */
    public static long getUploadInterval(Context context) {
        BufferedReader br = null;
        try {
            FileInputStream fis = context.openFileInput("analytics_config.js");
            br = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = br.readLine()) != null) {
                JSONObject jsObj = new JSONObject(line);
                // A valid line without the key is skipped and the next line is tried.
                if (jsObj.has("upload_interval")) {
                    return jsObj.getLong("upload_interval");
                }
            }
        } catch (JSONException e) {
        } catch (IOException e) {
        } finally {
            // Runs on every exit, including the early return of a found value.
            AnalyticsUtils.closeQuietly(br);
        }
        return -1L;
    }

}
