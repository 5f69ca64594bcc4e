package com.brivelor.cloud;

import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiUser;
import com.brivelor.cloud.acl.Site;
import com.brivelor.stub.CloudServer;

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

    /** Registers a user with a new name, e-mail {name}@example.com and the password; not logged in. */
    public static synchronized KiiUser newUser(String password) throws Exception {
        String name = "user" + (++userCount);
        KiiUser user = KiiUser.builder().setUserName(name).setEmail(name + "@example.com").build();
        user.setString("firstName", "Ann");
        user.register(password);
        return user;
    }
}
