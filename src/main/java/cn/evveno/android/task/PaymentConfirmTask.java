/*
 * Confirms a payment in the cloud backend on a background thread, then moves the UI on.
 * confirmPayment sets the request object's status to 6, marks the current user's matching Payment
 * record as paid, and sets use to 1 on the user's promo code entries matching the order's code
 * before updating the user. onPaymentConfirmed, reached through onPostExecute, dismisses the
 * dialog and either opens CommentActivity or shows the error text in a toast.
 */
package cn.evveno.android.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.evveno.android.activity.CommentActivity;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.util.AppUtils;

import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentConfirmTask extends
        AsyncTask<Void, Void, Void> {

    Dialog dialog;
    Activity activity;
    RequestNotification request;
    /**
     * Set only after the user update at the end succeeds.
     */
    boolean succeeded;
    String errorMessage;

    public PaymentConfirmTask(Activity activity,
            RequestNotification request, Dialog dialog) {

        this.activity = activity;
        this.request = request;
        this.dialog = dialog;

    }

    /**
     * The steps save one after another, so if a later step throws, the status 6 already written
     * stays.
     */
    protected Void confirmPayment(Void... param) {

        try {

            KiiObject object = KiiObject
                    .fromUri(Uri.parse(request.requestUri));
            object.refresh();
            object.setInt("status", 6);
            object.save();
            String messageKey = object.getString("paymentId");
            KiiUser kiiUser = KiiUser.getCurrent();
            // The owner id is the last path segment of the user URI; a URI ending in /users/abc
            // gives abc.
            String messageOwner = kiiUser.toUri().toString();
            messageOwner = messageOwner.substring(messageOwner
                    .lastIndexOf("/") + 1);
            // mark the user's matching payment record as paid
            Uri paymentUri = Uri.parse("kiicloud://users/"
                    + messageOwner + "/buckets/Payment/objects/"
                    + messageKey);
            // The record is built from its URI and saved without a refresh, so only the paid field
            // is set locally before the save.
            KiiObject jobRequest = KiiObject.fromUri(paymentUri);
            jobRequest.setBoolean("paid", true);
            jobRequest.save();
            // get and set promocode
            String usedCode = object.getString("code");

            // The array is rebuilt entry by entry; every entry whose code equals the used code
            // gets use set to 1, so duplicates are all marked.
            JSONArray promocode = kiiUser.getJsonArray("promocode");
            JSONArray newpromos = new JSONArray();
            for (int i = 0; i < promocode.length(); i++) {

                JSONObject job = promocode.getJSONObject(i);
                String code = job.getString("code");
                if (code.equals(usedCode)) {
                    job.put("use", 1);
                }
                newpromos.put(job);

            }
            kiiUser.setJsonArray("promocode", newpromos);

            kiiUser.update();
            succeeded = true;

        } catch (Exception e) {
            // May be null when the exception has no message, in which case no toast appears.
            errorMessage = e.getMessage();
            Log.i("UpdatePaymentTask", e + "---" + e.getMessage());

        }
        return null;
    }

    protected void onPaymentConfirmed(Void v) {
        super.onPostExecute(v);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (succeeded) {

            Intent intent = new Intent(activity, CommentActivity.class);
            intent.putExtra("notification", request);
            activity.startActivity(intent);
            activity.finish();

        } else if (errorMessage != null && errorMessage.length() > 0) {
            AppUtils.showToast(activity, errorMessage);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return confirmPayment(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        onPaymentConfirmed(v);
    }

}
