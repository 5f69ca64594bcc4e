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

import com.brivelor.cloud.acl.aa;
import com.brivelor.cloud.acl.b_2;
import com.brivelor.cloud.acl.w;
import com.brivelor.cloud.b.query.a_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class JobTransferTask extends AsyncTask<Void, Void, Void> {

    ProgressDialog progressDialog;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
    RequestNotification request;
    ArrayList<String> messages = new ArrayList<String>();
    boolean transferred = false;
    String alertMessage = "";
    Activity activity;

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

            w job = w.a(Uri.parse(request.messageUri));
            job.f();
            boolean isAvailable = false;
            com.brivelor.cloud.b.d.b_2 profileQuery = new com.brivelor.cloud.b.d.b_2(a_2.a(
                    "userName", request.receiver));
            List<w> beans;
            beans = b_2.a("profile").a(profileQuery).a();
            for (w pObject : beans) {
                isAvailable = pObject.b("available");

            }
            if (isAvailable) {
                job.b("receiver", request.receiver);
                job.b("distanceETA", request.distanceEta);
                job.c();
                String sender = job.a("userName");
                String sendDate = job.a("messageDate");
                aa receiverKiiUser = aa.C(request.receiver);
                String receiverFirstName;
                try {
                    receiverKiiUser.k();
                    receiverFirstName = receiverKiiUser.a("firstName");
                } catch (Exception e) {
                    receiverFirstName = null;
                }
                String senderName = "";
                try {
                    aa senderUser = aa.C(sender);
                    String senderFirstName = senderUser
                            .a("firstName");
                    String senderLasttName = senderUser.a("lastName");
                    senderName = senderFirstName + " " + senderLasttName;
                } catch (Exception e) {

                }

                String ownerFirstName = "";
                try {
                    aa ownerUser = aa
                            .C(request.owner);
                    ownerFirstName = ownerUser.a("firstName");
                } catch (Exception e) {

                }

                String contentText;
                if (receiverKiiUser.a("language").equals("zh")) {

                    contentText = receiverFirstName + ", " + ownerFirstName
                            + " 把示例的工作转移给你.";
                } else {
                    contentText = receiverFirstName + ", " + ownerFirstName
                            + " of Example transfers a job to you.";

                }

                w notification = b_2.a("notification").a();
                notification.b("createDate", sendDate);
                notification.b("sender", senderName);
                notification.b("userName", sender);
                notification.b("receiver", request.receiver);
                notification.a("messageUri", job.h());
                notification.b("distanceETA", request.distanceEta);
                notification.b("content", contentText);
                notification.a("status", 1);
                notification.c();

                AppUtils.sendPushAlert(activity, contentText,
                        request.receiver);

                com.brivelor.cloud.b.d.b_2 profileQuery1 = new com.brivelor.cloud.b.d.b_2(
                        a_2
                                .a("userName", request.assignee));
                List<w> sqsBeans1;
                sqsBeans1 = b_2.a("profile")
                        .a(profileQuery1).a();
                for (w pObject : sqsBeans1) {
                    pObject.a("available", false);
                    pObject.c();

                }
                transferred = true;
            } else {
                alertMessage = "Housekeeper on duty";
                job.a("status", 8);
                job.c();

            }

            // the handing-over housekeeper becomes available again
            com.brivelor.cloud.b.d.b_2 profileQuery2 = new com.brivelor.cloud.b.d.b_2(a_2
                    .a("userName", request.owner));

            List<w> sqsBeans2;
            sqsBeans2 = b_2.a("profile")
                    .a(profileQuery2).a();
            for (w pObject : sqsBeans2) {
                pObject.a("available", true);
                pObject.c();

            }

            com.brivelor.cloud.b.d.b_2 transferQuery = new com.brivelor.cloud.b.d.b_2(
                    a_2.a("messageUri", request.messageUri));

            List<w> transferBeans;
            transferBeans = b_2
                    .a("transferwork").a(transferQuery).a();
            for (w transfer : transferBeans) {
                transfer.a("status", 1);
                transfer.c();
            }

        } catch (Exception e) {
            Log.i("UpdateMessageTask", "--------" + e.getMessage());

        }

        return null;

    }

    protected void onTransferFinished(Void v) {
        super.onPostExecute(v);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (transferred) {
            Intent intent = new Intent(activity, RequestDetailActivity.class);
            intent.putExtra("notification", request);
            activity.startActivity(intent);
            activity.finish();

        } else {

            if (alertMessage != null) {

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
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
