/*
 * Exercises user accounts alone on a plain Application. It covers password and token login,
 * registration with its duplicate check, local-phone login tied to a country, lookup by name and
 * e-mail, attribute update and refresh, and the asynchronous password reset. Each test starts
 * logged out. TestCloud.newUser gives every user a fresh name, so tests don't collide on the
 * shared server.
 */
package com.brivelor.cloud.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.b.callback.ResultCallback;
import com.brivelor.cloud.b.httperror.BadRequestException;
import com.brivelor.cloud.b.httperror.ConflictException;
import com.brivelor.cloud.b.httperror.NotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK on its own: a plain Application, not the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KiiUserTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    @Before
    public void logOut() {
        KiiUser.logOut();
    }

    @Test
    public void logInAndOut() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        // newUser leaves nobody logged in, so logIn is what makes me the current user.
        KiiUser me = KiiUser.logIn(user.getEmail(), "secret1");
        assertEquals(user.getUserId(), me.getUserId());
        assertEquals(me, KiiUser.getCurrent());
        assertNotNull(me.getAccessToken());

        KiiUser.logOut();
        assertNull(KiiUser.getCurrent());
    }

    @Test
    public void logInWithWrongPasswordIsBadRequest() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        try {
            KiiUser.logIn(user.getUserName(), "wrong");
            fail();
        } catch (BadRequestException e) {
            // The 400 response body carries an error_description field, and the failed login
            // leaves no current user.
            assertTrue(e.getResponseBody().contains("\"error_description\""));
        }
        assertNull(KiiUser.getCurrent());
    }

    @Test
    public void logInWithToken() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        // The token outlives logOut and can open a new session on its own.
        String token = KiiUser.logIn(user.getUserName(), "secret1").getAccessToken();
        KiiUser.logOut();

        KiiUser me = KiiUser.logInWithToken(token);
        assertEquals(user.getUserName(), me.getUserName());
        assertEquals(me, KiiUser.getCurrent());
    }

    @Test
    public void registerThroughLoginIdBuilder() throws Exception {
        KiiUser user = KiiUser.builder().setUserName("nora").setEmail("nora@example.com").build();
        user.register("secret1");
        assertNotNull(user.getUserId());
        assertEquals(user.getUserId(), KiiUser.logIn("nora", "secret1").getUserId());

        // A second registration that reuses only an existing e-mail fails with ConflictException.
        KiiUser again = KiiUser.builder().setEmail("nora@example.com").build();
        try {
            again.register("secret1");
            fail();
        } catch (ConflictException expected) {
        }
    }

    @Test
    public void logInWithLocalPhoneAndItsCountry() throws Exception {
        KiiUser.builder().setUserName("lena").setPhone("09012345678").setCountry("JP").build().register("secret1");
        assertEquals("lena", KiiUser.logInWithLocalPhone("09012345678", "JP", "secret1").getUserName());
        try {
            // The local number is read with its country. The same number under CN matches no
            // account and gives BadRequestException.
            KiiUser.logInWithLocalPhone("09012345678", "CN", "secret1");
            fail();
        } catch (BadRequestException expected) {
        }
    }

    @Test
    public void findUserAndReadAttributes() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        KiiUser found = KiiUser.findUserByUserName(user.getUserName());
        assertEquals(user.getUserId(), found.getUserId());
        // newUser sets firstName, so the lookup returns stored attributes, not just the id.
        assertEquals("Ann", found.getString("firstName"));
        assertEquals(user.getUserId(), KiiUser.findUserByEmail(user.getEmail()).getUserId());

        try {
            KiiUser.findUserByUserName("nobody");
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void updateAndRefreshAttributes() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        // The update goes through the logged-in handle and is read back through the registration
        // handle. The firstName that update leaves alone survives it.
        KiiUser me = KiiUser.logIn(user.getUserName(), "secret1");
        me.setString("language", "zh");
        me.setInt("role", 2);
        me.update();

        user.refresh();
        assertEquals("zh", user.getString("language"));
        assertEquals(2, user.getInt("role"));
        assertEquals("Ann", user.getString("firstName"));
    }

    @Test
    public void resetPasswordAsync() throws Exception {
        KiiUser user = TestCloud.newUser("secret1");
        // A null exception means the reset succeeded. An unknown address gives NotFoundException
        // with an explaining body.
        assertNull(resetAndWait(user.getEmail()));

        Exception e = resetAndWait("nobody@example.com");
        assertTrue(e instanceof NotFoundException);
        assertTrue(((NotFoundException) e).getResponseBody().contains("No user with this e-mail"));
    }

    /** Runs the asynchronous reset and idles the main looper until its callback has fired. */
    private static Exception resetAndWait(String email) throws Exception {
        // One-element arrays let the anonymous callback store results that this method reads after
        // waiting.
        final Exception[] outcome = new Exception[1];
        final boolean[] done = new boolean[1];
        KiiUser.resetPassword(new ResultCallback() {
            @Override
            public void onResetPasswordCompleted(int taskId, Exception exception) {
                outcome[0] = exception;
                done[0] = true;
            }
        }, email);
        // done starts false, which await treats as not ready. It polls until true, for up to 10 s.
        TestCloud.await(() -> done[0]);
        return outcome[0];
    }
}
