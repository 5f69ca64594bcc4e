/*
 * Sends an HTML summary of the activity's current request to a fixed support mailbox, through a
 * JSON mail API over HTTP POST, then logs whether the API reported success. It runs after
 * RequestSubmitTask has filled in fullName, service and status, and it also reads
 * activity.geoPoint for the coordinates. Failures are only logged or swallowed, and the result is
 * never passed back to the request flow.
 */
package cn.evveno.android.activity;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.brivelor.cloud.acl.KiiUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

class SendEmailTask extends AsyncTask<Void, Void, Void> {

    final RequestLoadActivity activity;

    SendEmailTask(RequestLoadActivity activity){
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject parameters = new JSONObject();
        KiiUser user = KiiUser.getCurrent();
        try {
            // Without a signed-in user, no mail is sent.
            if (user != null) {
                parameters.put("From", "<inbound@sender.example>");
                parameters.put("Subject", "Request for Housekeeping Service");
                parameters.put("To", "<hi@support.example>");
                // User-entered values go through htmlEncode, and String.valueOf turns a null into
                // the text "null". Service, status and coordinates are inserted as they are. A
                // null geoPoint throws into the outer catch, so no mail goes out.
                String detailsTable = "<table>" +
                        "<tr><td><b>User Fullname:</b> "+TextUtils.htmlEncode(String.valueOf(activity.request.fullName))+"</td></tr>" +
                        "<tr><td style='font-weight:bold'>User Email: "+TextUtils.htmlEncode(String.valueOf(user.getEmail()))+"</td></tr>" +
                        "<tr><td style='font-weight:bold'>User Phone:"+TextUtils.htmlEncode(String.valueOf(user.getPhone()))+"</td></tr>" +
                        "<tr><td><b>Service:</b> "+activity.request.service+"</td></tr>" +
                        "<tr><td><b>Address:</b> "+TextUtils.htmlEncode(String.valueOf(activity.request.address))+"</td></tr>" +
                        "<tr><td><b>City:</b> "+TextUtils.htmlEncode(String.valueOf(activity.request.city))+"</td></tr>" +
                        "<tr><td><b>Zip Code:</b> "+TextUtils.htmlEncode(String.valueOf(activity.request.zipCode))+"</td></tr>" +
                        "<tr><td><b>LongLat:</b> "+activity.geoPoint.getLongitude()+","+activity.geoPoint.getLatitude()+"</td></tr>" +
                        "<tr><td><b>Request Status:</b>"+activity.request.status+"</td></tr></table>";
                String headerContent = "<header><meta http-equiv='content-type' content='text/html'; charset='utf-8'/></header>";
                parameters.put("HtmlBody", "<html>"+headerContent+"<body>"+detailsTable+"</body></html>");
                Log.i("sendEmail----", parameters.toString());
                // The endpoint can be overridden with the evveno.mail.url system property;
                // otherwise the default mail API path is used.
                HttpPost post = new HttpPost(System.getProperty("evveno.mail.url", "http://api.postmarkapp.com" + "/email"));
                post.addHeader("Accept", "application/json");
                post.addHeader("Content-Type", "application/json; charset=utf-8");
                post.addHeader("X-Postmark-Server-Token", "YOUR_POSTMARK_SERVER_TOKEN");
                StringEntity entity = new StringEntity(parameters.toString(), HTTP.UTF_8);
                entity.setContentType("application/json");
                post.setEntity(entity);
                DefaultHttpClient deHttpClient = new DefaultHttpClient();
                try {
                    HttpResponse resonse = deHttpClient.execute(post);
                    InputStream is = resonse.getEntity().getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder builder = new StringBuilder();
                    // Reads the whole response body, adding a newline after each line.
                    for (String s = null;(s = reader.readLine()) != null; builder.append(s).append("\n")) ;
                    String info = builder.toString();
                    // A reply that is not JSON throws JSONException. That skips the IOException
                    // handler and is dropped by the outer catch without a log.
                    JSONObject jobj = new JSONObject(info);
                    // optString returns an empty string for a missing key, so ErrorCode is never
                    // null, and a missing code counts as a failure.
                    String Message = jobj.optString("Message");
                    String ErrorCode = jobj.optString("ErrorCode");
                    String emailUser = jobj.optString("To");
                    Log.i("sendEmail----", "Message..." + Message + ".."
                            + ErrorCode + "to " + emailUser);
                    is.close();
                    // An ErrorCode of "0" is logged as sent. Anything else logs the API's Message.
                    if (ErrorCode != null
                            && ErrorCode.equalsIgnoreCase("0")) {
                        // signal that the mail was successful to send
                        Log.i("sendEmail----","Mail Sent to.."+emailUser);
                    } else {
                        Log.i("sendEmail----","Sending Fail.."+Message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The client's connections are released whether or not the call succeeded.
                    deHttpClient.getConnectionManager().shutdown();
                }
            }
        }catch(Exception e){
        }
        return null;

    }
}
