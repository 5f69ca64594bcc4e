/*
 * Exercises the password reset screen the way the user reaches it from sign-in. A registered email
 * typed with surrounding spaces gets the reset mail and closes the screen. A malformed email sets
 * a field error, and an unknown one shows a failure toast while the screen stays open. With no
 * network the network dialog appears, and back closes the screen. Each test uses a fresh user on
 * the cloud server started once for the class.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.evveno.android.R;
import cn.evveno.android.dialog.NetworkErrorDialog;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    /** Opens the screen the way the user does: the sign-in page's "forgot password". */
    private static ForgetPasswordActivity open() {
        // Going through the login link checks that the link starts this screen, and it supplies
        // the intent the screen is launched with.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_forget_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
    }

    private static void reset(ForgetPasswordActivity activity, String email) {
        // emailInput is read straight from the activity, so the field holds exactly the given text
        // when reset is clicked.
        activity.emailInput.setText(email);
        activity.findViewById(R.id.btn_reset).performClick();
    }

    @Test
    public void knownEmailGetsTheResetMailAndTheScreenCloses() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        final ForgetPasswordActivity activity = open();
        // The spaces around the address check that the screen trims its input before sending the
        // reset request.
        reset(activity, " " + user.getEmail() + " ");
        await(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetErrorsAndBack() throws Exception {
        final ForgetPasswordActivity activity = open();
        reset(activity, "not-an-email");
        assertEquals(activity.getString(R.string.email_error), activity.emailInput.getError().toString());

        reset(activity, "nobody@example.com");
        await(() -> activity.getString(R.string.reset_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!activity.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        reset(activity, "nobody@example.com");
        // The dialog is shown through a fragment transaction that commits later. Executing the
        // pending transactions makes it findable by its "network" tag.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull((NetworkErrorDialog) activity.getFragmentManager().findFragmentByTag("network"));

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
