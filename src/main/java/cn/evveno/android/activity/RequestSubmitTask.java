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

import com.brivelor.cloud.acl.a_2;
import com.brivelor.cloud.acl.aa;
import com.brivelor.cloud.acl.w;

import java.io.IOException;
import java.util.Date;
import java.util.List;

class RequestSubmitTask extends AsyncTask<Void, Void, Void> {

    final RequestLoadActivity activity;
    boolean succeeded = false;
    String errorMessage = null;
    a_2 location;

    public RequestSubmitTask(RequestLoadActivity activity, a_2 location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            aa user = aa.p();
            if (user != null) {
                String firstName = user.a("firstName");
                String lastName = user.a("lastName");
                String userRating = user.a("code");
                activity.request.fullName = firstName + " " + lastName;
                activity.request.status = 0;
                activity.request.service = activity.getString(R.string.service);

                Date date = new Date();
                activity.request.messageDate = activity.dateFormat.format(date);

                // the request is stored in the current user's own bucket
                w object = aa.p().r("Request").a();

                object.b("firstName", firstName);
                object.b("lastName", lastName);
                object.b("userName", user.c());
                object.b("service", activity.request.service);
                object.b("distanceETA", "");
                object.b("address", activity.request.address);
                object.b("city", activity.request.city);
                object.a("status", activity.request.status);
                object.b("userRating", "");
                object.b("userFeedback", "");
                object.b("employeeRating", "");
                object.b("employeeFeedback", "");
                object.b("receiver", "");
                object.b("startDate", "");
                object.b("endDate", "");
                object.b("paymentId", "");
                object.a("amount", 0);
                object.b("code", userRating);
                object.a("discount", 0);
                object.a("subTotal", 0);
                object.b("messageDate", activity.request.messageDate);
                object.a("location", location);
                object.c();

                com.brivelor.cloud.b.e_2 aclBatch = object.l();
                com.brivelor.cloud.b.n aclEntry = new com.brivelor.cloud.b.n(com.brivelor.cloud.b.o.a(), com.brivelor.cloud.b.l.READ_EXISTING_OBJECT, true);
                aclBatch.a(aclEntry);
                aclBatch.a();
                aclBatch = object.l();
                aclEntry = new com.brivelor.cloud.b.n(com.brivelor.cloud.b.o.a(), com.brivelor.cloud.b.l.WRITE_EXISTING_OBJECT, true);
                aclBatch.a(aclEntry);
                aclBatch.a();


                activity.notification = new RequestNotification();
                activity.notification.createTime = date.getTime();
                activity.notification.messageUri = object.h().toString();
                activity.handler.sendEmptyMessage(301);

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
                    com.brivelor.cloud.b.d.a_2 query1 = com.brivelor.cloud.b.d.a_2.a("location", location, 7000.0, "distance");
                    com.brivelor.cloud.b.d.a_2 query2 = com.brivelor.cloud.b.d.a_2.a("location", location, 7000.0, null);
                    com.brivelor.cloud.b.d.a_2 query3 = com.brivelor.cloud.b.d.a_2.a("available", true);
                    com.brivelor.cloud.b.d.a_2 query = com.brivelor.cloud.b.d.a_2.a(query1, query2, query3);

                    com.brivelor.cloud.b.d.b_2 cloudQuery = new com.brivelor.cloud.b.d.b_2(query);
                    cloudQuery.b("_calculated.distance");
                    List<w> list = com.brivelor.cloud.b.b_2.a("profile").a(cloudQuery).a();
                    if (list == null || list.size() <= 0) {
                        activity.emptyResultHandler.sendEmptyMessage(0);
                    } else {
                        for (w obj : list) {
                            try {
                                double meters = list.get(count).g("_calculated").getDouble("distance");
                                String distance = AppUtils.formatTwoDecimals(meters/1000.0);
                                String receiver = obj.a("userName");
                                if (!receiver.equals(user.c())) {
                                    aa receiverUser = aa.C(receiver);
                                    try {
                                        receiverUser.k();
                                    }catch(Exception e){

                                    }
                                    String userLang = receiverUser.a("language");
                                    String content;
                                    if(userLang.equals("zh")){
                                        content = firstName+lastName+"在60分钟内需要一个雇员！";
                                    }else {
                                        content = firstName + " " + lastName + " needs a housekeeper within the next 60 mins.";
                                    }

                                    AppUtils.sendPushMessage(activity, content, receiver);
                                    w notificationObject = com.brivelor.cloud.b.b_2.a("notification").a();
                                    notificationObject.b("createDate", activity.request.messageDate);
                                    notificationObject.b("sender", activity.request.fullName);
                                    notificationObject.b("userName", user.c());
                                    notificationObject.b("receiver", receiver);
                                    notificationObject.a("messageUri", object.h());
                                    notificationObject.b("distanceETA", distance);
                                    notificationObject.b("content", content);
                                    notificationObject.a("status", 0);
                                    notificationObject.c();
                                }
                            } catch (Exception e){
                                Log.i("RequestLoadActivity", "-----"+e.getMessage());
                            }
                            count++;
                        }
                    }
                }

                succeeded = true;
            }
        } catch (com.brivelor.cloud.b.c.a.b_2 e) {
            String errorDesc = (String) AppUtils.parseJsonToMap(e.b()).get("error_description");
            errorMessage = errorDesc;
        } catch (com.brivelor.cloud.b.c.a.d_2 e) {
            String errorDesc = (String) AppUtils.parseJsonToMap(e.b()).get("error_description");
            errorMessage = errorDesc;
        } catch (com.brivelor.cloud.b.c.a.f_2 e) {
            String errorDesc = (String) AppUtils.parseJsonToMap(e.b()).get("error_description");
            errorMessage = errorDesc;
        } catch (com.brivelor.cloud.b.c.a.g_2 e) {
            String errorDesc = (String) AppUtils.parseJsonToMap(e.b()).get("error_description");
            errorMessage = errorDesc;
        } catch (com.brivelor.cloud.b.c.a.i_2 e) {
            String errorDesc = (String) AppUtils.parseJsonToMap(e.b()).get("error_description");
            errorMessage = errorDesc;
        } catch (com.brivelor.cloud.b.c.a.j_2 e) {
            String errorDesc = (String) AppUtils.parseJsonToMap(e.b()).get("error_description");
            errorMessage = errorDesc;
        } catch (Resources.NotFoundException e) {
            errorMessage = e.getMessage();
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (com.brivelor.cloud.b.c.a_2 e) {
            errorMessage = e.getMessage();
        } catch (Exception e){

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        try {
            if (this.succeeded) {
                new SendEmailTask(activity).execute();
                boolean inCity = false;

                String[] cityList = activity.getResources().getStringArray(R.array.city_array);
                for (String city : cityList) {
                    if (city.toLowerCase().equals(activity.request.city.toLowerCase())) {

                        inCity = true;
                    }
                }
                if (inCity) {
                    if (NetworkUtils.isNetworkAvailable(activity) && activity.replyTimerTask == null) {
                        activity.replyTimerTask = new ReplyMessageTimerTask(activity, activity.request.messageDate, activity.handler);
                        activity.replyTimerTask.schedule();
                        activity.statusTimer = new RequestStatusTimer(activity, activity.request.messageDate, activity.handler);
                        activity.statusTimer.start();
                    }
                } else {
                    activity.resultDialog = new ResultDialogFragment(activity, true, false);
                    activity.resultDialog.setCancelable(false);
                    activity.resultDialog.show(activity.getFragmentManager(), "result");
                }
            } else {
                activity.resultDialog = new ResultDialogFragment(activity, false, false);
                activity.resultDialog.setCancelable(false);
                activity.resultDialog.show(activity.getFragmentManager(), "result");
            }
        } catch (Exception e) {

        }
    }
}
