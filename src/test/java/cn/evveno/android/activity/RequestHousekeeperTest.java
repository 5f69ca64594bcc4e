/*
 * Robolectric tests drive the housekeeping request flow against a local cloud stub started once
 * for the class. Helpers create housekeeper profiles and a signed-in customer, fill and submit the
 * request form, and open the screen that the form starts. The first test checks the stored
 * request, the pushes in distance order, the notification records, the mail, and the hand-off to
 * the detail screen once a housekeeper takes the request. The second walks the failure outcomes
 * through the result dialog and a toast. Helpers switch the current cloud user by logging in, so
 * the order of calls decides who is signed in.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.model.RequestNotification;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.KiiValue;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;
import com.brivelor.stub.CloudServer;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestHousekeeperTest {
    /**
     * Shared by every test in the class; tests count its recorded pushes and mails before acting,
     * so only messages sent during the test are examined.
     */
    static CloudServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestCloud.start();
    }

    /**
     * Logs in as the new housekeeper and leaves them signed in, so callers must sign the customer
     * in afterwards; a null language is skipped so a housekeeper without one can be tested.
     */
    static KiiUser housekeeper(String language, double lat, double lon, boolean available) throws Exception {
        KiiUser user = TestCloud.newUser("secret");
        KiiUser.logIn(user.getUserName(), "secret");
        if (language != null) {
            KiiUser.getCurrent().setString("language", language);
        }
        KiiUser.getCurrent().update();
        KiiObject profile = KiiApp.bucket("profile").newObject();
        profile.setString("userName", user.getUserName());
        profile.setBoolean("available", available);
        profile.put("location", new KiiValue(lat, lon));
        profile.save();
        return user;
    }

    /**
     * The returned user stays the current user, which the request screens act for.
     */
    static KiiUser signIn() throws Exception {
        KiiUser user = TestCloud.newUser("secret");
        KiiUser.logIn(user.getUserName(), "secret");
        KiiUser.getCurrent().setString("lastName", "Lee");
        KiiUser.getCurrent().setString("code", "ANN123");
        KiiUser.getCurrent().update();
        return KiiUser.getCurrent();
    }

    /**
     * Fills the request form (null keeps what the form shows) and sends it; returns the screen that
     * places and sends the request.
     */
    static RequestLoadActivity send(String address, String city) {
        // setup() runs the full create, start and resume lifecycle; with a null address the form
        // keeps the fields it prefilled, while the zip code is always replaced.
        SendRequestActivity form = Robolectric.buildActivity(SendRequestActivity.class).setup().get();
        if (address != null) {
            ((EditText) form.findViewById(R.id.et_address)).setText(address);
            ((EditText) form.findViewById(R.id.et_city)).setText(city);
        }
        ((EditText) form.findViewById(R.id.et_zip_code)).setText("200001");
        form.findViewById(R.id.btn_send).performClick();
        // The intent the form started is handed to the next screen, so it gets the same extras the
        // app would pass.
        Intent next = shadowOf(form).getNextStartedActivity();
        return Robolectric.buildActivity(RequestLoadActivity.class, next).setup().get();
    }

    @Test
    public void requestReachesNearHousekeepersAndStaff() throws Exception {
        // One degree of latitude is about 111 km, so 0.009 degrees north of the request point is
        // about 1 km, 0.0045 about 0.5 km and 0.1 about 11 km; the busy one is close but
        // unavailable.
        KiiUser near = housekeeper("zh", 39.959, 116.35, true);      // about 1 km
        KiiUser nearest = housekeeper(null, 39.9545, 116.35, true);  // about 0.5 km, no language set
        housekeeper("en", 40.05, 116.35, true);                      // about 11 km
        housekeeper("en", 39.951, 116.35, false);                    // busy
        KiiUser user = signIn();
        // The customer's own available profile sits at the geocoded point, yet only two pushes are
        // expected, so it must not be notified.
        KiiObject own = KiiApp.bucket("profile").newObject();
        own.setString("userName", user.getUserName());
        own.setBoolean("available", true);
        own.put("location", new KiiValue(39.95, 116.35));
        own.save();
        // Makes geocoding of this address resolve to the given coordinates in the test.
        GeocodeSearch.register("1 Xizhimen Street", 39.95, 116.35);
        Address saved = new Address();
        saved.addressline1 = "1 Xizhimen Street";
        saved.addressline2 = "";
        saved.city = "Beijing";
        saved.label = "家庭";
        saved.selected = 1;
        // Because send(null, null) keeps the form as shown, the address and city stored in the
        // request come from this selected record.
        AddressDao.getInstance().insert(RuntimeEnvironment.getApplication(), saved);
        final int pushes = server.pushes().size();
        final int mails = server.mails().size();

        final RequestLoadActivity screen = send(null, null);
        // Delivery is asynchronous, so the test waits for a new mail and at least two new pushes
        // before asserting.
        await(() -> server.mails().size() > mails && server.pushes().size() >= pushes + 2);

        List<KiiObject> requests = user.bucket("Request").query(new CloudQuery()).getResults();
        assertEquals(1, requests.size());
        KiiObject request = requests.get(0);
        assertEquals("1 Xizhimen Street", request.getString("address"));
        assertEquals("Beijing", request.getString("city"));
        assertEquals(0, request.getInt("status"));
        assertEquals("Ann", request.getString("firstName"));
        assertEquals(39.95, request.get("location").getLatitude(), 1e-9);
        // Parsing throws if messageDate is not in this pattern, which fails the test; the parsed
        // value is not used.
        new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(request.getString("messageDate"));
        assertEquals(screen.getString(R.string.request_waiting),
                ((TextView) screen.findViewById(R.id.txt_status)).getText().toString());

        List<JSONObject> sent = server.pushes().subList(pushes, server.pushes().size());
        assertEquals(2, sent.size());
        // The nearest housekeeper has no language and gets the English text, while the zh one gets
        // the Chinese text, in nearest-first order.
        assertEquals(nearest.getUserName(), sent.get(0).getJSONObject("audience").getJSONArray("alias").get(0));
        assertEquals("Ann Lee needs a housekeeper within the next 60 mins.",
                sent.get(0).getJSONObject("message").getString("msg_content"));
        assertEquals(near.getUserName(), sent.get(1).getJSONObject("audience").getJSONArray("alias").get(0));
        assertEquals("AnnLee在60分钟内需要一个雇员！", sent.get(1).getJSONObject("message").getString("msg_content"));

        CloudQuery mine = new CloudQuery(QueryClause.equals("userName", user.getUserName()));
        // Distances are stored as two-decimal kilometre strings, so "0.50" sorts before "1.00"
        // here.
        mine.orderByAscending("distanceETA");
        List<KiiObject> notes = KiiApp.bucket("notification").query(mine).getResults();
        assertEquals(2, notes.size());
        assertEquals(nearest.getUserName(), notes.get(0).getString("receiver"));
        assertEquals("0.50", notes.get(0).getString("distanceETA"));
        assertEquals("1.00", notes.get(1).getString("distanceETA"));
        // messageUri ties each notification to the stored request.
        assertEquals(request.toUri().toString(), notes.get(0).getString("messageUri"));

        JSONObject mail = server.mails().get(mails);
        assertEquals("Request for Housekeeping Service", mail.getString("Subject"));
        assertTrue(mail.getString("HtmlBody").contains("1 Xizhimen Street"));
        // The mail places longitude before latitude.
        assertTrue(mail.getString("HtmlBody").contains("116.35,39.95"));

        // any signed-in housekeeper may read and take the request; the screen sees it taken
        KiiUser.logIn(nearest.getUserName(), "secret");
        // Loads the server copy as the housekeeper; status 1 with a receiver marks the request
        // taken.
        KiiObject taken = KiiObject.fromUri(request.toUri());
        taken.refresh();
        taken.setString("receiver", nearest.getUserName());
        taken.setInt("status", 1);
        taken.save();
        // The customer is signed in again before the waiting screen is checked.
        KiiUser.logIn(user.getUserName(), "secret");
        await(() -> screen.isFinishing());
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(RequestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(request.toUri().toString(),
                ((RequestNotification) detail.getSerializableExtra("notification")).requestUri);
    }

    /** The result dialog's text; its button returns to MainActivity. */
    static String resultAndBack(final RequestLoadActivity screen) throws Exception {
        // The dialog fragment and its dialog appear only after the request work finishes, so both
        // must be non-null.
        await(() -> screen.resultDialog != null && screen.resultDialog.getDialog() != null);
        AlertDialog dialog = (AlertDialog) screen.resultDialog.getDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work posted by the click before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        return message;
    }

    /**
     * Each send covers one outcome: a Hangzhou address gives not_location, a point with no
     * housekeeper nearby gives not_housekeeper_taken, an address the geocoder does not know gives
     * a toast, and a deleted user gives request_failure.
     */
    @Test
    public void outsideCitiesNoHousekeeperUnknownAddressAndFailedSave() throws Exception {
        KiiUser user = signIn();
        GeocodeSearch.register("8 West Lake Road", 30.25, 120.15);
        GeocodeSearch.register("99 Far Road", 45.0, 90.0); // no housekeeper within 7 km

        RequestLoadActivity screen = send("8 West Lake Road", "Hangzhou");
        // the result dialog comes back when the screen is recreated (rotation)
        ActivityController<RequestLoadActivity> turned =
                Robolectric.buildActivity(RequestLoadActivity.class, screen.getIntent()).setup();
        await(() -> turned.get().resultDialog != null && turned.get().resultDialog.getDialog() != null);
        DialogFragment restored = (DialogFragment) turned.recreate().get().getFragmentManager().findFragmentByTag("result");
        assertEquals(screen.getString(R.string.not_location), shadowOf((AlertDialog) restored.getDialog()).getMessage().toString());
        assertEquals(screen.getString(R.string.not_location), resultAndBack(screen));

        screen = send("99 Far Road", "Shanghai");
        assertEquals(screen.getString(R.string.not_housekeeper_taken), resultAndBack(screen));

        // This address was never registered, so geocoding fails and the screen finishes with a
        // toast instead of a dialog.
        final RequestLoadActivity unknown = send("1 Nowhere Lane", "Shanghai");
        await(() -> unknown.isFinishing());
        assertEquals(unknown.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());

        // With the signed-in user deleted, saving the request fails and the dialog reports
        // request_failure.
        user.delete();
        screen = send("99 Far Road", "Shanghai");
        assertEquals(screen.getString(R.string.request_failure), resultAndBack(screen));
        // Clears the current user so no later test inherits it.
        KiiUser.logOut();
    }
}
