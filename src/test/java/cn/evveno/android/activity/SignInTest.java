/*
 * Exercises LoginActivity end to end against the server TestCloud runs. Each test prepares users
 * and records directly through the SDK, types into a login page, clicks, and polls with await
 * until a screen starts or a toast appears. The phone and e-mail tabs are separate LoginFragment
 * instances, told apart by loginType 0 and 1. Within a test, the kiiUser preferences, the
 * AddressDao store and the started-activity queue outlive any one activity. That is what lets a
 * second activity check prefill and each route call pop one intent.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.ListView;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.model.RequestNotification;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

/** Signing in on LoginActivity's two tabs, the routing after it, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Runs once per class, before any SDK call. TestCloud.start creates the server only on its
     * first call and returns the same one afterwards.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    static LoginActivity open() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setup() returns with work still queued on the paused main looper. Idling it lets that
        // work finish before callers read fragments or views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static LoginFragment page(LoginActivity activity, int index) {
        // Assumes every fragment the manager holds is a LoginFragment, since any other kind fails
        // the cast. Returns the first one whose loginType matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (((LoginFragment) f).loginType == index) return (LoginFragment) f;
        }
        throw new AssertionError("no page " + index);
    }

    /** Types the name and password on the page and presses the sign-in button. */
    static void signIn(LoginFragment page, String name, String password) {
        page.nameInput.setText(name);
        page.passwordInput.setText(password);
        // Input checks answer before this returns, which is why signInErrors reads field errors
        // without waiting. The server round trip finishes later and callers await it.
        page.getView().findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void signInByPhoneThenPrefill() throws Exception {
        KiiUser user = KiiUser.builder().setUserName("phoneuser").setPhone("+15551234").build();
        user.setString("firstName", "Ann");
        user.setInt("role", 1);
        user.setInt("verifyPaymentMethod", 1);
        user.register("secret1");
        // The session lets the user-scoped bucket receive the Address. Logging out afterwards
        // means the session checked later is the one the app itself creates.
        KiiUser.logIn("+15551234", "secret1");
        KiiObject cloud = user.bucket("Address").newObject();
        cloud.setInt("addressId", 7);
        cloud.setString("addressline1", "1 Main St");
        cloud.setString("addressline2", "Flat 2");
        cloud.setString("city", "Beijing");
        cloud.setString("label", "Home");
        cloud.setInt("selected", 1);
        cloud.save();
        KiiUser.logOut();

        LoginActivity activity = open();
        // Planted before sign-in. Afterwards only the cloud address is left, so sign-in replaces
        // the local list rather than merging into it.
        Address stale = new Address();
        stale.addressline1 = "old";
        AddressDao.getInstance().insert(activity, stale);
        LoginFragment phone = page(activity, 0);
        // The country icon opens a popup list. Position 4 is the "+1" entry, and picking it sets
        // countryIso to "us" and shows a flag.
        phone.getView().findViewById(R.id.iv_county).performClick();
        ListView countries = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_countries);
        assertEquals(10, countries.getAdapter().getCount());
        TextView dial = (TextView) countries.getAdapter().getView(4, null, countries).findViewById(R.id.txt_phone);
        assertEquals("+1", dial.getText().toString());
        countries.performItemClick(null, 4, 0);
        assertEquals("us", phone.countryIso);
        assertNotNull(phone.countyImage.getDrawable());

        signIn(phone, "5551234", "secret1");
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Sign-in records the user name and a token here, under the same token key that
        // TutorialsActivityTest fills by hand.
        SharedPreferences kii = activity.getSharedPreferences("kiiUser", Context.MODE_PRIVATE);
        assertEquals("phoneuser", kii.getString("userName", null));
        assertNotNull(kii.getString("token", null));
        List<Address> local = AddressDao.getInstance().getAddresses(activity);
        assertEquals(1, local.size());
        assertEquals("1 Main St", local.get(0).addressline1);

        // A fresh activity over the same preferences prefills the phone page with the last local
        // number and its code. The e-mail page stays empty.
        LoginActivity again = open();
        LoginFragment phoneAgain = page(again, 0);
        assertEquals("5551234", phoneAgain.nameInput.getText().toString());
        assertEquals("+1", phoneAgain.countryCode);
        LoginFragment email = page(again, 1);
        assertEquals("", email.nameInput.getText().toString());
        // TYPE_MASK_CLASS drops variation flags. For example, TYPE_CLASS_TEXT with an
        // e-mail-address variation still compares equal to TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT, email.nameInput.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    /** Signs in on the e-mail page and returns the screen LoginTask opened. */
    static Intent route(LoginActivity activity, KiiUser user) throws Exception {
        // Always uses "secret1", so every user passed in must have been registered with it.
        // getNextStartedActivity pops the intent, so repeated routes on one activity don't see
        // earlier screens again.
        signIn(page(activity, 1), user.getEmail(), "secret1");
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The intent must also carry a RequestNotification naming the request by URI, plus the
     * millisecond time that was formatted into messageDate.
     */
    static void assertRoute(Class<?> screen, Intent intent, KiiObject request, long time) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        RequestNotification notification = (RequestNotification) intent.getSerializableExtra("notification");
        assertEquals(request.toUri().toString(), notification.requestUri);
        assertEquals(time, notification.requestTime);
    }

    @Test
    public void routesAfterSignIn() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        KiiUser me = KiiUser.logIn(user.getEmail(), "secret1");
        // The handle me is edited between sign-ins, so each route sees the latest profile. Role 4
        // with an empty firstName expects Register2Activity. A name then expects
        // VaildateAlipayActivity, and verifyPaymentMethod 1 expects MainActivity.
        me.setInt("role", 4);
        me.setString("firstName", "");
        me.update();
        LoginActivity activity = open();
        assertEquals(Register2Activity.class.getName(), route(activity, user).getComponent().getClassName());

        me.setString("firstName", "Ann");
        me.update();
        assertEquals(VaildateAlipayActivity.class.getName(), route(activity, user).getComponent().getClassName());

        me.setInt("verifyPaymentMethod", 1);
        me.update();
        assertEquals(MainActivity.class.getName(), route(activity, user).getComponent().getClassName());

        long time = 1500000000000L;
        KiiObject request = me.bucket("Request").newObject();
        request.setString("userName", me.getUserName());
        request.setString("receiver", "keeper");
        request.setString("service", "Cleaning");
        request.setString("distanceETA", "12");
        request.setString("paymentId", "");
        // Formats with the app's own RequestLoadActivity.dateFormat so the text reads back to the
        // same time. The activity is only constructed, never created.
        request.setString("messageDate",
                Robolectric.buildActivity(RequestLoadActivity.class).get().dateFormat.format(new Date(time)));
        // Parallel arrays: status 1 expects RequestDetailActivity, 3 expects TwilPaymentActivity
        // and 6 expects CommentActivity. The same request is resaved each round, so only its
        // current status decides.
        int[] statuses = { 1, 3, 6 };
        Class<?>[] screens = { RequestDetailActivity.class, TwilPaymentActivity.class, CommentActivity.class };
        for (int i = 0; i < statuses.length; i++) {
            request.setInt("status", statuses[i]);
            request.save();
            assertRoute(screens[i], route(activity, user), request, time);
        }
        request.setInt("status", 7);
        request.setString("paymentId", "cancelService");
        request.save();
        assertRoute(CancelPaymentActivity.class, route(activity, user), request, time);

        // A transferwork record addressed to this user and pointing at the request. Once it is
        // saved, routing goes to TransferworkMessageActivity even though the request still has
        // status 7 with "cancelService".
        KiiObject transfer = KiiApp.bucket("transferwork").newObject();
        transfer.setString("userName", "keeper");
        transfer.setString("receiver", me.getUserName());
        transfer.setString("sender", "Kay Lee");
        transfer.setString("service", "Cleaning");
        transfer.setUri("messageUri", request.toUri());
        transfer.setString("createDate", request.getString("messageDate"));
        transfer.setInt("status", 0);
        transfer.save();
        assertRoute(TransferworkMessageActivity.class, route(activity, user), request, time);
    }

    @Test
    public void signInLoadsTheCancelChargeForTheRoutedScreen() throws Exception {
        // The charge sits in the app-wide Money bucket. The routed screen must show it in the
        // cancel dialog.
        KiiObject money = KiiApp.bucket("Money").newObject();
        money.setString("cancelCharge", "35.00");
        money.save();
        KiiUser user = TestCloud.newUser("secret1");
        KiiUser me = KiiUser.logIn(user.getEmail(), "secret1");
        me.setInt("role", 4);
        me.setInt("verifyPaymentMethod", 1);
        me.update();
        KiiObject request = me.bucket("Request").newObject();
        request.setString("userName", me.getUserName());
        request.setString("receiver", "keeper");
        request.setInt("status", 1);
        request.save();

        RequestDetailActivity detail = RoutedScreensTest.screen(RequestDetailActivity.class, route(open(), user));
        detail.findViewById(R.id.btn_cancel_request).performClick();
        TextView message = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_message);
        // The expected text comes from the same resource with "${cancelCharge}" replaced by
        // "35.00", so any wording of that resource passes.
        assertEquals(detail.getString(R.string.cancel_housekeeper_reason).replace("${cancelCharge}", "35.00"),
                message.getText().toString());
    }

    @Test
    public void signInErrors() throws Exception {
        LoginActivity activity = open();
        LoginFragment phone = page(activity, 0);
        LoginFragment email = page(activity, 1);
        // An empty name gives phone_error or email_error on the name field, depending on the page.
        // An empty password after a name gives password_error on the password field.
        signIn(phone, "", "secret1");
        assertEquals(activity.getString(R.string.phone_error), phone.nameInput.getError().toString());
        signIn(email, "", "secret1");
        assertEquals(activity.getString(R.string.email_error), email.nameInput.getError().toString());
        signIn(email, "a@example.com", "");
        assertEquals(activity.getString(R.string.password_error), email.passwordInput.getError().toString());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the dialog_notnetwork toast is there as soon as signIn returns.
        // The saved NetworkInfo is restored so later sign-ins reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn(email, "a@example.com", "secret1");
        assertEquals(activity.getString(R.string.dialog_notnetwork), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        KiiUser user = TestCloud.newUser("secret1");
        signIn(email, user.getEmail(), "wrong1");
        assertEquals(activity.getString(R.string.login_email_error), awaitToast());
        signIn(phone, "5550000", "wrong1");
        assertEquals(activity.getString(R.string.login_phone_error), awaitToast());
        KiiUser me = KiiUser.logIn(user.getEmail(), "secret1");
        // Role 2 gets the no_account toast despite correct credentials. A user with no role only
        // has to get some toast, and no attempt above may start a screen.
        me.setInt("role", 2);
        me.update();
        signIn(email, user.getEmail(), "secret1");
        assertEquals(activity.getString(R.string.no_account), awaitToast());
        signIn(email, TestCloud.newUser("secret1").getEmail(), "secret1"); // no role
        assertNotNull(awaitToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    static String awaitToast() throws Exception {
        // Resetting first keeps an earlier step's toast from satisfying the wait. await then polls
        // for a new toast for up to 10 s.
        ShadowToast.reset();
        return await(() -> ShadowToast.getTextOfLatestToast());
    }
}
