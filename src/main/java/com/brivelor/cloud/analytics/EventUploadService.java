/*
 * Background service that runs one event upload for each intent it receives, on its worker thread.
 * It hands the intent to a new EventStore, which reads the app id, key and server URL from it,
 * posts the queued events and schedules the next run. Upload and removal failures are caught here
 * and only logged.
 */
package com.brivelor.cloud.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.brivelor.cloud.analytics.engine.EventRemoveException;
import com.brivelor.cloud.analytics.engine.EventStore;
import com.brivelor.cloud.analytics.engine.EventUploadException;
import com.brivelor.cloud.analytics.engine.Logger;

/**
 * Service to upload events to Kii Cloud.
 *
 */
public class EventUploadService extends IntentService {

    public EventUploadService() {
        super("EventUploadService");
    }

    private void logError(String errorMsg, Exception e) {
        Logger.error("EventUploadService", errorMsg, e);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The store writes interval and event-count extras into this same intent and schedules
            // the next alarm with it, so state passes from one run to the next.
            new EventStore().uploadEvents(this, intent);
        } catch (EventUploadException e) {
            logError("Upload fails by EventUploadException.", e);
        } catch (EventRemoveException e) {
            logError(" Remove fails by EventRemoveException", e);
        }
    }
}
