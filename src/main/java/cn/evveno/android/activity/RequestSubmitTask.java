/*
 * Saves a new service request for the signed-in user in the cloud backend and opens it to all
 * authenticated users. When the request's city is in the supported list, it also sends each nearby
 * available housekeeper a push message and a notification record. doInBackground records the
 * outcome in succeeded and errorMessage. onPostExecute then reads those fields on the UI thread to
 * send the summary email, start the reply and status timers, or show a result dialog. The
 * activity's request object is filled in here and read later by the email task.
 */
package cn.evveno.android.activity;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import cn.evveno.android.R;
import cn.evveno.android.model.RequestNotification;
import cn.evveno.android.task.ReplyMessageTimerTask;
import cn.evveno.android.task.RequestStatusTimer;
import cn.evveno.android.util.AppUtils;
import cn.evveno.android.util.NetworkUtils;

import com.brivelor.cloud.acl.KiiValue;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;

class RequestSubmitTask extends AsyncTask<Void, Void, Void> {

    final RequestLoadActivity activity;
    /**
     * Set only after the whole background block finishes. It stays false when there is no current
     * user or when any exception escapes.
     */
    boolean succeeded = false;
    /**
     * Filled from the server's error_description for HTTP error types and from getMessage for a
     * few others. It is left null for any other exception.
     */
    String errorMessage = null;
    /**
     * Point the request is saved at, and the centre of the housekeeper distance search.
     */
    KiiValue location;

    public RequestSubmitTask(RequestLoadActivity activity, KiiValue location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            KiiUser user = KiiUser.getCurrent();
            // With no signed-in user nothing is saved and succeeded stays false, so the failure
            // dialog is shown.
            if (user != null) {
                String firstName = user.getString("firstName");
                String lastName = user.getString("lastName");
                String userCode = user.getString("code");
                // fullName and messageDate are kept on the activity's request so the notification
                // records here and the email task later reuse the same values.
                activity.request.fullName = firstName + " " + lastName;
                activity.request.status = 0;
                activity.request.service = activity.getString(R.string.service);

                Date date = new Date();
                // This same timestamp later keys the reply and status timers in onPostExecute.
                activity.request.messageDate = activity.dateFormat.format(date);

                // the request is stored in the current user's own bucket
                KiiObject object = KiiUser.getCurrent().bucket("Request").newObject();

                // Fields that only get values later in the request's life start as empty strings
                // or zero.
                object.setString("firstName", firstName);
                object.setString("lastName", lastName);
                object.setString("userName", user.getUserName());
                object.setString("service", activity.request.service);
                object.setString("distanceETA", "");
                object.setString("address", activity.request.address);
                object.setString("city", activity.request.city);
                object.setInt("status", activity.request.status);
                object.setString("userRating", "");
                object.setString("userFeedback", "");
                object.setString("employeeRating", "");
                object.setString("employeeFeedback", "");
                object.setString("receiver", "");
                object.setString("startDate", "");
                object.setString("endDate", "");
                object.setString("paymentId", "");
                object.setInt("amount", 0);
                object.setString("code", userCode);
                object.setInt("discount", 0);
                object.setInt("subTotal", 0);
                object.setString("messageDate", activity.request.messageDate);
                object.put("location", location);
                object.save();

                // After saving, two ACL batches each grant any authenticated user one action on
                // this object, first read and then write. Other signed-in users, such as the
                // housekeepers notified below, can then open and update it.
                com.brivelor.cloud.acl.AclBatch aclBatch = object.builder();
                com.brivelor.cloud.acl.AclEntry aclEntry = new com.brivelor.cloud.acl.AclEntry(com.brivelor.cloud.acl.AnyAuthenticatedUser.getInstance(), com.brivelor.cloud.acl.ObjectAction.READ_EXISTING_OBJECT, true);
                aclBatch.addEntry(aclEntry);
                aclBatch.execute();
                aclBatch = object.builder();
                aclEntry = new com.brivelor.cloud.acl.AclEntry(com.brivelor.cloud.acl.AnyAuthenticatedUser.getInstance(), com.brivelor.cloud.acl.ObjectAction.WRITE_EXISTING_OBJECT, true);
                aclBatch.addEntry(aclEntry);
                aclBatch.execute();


                // The notification carries the save time and the object's URI. Handler message 301
                // goes out as soon as the request exists, before the slower housekeeper search.
                activity.notification = new RequestNotification();
                activity.notification.createTime = date.getTime();
                activity.notification.requestUri = object.toUri().toString();
                activity.handler.sendEmptyMessage(301);

                // The city is matched case-insensitively against the supported list, so "Shanghai"
                // matches "shanghai", and every entry is checked without stopping early. Outside
                // the list no housekeeper is contacted, yet the request still counts as succeeded.
                boolean inCity = false;
                String[] cityList = activity.getResources().getStringArray(R.array.city_array);
                for (String city : cityList) {
                    if (city.toLowerCase().equals(activity.request.city.toLowerCase())) {
                        inCity = true;
                    }
                }
                if (inCity) {
                    int count = 0;
                    // available housekeepers within 7000 m, nearest first
                    com.brivelor.cloud.b.query.QueryClause query1 = com.brivelor.cloud.b.query.QueryClause.geoDistance("location", location, 7000.0, "distance");
                    // query2 repeats the radius filter without a label. Only query1's "distance"
                    // label feeds the _calculated.distance sort key used below.
                    com.brivelor.cloud.b.query.QueryClause query2 = com.brivelor.cloud.b.query.QueryClause.geoDistance("location", location, 7000.0, null);
                    com.brivelor.cloud.b.query.QueryClause query3 = com.brivelor.cloud.b.query.QueryClause.equals("available", true);
                    com.brivelor.cloud.b.query.QueryClause query = com.brivelor.cloud.b.query.QueryClause.and(query1, query2, query3);

                    com.brivelor.cloud.b.query.CloudQuery cloudQuery = new com.brivelor.cloud.b.query.CloudQuery(query);
                    cloudQuery.orderByAscending("_calculated.distance");
                    List<KiiObject> list = com.brivelor.cloud.acl.KiiApp.bucket("profile").query(cloudQuery).getResults();
                    // With no housekeeper in range, emptyResultHandler is signalled, but the
                    // request stays saved and succeeded is still set.
                    if (list == null || list.size() <= 0) {
                        activity.emptyResultHandler.sendEmptyMessage(0);
                    } else {
                        // count advances at the end of every pass, even after a caught exception,
                        // so list.get(count) is always the same element as obj.
                        for (KiiObject obj : list) {
                            try {
                                // Metres become kilometres before formatting: 3456.7 gives 3.4567,
                                // which formatTwoDecimals turns into the distanceETA text.
                                double meters = list.get(count).getJsonObject("_calculated").getDouble("distance");
                                String distance = AppUtils.formatTwoDecimals(meters/1000.0);
                                String receiver = obj.getString("userName");
                                // The requester is skipped when their own profile falls inside the
                                // radius.
                                if (!receiver.equals(user.getUserName())) {
                                    KiiUser receiverUser = KiiUser.findUserByUserName(receiver);
                                    // A failed refresh is ignored, so the language is then read
                                    // from whatever the user object already holds.
                                    try {
                                        receiverUser.refresh();
                                    }catch(Exception e){

                                    }
                                    String userLang = receiverUser.getStringOrDefault("language", "");
                                    String content;
                                    // Only an exact "zh" picks the Chinese text, where the names
                                    // are joined without a space. Any other value, including the
                                    // empty default, gives English.
                                    if(userLang.equals("zh")){
                                        content = firstName+lastName+"在60分钟内需要一个雇员！";
                                    }else {
                                        content = firstName + " " + lastName + " needs a housekeeper within the next 60 mins.";
                                    }

                                    // Each housekeeper gets a push and a notification record that
                                    // points back to the request through messageUri.
                                    AppUtils.sendPushMessage(activity, content, receiver);
                                    KiiObject notificationObject = com.brivelor.cloud.acl.KiiApp.bucket("notification").newObject();
                                    notificationObject.setString("createDate", activity.request.messageDate);
                                    notificationObject.setString("sender", activity.request.fullName);
                                    notificationObject.setString("userName", user.getUserName());
                                    notificationObject.setString("receiver", receiver);
                                    notificationObject.setUri("messageUri", object.toUri());
                                    notificationObject.setString("distanceETA", distance);
                                    notificationObject.setString("content", content);
                                    notificationObject.setInt("status", 0);
                                    notificationObject.save();
                                }
                            } catch (Exception e){
                                // A failure for one housekeeper is only logged, so the rest are
                                // still contacted.
                                Log.i("RequestLoadActivity", "-----"+e.getMessage());
                            }
                            count++;
                        }
                    }
                }

                succeeded = true;
            }
        } catch (com.brivelor.cloud.b.httperror.BadRequestException e) {
            // Each HTTP error type reads error_description from the JSON response body.
            errorMessage = (String) AppUtils.parseJsonToMap(e.getResponseBody()).get("error_description");
        } catch (com.brivelor.cloud.b.httperror.ConflictException e) {
            errorMessage = (String) AppUtils.parseJsonToMap(e.getResponseBody()).get("error_description");
        } catch (com.brivelor.cloud.b.httperror.ForbiddenException e) {
            errorMessage = (String) AppUtils.parseJsonToMap(e.getResponseBody()).get("error_description");
        } catch (com.brivelor.cloud.b.httperror.NotFoundException e) {
            errorMessage = (String) AppUtils.parseJsonToMap(e.getResponseBody()).get("error_description");
        } catch (com.brivelor.cloud.b.httperror.UnauthorizedException e) {
            errorMessage = (String) AppUtils.parseJsonToMap(e.getResponseBody()).get("error_description");
        } catch (com.brivelor.cloud.b.httperror.UnknownStatusException e) {
            errorMessage = (String) AppUtils.parseJsonToMap(e.getResponseBody()).get("error_description");
        } catch (Resources.NotFoundException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (com.brivelor.cloud.b.error.PartialResultException e) {
            errorMessage = e.getMessage();
        } catch (Exception e){

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        try {
            // On success the summary email is sent first, whatever the city.
            if (this.succeeded) {
                new SendEmailTask(activity).execute();
                // This repeats the city check from doInBackground, because that result was kept
                // only in a local variable there.
                boolean inCity = false;

                String[] cityList = activity.getResources().getStringArray(R.array.city_array);
                for (String city : cityList) {
                    if (city.toLowerCase().equals(activity.request.city.toLowerCase())) {

                        inCity = true;
                    }
                }
                if (inCity) {
                    // Timers start only with a network connection and only once, since an existing
                    // replyTimerTask blocks a second pair. In a supported city with no network,
                    // nothing further is shown.
                    if (NetworkUtils.isNetworkAvailable(activity) && activity.replyTimerTask == null) {
                        // Both timers are keyed by messageDate and report through the activity's
                        // handler.
                        activity.replyTimerTask = new ReplyMessageTimerTask(activity, activity.request.messageDate, activity.handler);
                        activity.replyTimerTask.schedule();
                        activity.statusTimer = new RequestStatusTimer(activity, activity.request.messageDate, activity.handler);
                        activity.statusTimer.start();
                    }
                } else {
                    // Outside the supported cities, the success dialog with housekeeperTaken false
                    // shows the not_location message.
                    activity.resultDialog = new ResultDialogFragment(activity, true, false);
                    // The dialog is not cancelable, so the user must press OK, which returns to
                    // MainActivity.
                    activity.resultDialog.setCancelable(false);
                    activity.resultDialog.show(activity.getFragmentManager(), "result");
                }
            } else {
                // Failure shows the request_failure message under the alert title.
                activity.resultDialog = new ResultDialogFragment(activity, false, false);
                activity.resultDialog.setCancelable(false);
                activity.resultDialog.show(activity.getFragmentManager(), "result");
            }
        } catch (Exception e) {

        }
    }
}
