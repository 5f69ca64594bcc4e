/*
 * Drives the payment screens against the test cloud server. It covers paying for a job, the
 * progress screen that waits for confirmation, a zero-amount job that goes straight to rating,
 * accepting a transferred job and paying the cancellation fee, plus the failure paths each screen
 * checks. Every test starts with a fresh housekeeper and customer, and the customer signs in last,
 * so screens run as the customer unless a test signs someone else in. Jobs are saved in the
 * customer's Request bucket and opened to any signed-in user. Screens receive them through a
 * RequestNotification that carries the job's URI, and the server handle records pushes and mails
 * for the checks.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.model.PaymentRecord;
import cn.evveno.android.model.RequestNotification;

import com.alipay.sdk.app.c_2;
import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.AclBatch;
import com.brivelor.cloud.acl.AclEntry;
import com.brivelor.cloud.acl.AnyAuthenticatedUser;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiValue;
import com.brivelor.cloud.acl.ObjectAction;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;
import com.brivelor.stub.CloudServer;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Payment, confirmation, job transfer and the cancellation fee, each screen opened the way sign-in routing opens it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {
    /**
     * Kept from startServer so tests can read the pushes and mails it records and can build raw
     * request URLs from its address.
     */
    private static CloudServer server;
    private KiiUser housekeeper;
    private KiiUser customer;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestCloud.start();
    }

    @Before
    public void users() throws Exception {
        housekeeper = user("Bob");
        customer = user("Ann");
        // The customer's pay method and a single promo code with use 0 are the state the payment
        // screens read. The paying tests expect use to reach 1.
        customer.setString("paymentType", "Alipay");
        customer.setJsonArray("promocode", new JSONArray("[{\"code\":\"SPRING\",\"use\":0}]"));
        customer.update();
    }

    @After
    public void unpaid() {
        // The paid flag is set through a static call, so it is reset after every test so that one
        // test's setting does not reach the next.
        c_2.setPaid(false);
    }

    /** Registers an English-speaking user named "{firstName} Lee" and signs them in. */
    private static KiiUser user(String firstName) throws Exception {
        // logIn makes this user the current one, so whichever user setup creates last is the one
        // signed in.
        KiiUser user = KiiUser.logIn(TestCloud.newUser("secret1").getUserName(), "secret1");
        user.setString("firstName", firstName);
        user.setString("lastName", "Lee");
        user.setString("language", "en");
        user.update();
        return user;
    }

    /** The customer's finished job done by the housekeeper, open to any signed-in user as RequestSubmitTask leaves it. */
    private KiiObject job(int status, int amount, String paymentId) throws Exception {
        KiiObject job = customer.bucket("Request").newObject();
        job.setString("userName", customer.getUserName());
        job.setString("receiver", housekeeper.getUserName());
        job.setString("service", "Housekeeping");
        job.setString("city", "Shanghai");
        job.setString("address", "1 Bund Road");
        job.setString("messageDate", "24-05-01 08:30:00");
        // startDate 09:00 and endDate 11:50 give the 02:50 duration that the screens and the
        // receipt show.
        job.setString("startDate", "2024-05-01 09:00");
        job.setString("endDate", "2024-05-01 11:50");
        job.setInt("status", status);
        job.setInt("amount", amount);
        job.setString("paymentId", paymentId);
        job.setString("code", "SPRING");
        job.put("location", new KiiValue(31.2, 121.4));
        job.save();
        // A separate ACL batch is built and run for each action. Granting read and write to any
        // authenticated user lets a screen running as another user, such as the transfer receiver,
        // load and update the job.
        for (ObjectAction action : new ObjectAction[] {ObjectAction.READ_EXISTING_OBJECT, ObjectAction.WRITE_EXISTING_OBJECT}) {
            AclBatch acl = job.builder();
            acl.addEntry(new AclEntry(AnyAuthenticatedUser.getInstance(), action, true));
            acl.execute();
        }
        return job;
    }

    /** The user's Payment object with the id the job's paymentId names, as the backend keeps it. */
    private void payment(String id) throws Exception {
        // The Payment object is written with a PUT straight to the REST path for the customer's
        // Payment bucket, under the id the job's paymentId names, with paid false. A 201 response
        // confirms the object was created.
        HttpURLConnection put = (HttpURLConnection) new URL(server.url() + "/apps/" + TestCloud.APP_ID + "/users/"
                + customer.getUserId() + "/buckets/Payment/objects/" + id).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("X-Kii-AppID", TestCloud.APP_ID);
        put.setRequestProperty("X-Kii-AppKey", TestCloud.APP_KEY);
        put.setRequestProperty("Authorization", "Bearer " + customer.getAccessToken());
        put.setRequestProperty("Content-Type", "application/json");
        put.getOutputStream().write("{\"paid\":false}".getBytes("UTF-8"));
        assertEquals(201, put.getResponseCode());
    }

    private KiiObject customerObject(String bucket, String id) throws Exception {
        // The object's URI is built from the customer's URI plus the bucket and id, and refresh
        // then loads its current fields from the server.
        KiiObject object = KiiObject.fromUri(Uri.parse(customer.toUri() + "/buckets/" + bucket + "/objects/" + id));
        object.refresh();
        return object;
    }

    private <T extends Activity> T open(Class<T> screen, RequestNotification notification) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("notification", notification);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private <T extends Activity> T open(Class<T> screen, KiiObject job) {
        // The job's URI is wrapped in a notification, the form in which the screens receive a job.
        RequestNotification notification = new RequestNotification();
        notification.requestUri = job.toUri().toString();
        return open(screen, notification);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private int promoUse() throws Exception {
        // Fetches the customer afresh from the server, so the count reflects what the screens
        // saved and not the local copy from setup.
        return KiiUser.findUserByUserName(customer.getUserName()).getJsonArray("promocode").getJSONObject(0).getInt("use");
    }

    @Test
    public void paymentScreenShowsTheJobAndItsPayMethod() throws Exception {
        TwilPaymentActivity activity = open(TwilPaymentActivity.class, job(3, 120, ""));
        // The screen enables submit after loading the job, so waiting on it keeps the checks from
        // reading empty views.
        await(() -> activity.submitButton.isEnabled());
        // The date comes from startDate, and the duration runs from startDate to endDate. An
        // amount of 120 shows as "$120.0".
        assertEquals("5月 01, 2024", text(activity, R.id.txt_date));
        assertEquals("02:50", text(activity, R.id.txt_duration));
        assertEquals("$120.0", text(activity, R.id.txt_amount));
        assertEquals("Pay with Alipay", text(activity, R.id.txt_pay_method));
        // No picture is set for the housekeeper, so the avatar shows the default profile drawable.
        assertEquals(R.drawable.profile_default, shadowOf(activity.avatarView.getDrawable()).getCreatedFromResId());

        for (int option : new int[] {R.id.txt_paypal, R.id.txt_alipay}) {
            activity.payMethodText.performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.findViewById(option).performClick();
            // PayPal is method 2 and Alipay is method 1. Each pick closes the chooser dialog and
            // updates the pay-method label.
            assertEquals(option == R.id.txt_paypal ? 2 : 1, activity.paymentMethod);
            assertEquals(option == R.id.txt_paypal ? "Pay with PayPal" : "Pay with Alipay", text(activity, R.id.txt_pay_method));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void alipayPaidMarksThePromoTracksAndWaitsForConfirmation() throws Exception {
        c_2.setPaid(true);
        TwilPaymentActivity activity = open(TwilPaymentActivity.class, job(4, 120, ""));
        await(() -> activity.submitButton.isEnabled());
        // With the paid flag on, submitting completes the payment and hands over to the progress
        // screen with the amount and the same notification.
        activity.submitButton.performClick();
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgressLoadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(120.0, ((PaymentRecord) next.getSerializableExtra("Payment")).amount, 0);
        assertEquals(activity.notification.requestUri, ((RequestNotification) next.getSerializableExtra("notification")).requestUri);

        // Tracking happens in the background, so the test waits for a Completed event for this
        // customer before checking its amount.
        await(() -> completedEvent() != null);
        assertEquals("120.0", completedEvent().getString("Payment Amount"));
        assertEquals(1, promoUse());
    }

    private JSONObject completedEvent() throws Exception {
        // Events from all tests accumulate, so matching the customer's user name picks out this
        // test's event.
        for (JSONObject event : MixpanelAPI.events()) {
            JSONObject props = event.getJSONObject("properties");
            if (event.getString("event").equals("Completed") && props.getString("User ID").equals(customer.getUserName())) {
                return props;
            }
        }
        return null;
    }

    @Test
    public void progressScreenOpensTheRatingOnceConfirmed() throws Exception {
        KiiObject job = job(5, 120, "");
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks are held in a paused executor, so each runAll runs the queued status check at
        // a moment the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ProgressLoadActivity activity = open(ProgressLoadActivity.class, job);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // Status 5 does not yet count as confirmed, so the first check starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        job.setInt("status", 6);
        job.save();
        // The broadcast makes the screen check the job again. Idling delivers the broadcast,
        // runAll runs the check, and idling again applies its result, which with status 6 finishes
        // the screen and opens the rating.
        activity.sendBroadcast(new Intent("cn.evveno.android.MESSAGE_RECEIVED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(CommentActivity.class.getName(), started(activity));
    }

    @Test
    public void zeroAmountRatesAndConfirmsThePayment() throws Exception {
        // The Payment object has to exist under the id the job names, because confirming the job
        // marks that object paid.
        payment("job1");
        KiiObject job = job(4, 0, "job1");
        TwilPaymentActivity activity = open(TwilPaymentActivity.class, job);
        await(() -> activity.submitButton.isEnabled());
        // With amount 0 the button reads Rate, and pressing it sets status 6, marks the Payment
        // paid and uses the promo, all without the paid flag being set.
        assertEquals("Rate", activity.submitButton.getText().toString());
        activity.submitButton.performClick();
        await(() -> activity.isFinishing());
        assertEquals(CommentActivity.class.getName(), started(activity));
        job.refresh();
        assertEquals(6, job.getInt("status"));
        assertTrue(customerObject("Payment", "job1").getBoolean("paid"));
        assertEquals(1, promoUse());
    }

    /** The customer's job handed from the housekeeper to the signed-in receiver, who set no language; the receiver's availability given. */
    private TransferworkMessageActivity transfer(KiiObject job, boolean receiverAvailable) throws Exception {
        // Signing in the receiver makes the receiver the current user, so the transfer screen runs
        // as them.
        KiiUser receiver = KiiUser.logIn(TestCloud.newUser("secret1").getUserName(), "secret1");
        // The housekeeper is placed 0.09 degrees of latitude from the job, and the screen turns
        // that distance into the 55-minute ETA.
        profile(housekeeper, false, new KiiValue(31.29, 121.4));
        profile(receiver, receiverAvailable, new KiiValue(30, 120));
        // A finished job, status 7, done by the housekeeper gives the transfer screen a rating
        // record to work from.
        KiiObject finished = KiiApp.bucket("Request").newObject();
        finished.setString("receiver", housekeeper.getUserName());
        finished.setInt("status", 7);
        finished.setDouble("employeeRating", 4.0);
        finished.save();
        // The transferwork object links the housekeeper, the receiver and the job, with status 0
        // until the receiver accepts.
        KiiObject transfer = KiiApp.bucket("transferwork").newObject();
        transfer.setString("userName", housekeeper.getUserName());
        transfer.setString("receiver", receiver.getUserName());
        transfer.setString("messageUri", job.toUri().toString());
        transfer.setInt("status", 0);
        transfer.save();

        RequestNotification notification = new RequestNotification();
        notification.userName = housekeeper.getUserName();
        notification.receiver = receiver.getUserName();
        notification.distanceEta = "Housekeeping";
        notification.requestUri = job.toUri().toString();
        return open(TransferworkMessageActivity.class, notification);
    }

    private static void profile(KiiUser user, boolean available, KiiValue location) throws Exception {
        KiiObject profile = KiiApp.bucket("profile").newObject();
        profile.setString("userName", user.getUserName());
        profile.setBoolean("available", available);
        profile.put("location", location);
        profile.save();
    }

    private static KiiObject first(String bucket, String key, String value) throws Exception {
        // Takes the first match, which relies on each test's fresh user names being unique on the
        // server.
        return (KiiObject) KiiApp.bucket(bucket).query(new CloudQuery(QueryClause.equals(key, value))).getResults().get(0);
    }

    @Test
    public void transferShowsTheHousekeeperAndAcceptingTakesTheJob() throws Exception {
        KiiObject job = job(1, 0, "");
        TransferworkMessageActivity activity = transfer(job, true);
        // Waiting until the rating text is non-empty means the housekeeper's details have loaded.
        await(() -> activity.ratingText.getText().length() > 0);
        assertEquals("Housekeeping", text(activity, R.id.txt_service));
        assertEquals("Bob Lee", text(activity, R.id.txt_name));
        assertEquals("4.5", text(activity, R.id.txt_rating));
        assertEquals("55 mins", text(activity, R.id.txt_eta));

        // Accepting moves the job to the receiver, saves a notification, sends a push aliased to
        // the receiver, makes the receiver unavailable and the housekeeper available, and sets the
        // transfer status to 1.
        activity.findViewById(R.id.btn_accept).performClick();
        await(() -> activity.isFinishing());
        assertEquals(RequestDetailActivity.class.getName(), started(activity));
        String receiver = activity.transferMessage.receiver;
        job.refresh();
        assertEquals(receiver, job.getString("receiver"));
        KiiObject notice = first("notification", "receiver", receiver);
        assertEquals(job.toUri().toString(), notice.getString("messageUri"));
        JSONObject push = server.pushes().get(server.pushes().size() - 1);
        assertEquals(receiver, push.getJSONObject("audience").getJSONArray("alias").getString(0));
        assertFalse(first("profile", "userName", receiver).getBoolean("available"));
        assertTrue(first("profile", "userName", housekeeper.getUserName()).getBoolean("available"));
        KiiObject transfer = first("transferwork", "receiver", receiver);
        assertEquals(1, transfer.getInt("status"));
    }

    @Test
    public void cancellationFeePaidRecordsThePaymentAndMailsTheReceipt() throws Exception {
        // The fee comes from the cancelCharge preference and shows as "$30.00".
        RuntimeEnvironment.getApplication().getSharedPreferences("Money", 0).edit().putString("cancelCharge", "30.00").commit();
        payment("cancelService");
        KiiObject job = job(8, 0, "cancelService");
        c_2.setPaid(true);
        CancelPaymentActivity activity = open(CancelPaymentActivity.class, job);
        assertEquals("$30.00", text(activity, R.id.txt_fee));
        activity.payButton.performClick();
        // Paying marks the Payment object paid with paypalAmount 30.0, returns the job from status
        // 8 to 7, uses the promo and mails a receipt with the duration and the housekeeper's name.
        await(() -> mailTo(customer) != null);
        String html = mailTo(customer).getString("HtmlBody");
        assertTrue(html.contains("02:50"));
        assertTrue(html.contains("Bob Lee"));
        KiiObject payment = customerObject("Payment", "cancelService");
        assertTrue(payment.getBoolean("paid"));
        assertEquals(30.0, payment.getDouble("paypalAmount"), 0);
        job.refresh();
        assertEquals(7, job.getInt("status"));
        assertEquals(1, promoUse());
    }

    private static JSONObject mailTo(KiiUser user) throws Exception {
        // Mails from every test stay on the server, so the match is on the recipient's address.
        for (JSONObject mail : server.mails()) {
            if (mail.getString("To").contains(user.getEmail())) {
                return mail;
            }
        }
        return null;
    }

    @Test
    public void pathsTheCodeChecks() throws Exception {
        // unpaid answer
        TwilPaymentActivity paying = open(TwilPaymentActivity.class, job(3, 120, ""));
        // The paid flag is off here, so the attempt reports that it was not completed and starts
        // no screen.
        await(() -> paying.submitButton.isEnabled());
        paying.submitButton.performClick();
        await(() -> "Payment was not completed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(paying).getNextStartedActivity());

        // status 6 goes to the rating, other statuses back to MainActivity
        TwilPaymentActivity rated = open(TwilPaymentActivity.class, job(6, 120, ""));
        // Jobs with status 6 or 7 leave the payment screen as soon as it opens, without any press.
        await(() -> rated.isFinishing());
        assertEquals(CommentActivity.class.getName(), started(rated));
        TwilPaymentActivity closed = open(TwilPaymentActivity.class, job(7, 120, ""));
        await(() -> closed.isFinishing());
        assertEquals(MainActivity.class.getName(), started(closed));

        // a missing Payment object: the fee is not recorded and no receipt goes out
        KiiObject cancelled = job(8, 0, "cancelService");
        c_2.setPaid(true);
        CancelPaymentActivity fee = open(CancelPaymentActivity.class, cancelled);
        fee.payButton.performClick();
        await(() -> ShadowToast.getTextOfLatestToast().contains("OBJECT_NOT_FOUND"));
        cancelled.refresh();
        assertEquals(8, cancelled.getInt("status"));
        assertNull(mailTo(customer));

        // the housekeeper at the job's own spot
        KiiObject here = job(1, 0, "");
        here.put("location", new KiiValue(32.4, 121.4));
        here.save();
        // With the housekeeper at the job's own location, the distance is zero and the screen
        // shows 15 minutes.
        profile(housekeeper, false, new KiiValue(32.4, 121.4));
        RequestNotification spot = new RequestNotification();
        spot.userName = housekeeper.getUserName();
        spot.requestUri = here.toUri().toString();
        // The notification carries no receiver, because only the ETA is checked here.
        TransferworkMessageActivity near = open(TransferworkMessageActivity.class, spot);
        await(() -> near.ratingText.getText().length() > 0);
        assertEquals("15 mins", text(near, R.id.txt_eta));

        // busy receiver
        KiiObject job = job(1, 0, "");
        KiiObject gone = job(1, 0, "");
        TransferworkMessageActivity transfer = transfer(job, false);
        await(() -> transfer.ratingText.getText().length() > 0);
        transfer.findViewById(R.id.btn_accept).performClick();
        // A receiver whose profile is unavailable cannot take the job. The screen shows
        // "Housekeeper on duty" and the job ends at status 8.
        await(() -> "Housekeeper on duty".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        job.refresh();
        assertEquals(8, job.getInt("status"));

        // a job gone before it is taken
        TransferworkMessageActivity late = transfer(gone, true);
        await(() -> late.ratingText.getText().length() > 0);
        // Deleting the job after the screen has loaded it makes accepting report "No such object".
        gone.delete();
        late.findViewById(R.id.btn_accept).performClick();
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).equals("No such object"));
    }
}
