/*
 * Checks the home fragment inside MainActivity. It shows an updating message until its background
 * load finishes, then shows the count of free housekeepers and copies the cloud Money prices into
 * shared preferences. It also takes turns showing a price message and the housekeeper panel, shows
 * prices in a popup, starts a request, and leaves no timed message queued once destroyed. A paused
 * executor holds the AsyncTask work so the loading state can be checked before the load runs.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evveno.android.R;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home page. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    /**
     * Saves a profile object at app scope. The home count is based on profiles whose available
     * flag is true.
     */
    static void profile(String userName, boolean available) throws Exception {
        KiiObject profile = KiiApp.bucket("profile").newObject();
        profile.setString("userName", userName);
        profile.setBoolean("available", available);
        profile.save();
    }

    @Test
    public void home() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        KiiUser.logIn(user.getUserName(), "secret1");
        // The Money object mixes ints, doubles and strings, and each value is stored in
        // preferences as text: the int 50 becomes "50" and the double 0.25 becomes "0.25".
        KiiObject money = KiiApp.bucket("Money").newObject();
        money.setInt("firstHour", 50);
        money.setDouble("afterHour", 39.6);
        money.setString("onetimeCharge", "10.00");
        money.setDouble("lateNight", 0.25);
        money.setString("Msg", "Half price today");
        money.setInt("cancelCharge", 20);
        money.setInt("promotion", 0);
        money.save();
        profile(user.getUserName(), true);
        profile("keeper-a", true);
        profile("keeper-b", false);
        // The expected number is one fewer than the available profiles the query finds. For
        // example, if the query finds the user and keeper-a, the screen must show 1 and the
        // singular text.
        int free = KiiApp.bucket("profile").query(new CloudQuery(QueryClause.equals("available", true)))
                .getResults().size() - 1;

        PausedExecutorService background = new PausedExecutorService();
        // Overriding the AsyncTask executor keeps the load queued, so the updating text can be
        // checked before runAll runs the load. Idling the looper afterwards delivers the result to
        // the main thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        HomeFragment home = (HomeFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(activity.getString(R.string.updating), home.freeHousekeeperText.getText().toString());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(free), home.countText.getText().toString());
        assertEquals(activity.getString(free == 1 ? R.string.free_housekeeper : R.string.free_housekeepers),
                home.freeHousekeeperText.getText().toString());
        SharedPreferences prefs = activity.getSharedPreferences("Money", Context.MODE_PRIVATE);
        assertEquals("50", prefs.getString("firstHour", null));
        assertEquals("0.25", prefs.getString("lateNight", null));
        assertEquals("20", prefs.getString("cancelCharge", null));
        assertEquals("0", prefs.getString("promotion", null));

        // The message and the housekeeper panel take turns on a timer. The first wait catches the
        // message's turn and the second waits for the panel's turn.
        await(() -> home.moneyMsgText.getVisibility() == View.VISIBLE ? home : null);
        assertEquals("Half price today", home.moneyMsgText.getText().toString());
        assertEquals(View.GONE, home.housekeeperLayout.getVisibility());
        await(() -> home.housekeeperLayout.getVisibility() == View.VISIBLE ? home : null);
        assertEquals(View.GONE, home.moneyMsgText.getVisibility());

        home.infoIcon.performClick();
        PopupWindow popup = home.popup;
        assertTrue(popup.isShowing());
        View prices = popup.getContentView();
        // afterHour 39.6 shows as "40" and lateNight 0.25 shows as "25%", while firstHour and
        // onetimeCharge appear as stored.
        assertEquals("40", ((TextView) prices.findViewById(R.id.txt_hours_money)).getText().toString());
        assertEquals("50", ((TextView) prices.findViewById(R.id.txt_mini_money)).getText().toString());
        assertEquals("10.00", ((TextView) prices.findViewById(R.id.txt_transport_money)).getText().toString());
        assertEquals("25%", ((TextView) prices.findViewById(R.id.txt_cancelation_money)).getText().toString());
        // Tapping the popup's content area dismisses it.
        prices.findViewById(R.id.ll_content).performClick();
        assertFalse(popup.isShowing());

        home.startButton.performClick();
        assertEquals(SendRequestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        // Sleeping past the timer's period after destroy checks that destroying the screen leaves
        // no message 0 queued on its handler.
        Thread.sleep(4500);
        assertFalse(home.handler.hasMessages(0));
    }
}
