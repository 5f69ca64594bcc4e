package com.brivelor.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.Site;
import com.brivelor.stub.CloudServer;

import java.util.concurrent.Callable;

/**
 * One stand-in cloud server per test sandbox (KiiApp keeps the first server URL it is given), with
 * the SDK initialized against it.
 */
public final class TestCloud {
    public static final String APP_ID = "YOUR_KII_APP_ID";
    public static final String APP_KEY = "YOUR_KII_APP_KEY";

    private static CloudServer server;
    private static int userCount;

    private TestCloud() {
    }

    public static synchronized CloudServer start() throws Exception {
        if (server == null) {
            server = new CloudServer(APP_ID, APP_KEY, 0);
            server.start();
            System.setProperty("brivelor.server.url", server.url());
            System.setProperty("evveno.push.url", server.url().replace("/api", "") + "/v3/push");
            System.setProperty("evveno.mail.url", server.url().replace("/api", "") + "/email");
            KiiApp.initialize(APP_ID, APP_KEY, Site.US);
        }
        return server;
    }

    /** Runs the main looper until the value is neither null nor false (at most 10 s) and gives it. */
    public static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Registers a user with a new name, e-mail {name}@example.com and the password; not logged in. */
    public static synchronized KiiUser newUser(String password) throws Exception {
        String name = "user" + (++userCount);
        KiiUser user = KiiUser.builder().setUserName(name).setEmail(name + "@example.com").build();
        user.setString("firstName", "Ann");
        user.register(password);
        return user;
    }
}
