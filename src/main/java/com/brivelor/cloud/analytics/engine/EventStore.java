/*
 * Drains a file that holds one JSON event per line. uploadEvents reads up to 50 lines and posts
 * them as one JSON array. After a success or an event-validation rejection it drops those 50 lines
 * by writing the rest to a temporary file and swapping that file in. It then records the remaining
 * line count in the intent and re-arms a repeating alarm whose interval adapts to how many events
 * arrived since the last run. The two intent extras carry state between runs, so each scheduled
 * run depends on receiving the intent that the previous run stored.
 */
package com.brivelor.cloud.analytics.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import com.brivelor.cloud.analytics.AnalyticsException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event store object.
 */
public class EventStore {

    /**
     * Event queue file in the app's files directory, one JSON object per line; it is read, counted
     * and rewritten by the methods below.
     */
    private static String eventFileName = "event.txt";
    /**
     * Name the event file is moved to while the temporary copy takes its place; it is deleted once
     * the swap finishes.
     */
    private static String backupFileName = "cp-event.txt";
    /**
     * Receives the lines after the first 50 during removal, then becomes the new event file.
     */
    private static String tmpFileName = "tmp-event.txt";

    public EventStore() {
    }

    /**
     * Halves or doubles the interval according to how many events were added since the last run,
     * then clamps the result to between five minutes and one hour. For example, 600000 ms with 30
     * new events doubles to 1200000, with 60 it halves to 300000, and with 45 it stays the same.
     * Starting at one hour with 10 new events, the doubled 7200000 is clamped back to 3600000.
     */
    private long computeInterval(Context context, long currentInterval, int newEventCount) {
        long interval = currentInterval;

        // At 50 or more new events, the batch size readEvents takes, the wait halves; 40 to 49 new
        // events leave it unchanged.
        if (newEventCount >= 50) {
            interval /= 2L;
        } else if (newEventCount < 40) {
            interval *= 2L;
        }

        if (interval > AlarmManager.INTERVAL_HOUR) {
            interval = AlarmManager.INTERVAL_HOUR;
        } else if (interval < 300000L) {
            interval = 300000L;
        }

        return interval;
    }

    /**
     * Parses at most the first 50 lines of the event file into a JSON array. Lines that fail to
     * parse are dropped but still count toward the 50, so removeUploadedEvents, which skips
     * exactly 50 lines, removes the same lines that were read here. A missing file yields an empty
     * array.
     */
    private JSONArray readEvents(Context context) throws IOException {
        JSONArray reqBody = new JSONArray();
        int MAX_READ_LINE = 50;
        BufferedReader br = null;
        try {
            FileInputStream fis = context.openFileInput(eventFileName);
            br = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            for (int i = 0; i < MAX_READ_LINE; i++) {
                if ((line = br.readLine()) != null) {
                    try {
                        JSONObject jsObj = new JSONObject(line);
                        // The upload timestamp is added only to the in-memory object; the file
                        // line is not changed.
                        jsObj.put("_uploadedAt", System.currentTimeMillis());
                        reqBody.put(jsObj);
                    } catch (JSONException e) {
                    }
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is not treated as an error: the resulting empty array makes
            // uploadEvents return before sending.
            Logger.warn("EventStore", "Event file has not found");
        } finally {
            if (br != null) {
                br.close();
            }
        }

        return reqBody;
    }

    /**
     * Takes the last interval stored in the intent, defaulting to one hour on the first run, and
     * adjusts it by the number of events added.
     */
    private void scheduleUpload(Context context, Intent intent, int addedEventCount) {
        // Start AlarmManager
        long intervalLast = intent.getLongExtra("intervalLast", AlarmManager.INTERVAL_HOUR);
        long intervalCur = computeInterval(context, intervalLast, addedEventCount);

        Logger.info("EventStore", "Event Added :" + addedEventCount + "Interval is :" + intervalCur);

        // Only a configured value of exactly 0 stops rescheduling. Any other value, including -1
        // for an absent setting, re-arms the alarm with the computed interval rather than the
        // configured one.
        if (ConfigReader.getUploadInterval(context) != 0L) {
            // Stored before the PendingIntent is built, so the next run starts from this interval.
            intent.putExtra("intervalLast", intervalCur);
            startAlarm(context, intent, intervalCur);
        }
    }

    private static void startAlarm(Context context, Intent intent, long repeatInterval) {
        Logger.info("EventStore", "Starting alarmmanager with repeatTime :" + repeatInterval);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent first, so the alarm
        // delivers this intent's new extras instead of the old ones.
        PendingIntent periodicTask = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        long startAt = System.currentTimeMillis() + repeatInterval;
        // RTC does not wake the device. The first run is due one interval from now, and later runs
        // repeat at the given interval, inexactly.
        am.setInexactRepeating(AlarmManager.RTC, startAt,
                        repeatInterval, periodicTask);
    }

    /**
     * Deletes by file name through the context, so the file must be in the app's files directory.
     * An absent file is a no-op; a failed deletion throws.
     */
    private void deleteEventFile(Context context, File file) throws IOException {
        if (!file.exists()) {
            return;
        }

        boolean isDeleted = context.deleteFile(file.getName());
        if (!isDeleted) {
            throw new IOException("fail to delete file " + file.getName());
        }
    }

    /**
     * Turns File.renameTo's false result into an IOException so callers can fall back or pass the
     * failure on.
     */
    private void renameFile(File src, File dest) throws IOException {
        boolean isRenamed = src.renameTo(dest);
        if (!isRenamed) {
            throw new IOException("fail to rename file " + src.getAbsolutePath());
        }
    }

    /**
     * The batch counts as handled when the status is below 300, or when it is a 400
     * event-validation rejection, so rejected events are discarded rather than read and sent again
     * on the next run. A null result, as when sending threw before a result existed, means nothing
     * is removed.
     */
    private boolean isUploaded(HttpResult result) {
        if (result == null) {
            return false;
        }

        if (result.statusCode < 300 ||
            isValidationError(result)) {
            return true;
        }

        return false;
    }

    /**
     * Copies every line after the 50th into the temporary file, then swaps that file in as the
     * event file. For example, 120 lines leave 70, and 30 lines leave an empty file. Both streams
     * are closed before the swap so the renames act on complete files. A missing event file throws
     * before the temporary file is created.
     */
    private void removeUploadedEvents(Context context) throws IOException {
        BufferedReader br = null;
        BufferedWriter bw = null;
        String line = null;
        int lineCount = 0;
        try {
            FileInputStream fis = context.openFileInput(eventFileName);
            br = new BufferedReader(new InputStreamReader(fis));
            FileOutputStream fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            while ((line = br.readLine()) != null) {
                lineCount++;
                // Skips the same 50 lines readEvents took, including blank or malformed ones.
                if (lineCount <= 50) {
                    continue;
                }
                // write the line which is not uploaded
                bw.write(line);
                bw.newLine();
            }
        } finally {
            if (br != null) {
                br.close();
            }
            if (bw != null) {
                bw.close();
            }
        }

        replaceEventFile(context);
    }

    /**
     * Only a 400 whose Content-Type starts, ignoring case, with the event-validation media type
     * counts, so trailing parameters such as a charset still match. A missing header gives false.
     */
    private boolean isValidationError(HttpResult result) {
        if (result.statusCode == 400) {
            if (TextUtils.isEmpty(result.contentType)) {
                return false;
            }
            return result.contentType.toLowerCase().startsWith(
                    "application/vnd.kii.eventvalidationexception+json");
        }

        return false;
    }

    /**
     * Moves the event file to the backup name, then moves the temporary file into its place. If
     * that second rename fails, the backup is moved back so the unsent events survive. A failed
     * first rename propagates with the original file untouched. If the restore also fails, the
     * backup is left in place.
     */
    private void replaceEventFile(Context context) throws IOException {
        File orig = new File(context.getFilesDir(), eventFileName);
        File backup = new File(context.getFilesDir(), backupFileName);
        renameFile(orig, backup);
        File tmp = new File(context.getFilesDir(), tmpFileName);
        try {
            renameFile(tmp, orig);
        } catch (IOException e) {
            Logger.warn("EventStore", "Rename tmp to original fails, restore from backup");
            renameFile(backup, orig);
        }

        // After a restore the backup no longer exists, which deleteEventFile treats as nothing to
        // do.
        deleteEventFile(context, backup);
    }

    /**
     * Counts the lines in the event file, with a missing or unreadable file counting as 0. It is
     * used before and after an upload to measure how many events were added between runs.
     */
    private int countEvents(Context context) {
        BufferedReader br = null;
        int count = 0;
        try {
            FileInputStream fis = context.openFileInput(eventFileName);
            br = new BufferedReader(new InputStreamReader(fis));
            while (br.readLine() != null) {
                count++;
            }
        } catch (IOException e) {
            return 0;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        return count;
    }

    /**
     * The new-event count is taken before anything is sent. The finally block then records the
     * post-upload count and reschedules, even after an upload exception or the early return for an
     * empty file. The only exception is a removal failure, which throws before those two steps
     * run.
     */
    public void uploadEvents(Context context, Intent intent)
            throws EventUploadException, EventRemoveException {
        String appId;
        String appKey;
        String target;

        HttpPost post;
        String url;

        HttpResult result = null;
        String body;

        // Events added since the previous run: the current line count minus the count that run
        // stored after its removal. For example, 30 lines left last time and 75 now gives 45.
        int newEventCount = countEvents(context) - intent.getIntExtra("totalEventsLast", 0);
        try {
            JSONArray reqBody = readEvents(context);
            // Exit Condition :: No events for upload
            if (reqBody.length() <= 0) {
                return;
            }
            appId = intent.getStringExtra("appId");
            appKey = intent.getStringExtra("appKey");
            target = intent.getStringExtra("serverUrl");
            url = AnalyticsUtils.buildUrl(target, "apps", appId,
                    "events");
            post = new HttpPost(url);
            // The app id and key are sent as headers; the body is the JSON array as text.
            post.setHeader("X-Kii-AppID", appId);
            post.setHeader("X-Kii-AppKey", appKey);

            body = reqBody.toString();
            Logger.info("EventStore", "request body: " + body);

            StringEntity entity = new StringEntity(body, "UTF-8");
            entity.setContentType("application/vnd.kii.EventRecordList+json");
            post.setEntity(entity);

            result = HttpRequestSender.send(post);
            // A status of 300 or more is thrown as an upload error with the status and body
            // wrapped inside, but result stays set, so the finally block still removes the batch
            // for a validation 400.
            if (result != null && result.statusCode >= 300) {
                throw new EventUploadException(this, "Event upload error",
                        new AnalyticsException("Bad response from server", null,
                                result.statusCode, result.body));
            }
        } catch (IOException e) {
            throw new EventUploadException(this, "Event upload error", e);
        } finally {
            // Decided from result rather than from whether the try completed, because a validation
            // rejection throws and must still clear its batch.
            if (isUploaded(result)) {
                try {
                    removeUploadedEvents(context);
                } catch (IOException e2) {
                    // May cause duplicate event upload
                    throw new EventRemoveException(this, "Event remove error", e2);
                }
            }

            // Recorded after removal, so the next run compares its count against what is left in
            // the file now.
            intent.putExtra("totalEventsLast", countEvents(context));
            scheduleUpload(context, intent, newEventCount);
        }
    }
}
