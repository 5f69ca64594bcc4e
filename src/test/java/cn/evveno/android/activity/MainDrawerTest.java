/*
 * Checks MainActivity's navigation drawer and the pages it opens. The drawer has four items, and
 * the title follows the picked page, or shows the app name while the drawer is open. The tests
 * also cover the account menu for changing the password and signing out, the share page with its
 * invitation code, and back on home leaving the app. Each test gets a fresh signed-in user whose
 * code is EV1234. The activity, drawer list and drawer layout are looked up once in setup and
 * shared by the helpers.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import cn.evveno.android.R;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiUser;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {
    MainActivity activity;
    ListView drawerList;
    DrawerLayout drawer;

    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    @Before
    public void openMain() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        // logIn returns the signed-in user, so the code is set on that user and update saves it to
        // the server before the activity reads it.
        KiiUser.logIn(user.getUserName(), "secret1").setString("code", "EV1234");
        KiiUser.getCurrent().update();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawerList = (ListView) activity.findViewById(R.id.left_drawer);
        drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    private void pick(int position) {
        // Picking an item replaces the fragment through a transaction that commits later.
        // Executing pending transactions and settling the drawer make both the new page and the
        // closed drawer visible to the checks.
        drawerList.performItemClick(null, position, 0);
        activity.getFragmentManager().executePendingTransactions();
        settle();
    }

    /** Runs the drawer's slide to its end (Robolectric draws no frames that would drive it). */
    private void settle() {
        // 40 steps of 50 ms advance two seconds of looper time, which carries the open or close
        // slide to its end.
        for (int i = 0; i < 40; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void opensOnHomeAndAccountIsTitledProfileWithItsMenu() {
        // The drawer adapter holds plain strings, so each item compares directly with its label.
        assertEquals(4, drawerList.getCount());
        String[] items = {"Home", "Account", "Share", "About"};
        for (int i = 0; i < 4; i++) {
            assertEquals(items[i], drawerList.getItemAtPosition(i));
        }
        assertEquals("Home", activity.getActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);

        pick(1);
        // The Account page is titled Profile. Its menu items have the ids action_phone and
        // action_task but carry the change-password and sign-out titles.
        assertEquals("Profile", activity.getActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(activity.getString(R.string.change_password), menu.findItem(R.id.action_phone).getTitle());
        assertEquals(activity.getString(R.string.sign_out), menu.findItem(R.id.action_task).getTitle());
    }

    @Test
    public void drawerClosesOnPickAndShowsTheAppTitleWhileOpen() {
        drawer.openDrawer(Gravity.START);
        settle();
        assertTrue(drawer.isDrawerOpen(drawerList));
        // While the drawer is open, the title shows the app name instead of the page's name.
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());

        pick(3);
        assertFalse(drawer.isDrawerOpen(drawerList));
        assertEquals("About", activity.getActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutFragment);
    }

    @Test
    public void accountMenuChangesThePassword() throws Exception {
        // The stored login password is seeded so the test can check that it is replaced with the
        // new one.
        activity.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("password", "secret1").commit();
        pick(1);
        shadowOf(activity).clickMenuItem(R.id.action_phone);
        // Reuses the launch and typing helpers from the other screen test classes.
        ChangePasswordActivity change = BookingScreensTest.next(activity, ChangePasswordActivity.class);
        RoutedScreensTest.type(change, R.id.et_old_password, "secret1");
        RoutedScreensTest.type(change, R.id.et_new_password, "secret2");
        change.findViewById(R.id.btn_change).performClick();
        await(() -> change.isFinishing());
        assertEquals(change.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("secret2", change.getSharedPreferences("login", Context.MODE_PRIVATE).getString("password", null));
        // Signing in with the new password shows that the server accepted the change, and the test
        // fails if the server rejects it.
        KiiUser.logIn(KiiUser.getCurrent().getUserName(), "secret2");
    }

    @Test
    public void shareShowsTheCodeAndSendsItBySmsAndEmail() {
        pick(2);
        assertEquals("EV1234", ((TextView) activity.findViewById(R.id.txt_invitation_code)).getText().toString());
        // The expected share text is share_content with its invitation-code placeholder filled in.
        String content = activity.getString(R.string.share_content).replace("${invitationCode}", "EV1234");

        activity.findViewById(R.id.iv_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(content, sms.getStringExtra("sms_body"));

        activity.findViewById(R.id.iv_email).performClick();
        // The mail intent is wrapped in a chooser, so the actual send intent is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(content, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void weiboSharesOnlyWithAWeiboClient() {
        pick(2);
        activity.findViewById(R.id.iv_weibo).performClick();
        assertEquals("Weibo client not installed", ShadowToast.getTextOfLatestToast());

        // The installed switch is set through a static call, so finally turns it off again for
        // later tests whatever the click does.
        WeiboShareAPIImpl.setClientInstalled(true);
        try {
            activity.findViewById(R.id.iv_weibo).performClick();
        } finally {
            WeiboShareAPIImpl.setClientInstalled(false);
        }
        List<String> shares = WeiboShareAPIImpl.shares();
        // shares() keeps every share made, so the newest entry is the one checked for the code.
        assertTrue(shares.get(shares.size() - 1).contains("EV1234"));
    }

    @Test
    public void signOutLogsOutAndOpensTheTutorial() throws Exception {
        pick(1);
        shadowOf(activity).clickMenuItem(R.id.action_task);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.alert_sign_out), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs from the looper, and idling lets sign-out complete
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(KiiUser.getCurrent());
        // Sign-out clears the current user, records isLogout in the kiiUser preferences, closes
        // the main screen and opens the tutorial.
        assertTrue(activity.getSharedPreferences("kiiUser", Context.MODE_PRIVATE).getBoolean("isLogout", false));
        assertTrue(activity.isFinishing());
        assertEquals(TutorialsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnHomeLeavesTheApp() {
        // A login activity is built first so it sits underneath. Back on home must finish that
        // activity too, so the user leaves the app instead of returning to sign-in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(login.isFinishing());
    }
}
