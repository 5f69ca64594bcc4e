/*
 * Hands a job over to another user in the cloud backend on a background thread, then reports the
 * outcome on the UI thread. doInBackground calls transferJob, which reads the receiver's profile;
 * if it is marked available, the job gets the receiver and ETA, a notification object is stored, a
 * push alert goes out and the receiver is marked unavailable, otherwise the job's status is set to
 * 8. Either way the owner's profile is marked available and matching transferwork records get
 * status 1. The two phases share only the transferred and alertMessage fields, which onPostExecute
 * reads through onTransferFinished.
 */
package cn.evveno.android.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.evveno.android.R;
import cn.evveno.android.activity.RequestDetailActivity;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.b.query.QueryClause;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class JobTransferTask extends AsyncTask<Void, Void, Void> {

    ProgressDialog progressDialog;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    RequestNotification request;
    /**
     * Filled once from the send_sms string array in the constructor.
     */
    ArrayList<String> messages = new ArrayList<String>();
    /**
     * Stays false unless every step of the available branch finished without throwing; it alone
     * decides whether the UI navigates on.
     */
    boolean transferred = false;
    /**
     * An empty value means no alert is shown; it is set when the receiver is unavailable or when
     * any step throws.
     */
    String alertMessage = "";
    Activity activity;

    /**
     * Runs on the calling thread, so the resource lookup happens before the task starts; the
     * dialog may be null.
     */
    public JobTransferTask(Activity activity, RequestNotification request,
            ProgressDialog dialog) {

        this.activity = activity;
        this.request = request;
        this.progressDialog = dialog;

        String[] array = activity.getResources().getStringArray(
                R.array.send_sms);
        for (String message : array) {
            messages.add(message);
        }
    }

    protected Void transferJob(Void... param) {
        try {

            KiiObject job = KiiObject.fromUri(Uri.parse(request.requestUri));
            job.refresh();
            boolean isAvailable = false;
            // If several profiles share the user name, the last one's flag wins; if none match,
            // isAvailable stays false and the job takes the status 8 path.
            com.brivelor.cloud.b.query.CloudQuery profileQuery = new com.brivelor.cloud.b.query.CloudQuery(QueryClause.equals(
                    "userName", request.receiver));
            List<KiiObject> beans;
            beans = KiiApp.bucket("profile").query(profileQuery).getResults();
            for (KiiObject pObject : beans) {
                isAvailable = pObject.getBoolean("available");

            }
            if (isAvailable) {
                job.setString("receiver", request.receiver);
                job.setString("distanceETA", request.distanceEta);
                job.save();
                String sender = job.getString("userName");
                String sendDate = job.getString("messageDate");
                KiiUser receiverKiiUser = KiiUser.findUserByUserName(request.receiver);
                String receiverFirstName;
                try {
                    receiverKiiUser.refresh();
                    receiverFirstName = receiverKiiUser.getString("firstName");
                } catch (Exception e) {
                    receiverFirstName = null;
                }
                // Stays empty when the sender lookup throws, so the notification is still stored
                // with an empty sender name.
                String senderName = "";
                try {
                    KiiUser senderUser = KiiUser.findUserByUserName(sender);
                    String senderFirstName = senderUser
                            .getString("firstName");
                    String senderLastName = senderUser.getString("lastName");
                    senderName = senderFirstName + " " + senderLastName;
                } catch (Exception e) {

                }

                String ownerFirstName = "";
                try {
                    KiiUser ownerUser = KiiUser
                            .findUserByUserName(request.userName);
                    ownerFirstName = ownerUser.getString("firstName");
                } catch (Exception e) {

                }

                String contentText;
                // A missing language field defaults to an empty string, which selects the English
                // text; only "zh" selects the Chinese one.
                if ("zh".equals(receiverKiiUser.getStringOrDefault("language", ""))) {

                    contentText = receiverFirstName + ", " + ownerFirstName
                            + " 把示例的工作转移给你.";
                } else {
                    contentText = receiverFirstName + ", " + ownerFirstName
                            + " of Example transfers a job to you.";

                }

                // Saved before the push alert is sent, so the stored notification exists even if
                // the alert step throws.
                KiiObject notification = KiiApp.bucket("notification").newObject();
                notification.setString("createDate", sendDate);
                notification.setString("sender", senderName);
                notification.setString("userName", sender);
                notification.setString("receiver", request.receiver);
                notification.setUri("messageUri", job.toUri());
                notification.setString("distanceETA", request.distanceEta);
                notification.setString("content", contentText);
                notification.setInt("status", 1);
                notification.save();

                AppUtils.sendPushAlert(activity, contentText,
                        request.receiver);

                com.brivelor.cloud.b.query.CloudQuery receiverQuery = new com.brivelor.cloud.b.query.CloudQuery(
                        QueryClause
                                .equals("userName", request.receiver));
                List<KiiObject> receiverProfiles;
                receiverProfiles = KiiApp.bucket("profile")
                        .query(receiverQuery).getResults();
                // Every profile with the receiver's user name is set unavailable and saved one by
                // one.
                for (KiiObject pObject : receiverProfiles) {
                    pObject.setBoolean("available", false);
                    pObject.save();

                }
                // Set last, so an exception in any earlier step leaves it false and the alert path
                // runs instead.
                transferred = true;
            } else {
                alertMessage = "Housekeeper on duty";
                job.setInt("status", 8);
                job.save();

            }

            // the handing-over housekeeper becomes available again
            com.brivelor.cloud.b.query.CloudQuery ownerQuery = new com.brivelor.cloud.b.query.CloudQuery(QueryClause
                    .equals("userName", request.userName));

            List<KiiObject> ownerProfiles;
            ownerProfiles = KiiApp.bucket("profile")
                    .query(ownerQuery).getResults();
            // Runs for both outcomes, so the owner is freed even when the receiver was busy.
            for (KiiObject pObject : ownerProfiles) {
                pObject.setBoolean("available", true);
                pObject.save();

            }

            com.brivelor.cloud.b.query.CloudQuery transferQuery = new com.brivelor.cloud.b.query.CloudQuery(
                    QueryClause.equals("messageUri", request.requestUri));

            List<KiiObject> transferBeans;
            transferBeans = KiiApp
                    .bucket("transferwork").query(transferQuery).getResults();
            // Transfer records are matched by their messageUri being equal to the request URI
            // string; each match is saved separately.
            for (KiiObject transfer : transferBeans) {
                transfer.setInt("status", 1);
                transfer.save();
            }

        } catch (Exception e) {
            // Any exception ends the remaining steps, but saves already made stay in the backend.
            alertMessage = String.valueOf(AppUtils.getErrorMessage(e));
            Log.i("UpdateMessageTask", "--------" + e.getMessage());

        }

        return null;

    }

    /**
     * Runs on the UI thread after transferJob returns.
     */
    protected void onTransferFinished(Void v) {
        super.onPostExecute(v);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // For example, an available receiver opens RequestDetailActivity with the same request and
        // closes this screen, while a busy one leaves the screen open and shows "Housekeeper on
        // duty".
        if (transferred) {
            Intent intent = new Intent(activity, RequestDetailActivity.class);
            intent.putExtra("notification", request);
            activity.startActivity(intent);
            activity.finish();

        } else {

            if (alertMessage.length() > 0) {

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                // Not cancelable, so only the OK button closes the dialog.
                alert.setMessage(alertMessage).setCancelable(false)
                        .setNegativeButton(activity.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        dialog.cancel();

                                    }
                                });
                final AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }

        }

    }

    @Override
    protected Void doInBackground(Void... params) {
        return transferJob(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        onTransferFinished(v);
    }
}
