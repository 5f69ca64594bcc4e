/*
 * Robolectric tests follow where sign-in routing sends a customer and then drive those screens:
 * the names form and Alipay verification, rating a finished job, and the validation on the
 * change-password and names forms. Helpers make a customer directly in the cloud stub and route
 * them through SignInTest's sign-in screen. Each routed intent's target is checked before
 * BookingScreensTest.open builds it, and the tests wait for the next started activity. Results are
 * read back by refreshing the user or request and by checking the home intent.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import cn.evveno.android.R;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens that sign-in routing opens do their work. */
@RunWith(RobolectricTestRunner.class)
public class RoutedScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // No reference is kept; tests read state through refreshed cloud objects.
        TestCloud.start();
    }

    /** A customer that LoginTask signs in, signed in here too. */
    static KiiUser customer(String firstName, int verifyPaymentMethod) throws Exception {
        // An empty first name routes to Register2Activity, and verifyPaymentMethod 0 adds the
        // Alipay step after it.
        KiiUser me = KiiUser.logIn(TestCloud.newUser("secret1").getEmail(), "secret1");
        me.setInt("role", 4);
        me.setString("firstName", firstName);
        me.setInt("verifyPaymentMethod", verifyPaymentMethod);
        me.update();
        return me;
    }

    static <T extends Activity> T screen(Class<T> type, Intent intent) {
        // Fails early when routing picks a different screen than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return BookingScreensTest.open(type, intent);
    }

    static Intent signIn(KiiUser user) throws Exception {
        return SignInTest.route(SignInTest.open(), user);
    }

    static Intent next(Activity from) throws Exception {
        // Polls until a screen has started another activity, since that happens after asynchronous
        // cloud calls.
        return await(() -> shadowOf(from).getNextStartedActivity());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void assertHome(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The home intent must carry Request set to true and the "Open Home Page" activity extra.
        assertTrue(intent.getBooleanExtra("Request", false));
        assertEquals("Open Home Page", intent.getStringExtra("activity"));
    }

    @Test
    public void newUserGivesNamesThenVerifiesAlipay() throws Exception {
        KiiUser me = customer("", 0);
        Register2Activity register = screen(Register2Activity.class, signIn(me));
        type(register, R.id.et_first_name, "Ann");
        type(register, R.id.et_last_name, "Lee");
        register.findViewById(R.id.btn_next).performClick();
        VaildateAlipayActivity alipay = screen(VaildateAlipayActivity.class, next(register));
        // Refreshing reads what Register2Activity saved to the cloud.
        me.refresh();
        assertEquals("Ann", me.getString("firstName"));
        assertEquals("Lee", me.getString("lastName"));

        alipay.findViewById(R.id.btn_alipay).performClick();
        assertHome(next(alipay));
        me.refresh();
        // Verifying stores the app's alipay string as paymentType and sets verifyPaymentMethod to
        // 1, after which sign-in goes straight home.
        assertEquals(alipay.getString(R.string.alipay), me.getString("paymentType"));
        assertEquals(1, me.getInt("verifyPaymentMethod"));
        assertHome(signIn(me));

        // with the payment method already verified, the names lead home
        register = screen(Register2Activity.class, signIn(customer("", 1)));
        type(register, R.id.et_first_name, "Bo");
        type(register, R.id.et_last_name, "Li");
        register.findViewById(R.id.btn_next).performClick();
        assertHome(next(register));
    }

    @Test
    public void ratingFinishesTheJob() throws Exception {
        KiiUser me = customer("Ann", 1);
        // A request with status 6 makes sign-in route to CommentActivity; submitting a rating of 4
        // stores employeeRating 4.0 and moves status to 7.
        KiiObject request = me.bucket("Request").newObject();
        request.setString("userName", me.getUserName());
        request.setString("receiver", "keeper");
        request.setString("service", "Cleaning");
        request.setInt("status", 6);
        request.save();
        CommentActivity comment = screen(CommentActivity.class, signIn(me));
        ((RatingBar) comment.findViewById(R.id.rb_rating)).setRating(4);
        comment.findViewById(R.id.btn_submit).performClick();
        assertHome(next(comment));
        request.refresh();
        assertEquals(4.0, request.getDouble("employeeRating"), 0);
        assertEquals(7, request.getInt("status"));
        assertHome(signIn(me));
    }

    @Test
    public void emptyFieldsAndWrongPassword() throws Exception {
        customer("Ann", 1);
        ChangePasswordActivity change = BookingScreensTest.open(ChangePasswordActivity.class, null);
        // Checks run in order: an empty old password flags that field, then an empty new password
        // flags its field, and only with both filled does the server check reject the wrong old
        // password with a toast while the screen stays open.
        change.findViewById(R.id.btn_change).performClick();
        assertEquals(change.getString(R.string.password_error), error(change, R.id.et_old_password));
        type(change, R.id.et_old_password, "wrong");
        change.findViewById(R.id.btn_change).performClick();
        assertEquals(change.getString(R.string.password_error), error(change, R.id.et_new_password));
        type(change, R.id.et_new_password, "secret2");
        change.findViewById(R.id.btn_change).performClick();
        assertEquals("The old password is wrong", SignInTest.awaitToast());
        assertFalse(change.isFinishing());

        Register2Activity register = BookingScreensTest.open(Register2Activity.class, null);
        // The names form flags the first empty required field, first name before last name.
        register.findViewById(R.id.btn_next).performClick();
        assertEquals(register.getString(R.string.required_field), error(register, R.id.et_first_name));
        type(register, R.id.et_first_name, "Ann");
        register.findViewById(R.id.btn_next).performClick();
        assertEquals(register.getString(R.string.required_field), error(register, R.id.et_last_name));
    }

    static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into the text "null", so comparisons never hit a
        // null value.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }
}
