/*
 * Covers the rest of the SDK on a plain Application: file upload, publishing, ACL, trash and
 * delete; each user and file operation run asynchronously through TaskExecutor; group membership;
 * the analytics upload service with its batching and alarm; and the pay-SDK factory and response.
 * Async tests share calls: callbacks append {member, exception, result}, and helpers clear it,
 * queue a task, then poll with await(member). The static server supplies verification codes,
 * received events and its URL. Local files live in the application's files directory, where the
 * SDK also reads its config and events.
 */
package com.brivelor.cloud.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.analytics.EventUploadService;
import com.brivelor.cloud.analytics.engine.ConfigReader;
import com.brivelor.cloud.b.callback.ApiCallback;
import com.brivelor.cloud.b.callback.ProgressInfo;
import com.brivelor.cloud.b.callback.ResultCallback;
import com.brivelor.cloud.b.callback.StreamCallback;
import com.brivelor.cloud.b.httperror.ForbiddenException;
import com.brivelor.cloud.b.httperror.NotFoundException;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryResultPage;
import com.brivelor.cloud.task.CloudRequest;
import com.brivelor.cloud.task.RequestType;
import com.brivelor.cloud.task.TaskExecutor;
import com.brivelor.cloud.task.UserAction;
import com.brivelor.cloud.task.UserTask;
import com.brivelor.stub.CloudServer;
import com.soltetia.factory.WXAPIImpl;
import com.soltetia.factory.WXFactory;
import com.soltetia.response.PayResponse;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The SDK's file sync, async calls, groups and analytics upload, and the pay-SDK pieces. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkLibraryTest {
    /**
     * Static because the class-level setup assigns it. Tests read phone codes and received events
     * from it.
     */
    private static CloudServer server;
    /**
     * JUnit builds a new instance for every test, so context and calls start fresh each time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each callback call as {member, exception, result}. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestCloud.start();
    }

    @Before
    public void logOut() {
        KiiUser.logOut();
    }

    @Test
    public void fileSync() throws Exception {
        KiiUser owner = logInNewUser();
        // createFile takes an existing local file. uploadFile then replaces the body, and the
        // published URL serves the second file's text.
        KiiFile file = KiiApp.bucketRef("docs").createFile(localFile("a.txt", "first"));
        file.uploadFile(localFile("b.txt", "hello body"));
        file.setTitle("Report");
        file.setMimeType("text/x-report");
        file.setThumbnail(new byte[] {1, 2, 3});
        file.saveMetadata();
        file.saveRemote();
        assertEquals("hello body", read(file.getPublishedUrl()));
        // A public URL that expires one minute ahead serves the same body.
        assertEquals("hello body", read(file.getPublicUrl(System.currentTimeMillis() + 60000)));

        Uri uri = file.getUri();
        // logInNewUser makes the reader current, so the fetch below runs with no grant and is
        // refused.
        KiiUser reader = logInNewUser();
        try {
            KiiFile.fromUri(uri).fetchMetadata();
            fail();
        } catch (ForbiddenException expected) {
        }
        KiiUser.logIn(owner.getUserName(), "secret1");
        AclBatch acl = file.getAcl();
        // The grant names this one reader and is made under the owner's session.
        acl.addEntry(new AclEntry(reader, FileAction.READ_EXISTING_OBJECT, true));
        acl.execute();
        KiiUser.logIn(reader.getUserName(), "secret1");
        KiiFile copy = KiiFile.fromUri(uri);
        copy.fetchMetadata();
        assertEquals("text/x-report", copy.getMimeType());

        KiiUser.logIn(owner.getUserName(), "secret1");
        file.moveToTrash();
        assertTrue(file.isTrashed());
        file.restoreFromTrash();
        assertFalse(file.isTrashed());
        // The restored file still has its metadata on the server. After the delete, any new handle
        // gets NotFoundException.
        file.fetchMetadata();
        file.delete();
        try {
            KiiFile.fromUri(uri).fetchMetadata();
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void asyncCalls() throws Exception {
        Bucket bucket = KiiApp.bucket("async");
        // calls is still empty here. The query with no clauses must return the two objects just
        // saved, with onStart recorded too.
        bucket.newObject().save();
        bucket.newObject().save();
        bucket.executeAsync(new StreamCallback() {
            @Override public void onStart(int id) { add("onStart", null, null); }
            @Override public void onQueryCompleted(int id, QueryResultPage p, Exception e) { add("onQueryCompleted", e, p); }
        }, new CloudQuery());
        Object[] query = await("onQueryCompleted");
        assertNotNull(find("onStart"));
        assertNull(query[1]);
        assertEquals(2, ((QueryResultPage) query[2]).getResults().size());

        // International form with country CN. The local-phone login below passes the same number
        // and country.
        KiiUser built = KiiUser.builder().setUserName("async1").setPhone("+8613800138000").build();
        built.set("country", "CN");
        user(UserAction.REGISTER, built, "onRegisterCompleted", "secret1");
        user(UserAction.LOGIN_WITH_LOCALPHONE, null, "onLoginCompleted", "+8613800138000", "CN", "secret1");
        KiiUser me = (KiiUser) user(UserAction.LOGIN, null, "onLoginCompleted", "async1", "secret1");
        user(UserAction.LOGIN_WITH_TOKEN, null, "onLoginCompleted", me.getAccessToken());
        me.setString("firstName", "Bo");
        user(UserAction.UPDATE, me, "onUpdateCompleted");
        user(UserAction.REFRESH, me, "onRefreshCompleted");
        // The verification code is read from the server by user id.
        user(UserAction.VERIFY_PHONE, me, "onVerifyPhoneCompleted", server.phoneCode(me.getUserId()));
        // The password becomes secret2, and nothing afterwards logs in with a password.
        user(UserAction.CHANGE_PASSWORD, me, "onChangePasswordCompleted", "secret1", "secret2");
        user(UserAction.CHANGE_EMAIL, null, "onChangeEmailCompleted", "async1@example.com");
        // Order matters here. The reset uses the e-mail set just before, and the phone lookup
        // below uses the number CHANGE_PHONE sets. Each step asserts no error, so a failure stops
        // the chain where it happens.
        user(UserAction.RESET_PASSWORD, null, "onResetPasswordCompleted", "async1@example.com");
        user(UserAction.CHANGE_PHONE, null, "onChangePhoneCompleted", "+8613800138001");
        user(UserAction.REQUEST_RESEND_PHONE_VERIFICATION_CODE, null, "onResendPhoneVerificationCodeCompleted");
        user(UserAction.REQUEST_RESEND_EMAIL_VERIFICATION, null, "onResendEmailVerificationCompleted");
        // A new user belongs to no group.
        assertEquals(0, ((List<?>) user(UserAction.MEMBER_OF_GROUPS, me, "onMemberOfGroupsCompleted")).size());
        user(UserAction.FIND_BY_EMAIL, me, "onFindUserCompleted", "async1@example.com");
        user(UserAction.FIND_BY_PHONE, me, "onFindUserCompleted", "+8613800138001");
        // The lookup must return the firstName that UPDATE saved earlier.
        KiiUser found = (KiiUser) user(UserAction.FIND_BY_NAME, me, "onFindUserCompleted", "async1");
        assertEquals("Bo", found.getString("firstName"));

        KiiFile file = KiiApp.bucketRef("async").createFile(localFile("c.txt", "async body"));
        // Saving a file also reports at least one onProgress call.
        file(RequestType.SAVE, file, "onSaveCompleted");
        assertNotNull(find("onProgress"));
        file(RequestType.SAVE_METADATA, file, "onSaveCompleted");
        file(RequestType.REFRESH, file, "onRefreshCompleted");
        // PUBLISH with no arguments passes the URL as its result. With an expiry argument, the
        // timed variant is asked for.
        assertEquals("async body", read((String) file(RequestType.PUBLISH, file, "onPublishCompleted")[2]));
        file(RequestType.PUBLISH, file, "onPublishCompleted", System.currentTimeMillis() + 60000);
        file(RequestType.MOVE_TO_TRASH, file, "onMoveToTrashCompleted");
        assertTrue(file.isTrashed());
        file(RequestType.RESTORE_FROM_TRASH, file, "onRestoreFromTrashCompleted");
        file(RequestType.DELETE, file, "onDeleteCompleted");
        // A deleted file has no URI. The user is deleted last, after every call that needs it.
        assertNull(file.getUri());
        user(UserAction.DELETE, me, "onDeleteCompleted");
    }

    @Test
    public void groups() throws Exception {
        KiiUser member = TestCloud.newUser("secret1");
        logInNewUser();
        // Created by the user logInNewUser made current, with member as its only listed member.
        KiiGroup group = new KiiGroup("cleaners", Arrays.asList(member));
        group.save();
        KiiGroup.fromUri(Uri.parse("kiicloud://groups/" + group.getGroupId())).save();

        KiiUser.logIn(member.getUserName(), "secret1");
        List<KiiGroup> groups = KiiUser.getCurrent().memberOfGroups();
        assertEquals(1, groups.size());
        assertEquals(group.getGroupId(), groups.get(0).getGroupId());
    }

    @Test
    public void analyticsUpload() throws Exception {
        // The SDK reads its upload interval from this file in the files directory, and 600000 ms
        // comes back as a long.
        localFile("analytics_config.js", "{\"upload_interval\":600000}\n");
        assertEquals(600000L, ConfigReader.getUploadInterval(context));
        StringBuilder lines = new StringBuilder();
        // Sixty event lines, n from 0 to 59, with one JSON object per line.
        for (int i = 0; i < 60; i++) {
            lines.append("{\"type\":\"visit\",\"n\":").append(i).append("}\n");
        }
        localFile("event.txt", lines.toString());
        int before = server.events().size();

        upload(TestCloud.APP_KEY);
        // One run sends 50 events and leaves 60 − 50 = 10 lines. The second run sends those 10,
        // bringing the server to 60, and empties the file.
        assertEquals(before + 50, server.events().size());
        assertEquals(10, eventLines());
        // After a run, AlarmManager holds an alarm for a future time.
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs()
                > System.currentTimeMillis());
        JSONObject first = server.events().get(before);
        assertEquals(0, first.getInt("n"));
        // Events are sent in file order, and the server's copy gains an _uploadedAt stamp.
        assertTrue(first.getLong("_uploadedAt") > 0);
        upload(TestCloud.APP_KEY);
        assertEquals(before + 60, server.events().size());
        assertEquals(0, eventLines());
    }

    @Test
    public void paySdk() {
        // The factory returns a WXAPIImpl holding the given app id and check-signature flag.
        WXAPIImpl api = (WXAPIImpl) WXFactory.createWXAPI(context, "wx123", true);
        assertEquals("wx123", api.getAppId());
        assertTrue(api.isCheckSignature());

        Bundle bundle = new Bundle();
        // PayResponse fills errCode, prepayId, returnKey and extData from these bundle keys.
        bundle.putInt("_wxapi_baseresp_errcode", -2);
        bundle.putString("_wxapi_payresp_prepayid", "prepay1");
        bundle.putString("_wxapi_payresp_returnkey", "key1");
        bundle.putString("_wxapi_payresp_extdata", "ext1");
        PayResponse response = new PayResponse(bundle);
        assertEquals(-2, response.errCode);
        assertEquals("prepay1", response.prepayId);
        assertEquals("key1", response.returnKey);
        assertEquals("ext1", response.extData);
    }

    @Test
    public void errorPaths() throws Exception {
        logInNewUser();
        KiiBucket docs = KiiApp.bucketRef("docs");
        try {
            // A file that doesn't exist locally is rejected at once with IllegalArgumentException.
            docs.createFile(new File(context.getFilesDir(), "missing.txt"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The local file is deleted after the handle is made. The metadata saves, but no body
        // exists, so asking for a published URL gets NotFoundException.
        File local = localFile("gone.txt", "x");
        KiiFile noBody = docs.createFile(local);
        local.delete();
        noBody.saveMetadata();
        try {
            noBody.getPublishedUrl();
            fail();
        } catch (NotFoundException expected) {
        }

        KiiFile unsaved = docs.createFile(localFile("new.txt", "x"));
        assertNull(unsaved.getUri());
        try {
            // A never-saved file has no URI, and a public URL request throws
            // IllegalStateException. Through CloudRequest, the same exception reaches
            // onPublishCompleted instead of being thrown.
            unsaved.getPublicUrl(0);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Cleared by hand because this call bypasses the file helper, which normally clears it.
        calls.clear();
        TaskExecutor.getInstance().execute(new CloudRequest(RequestType.PUBLISH, unsaved, recorder()));
        assertTrue(await("onPublishCompleted")[1] instanceof IllegalStateException);

        localFile("event.txt", "{\"n\":1}\n{\"n\":2}\n");
        int before = server.events().size();
        // A wrong app key leaves both lines in the file for a later run, and the run with the
        // right key empties it.
        upload("wrong-key");
        assertEquals(2, eventLines());
        upload(TestCloud.APP_KEY);
        assertEquals(0, eventLines());
        assertEquals(before, server.events().size());
    }

    /**
     * Registers with secret1 and logs in, so the new user is current and can log in again by name
     * later.
     */
    private KiiUser logInNewUser() throws Exception {
        return KiiUser.logIn(TestCloud.newUser("secret1").getUserName(), "secret1");
    }

    private File localFile(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // Overwrites any earlier file of that name. The SDK reads its own event and config files
        // from this directory.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Counts the lines of event.txt; an emptied file gives 0.
     */
    private int eventLines() throws Exception {
        return Files.readAllLines(new File(context.getFilesDir(), "event.txt").toPath()).size();
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token. An empty body would make next()
            // throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Starts the upload service with the extras the SDK's alarm carries and waits until it stops itself. */
    private void upload(String appKey) throws Exception {
        Intent intent = new Intent(context, EventUploadService.class).putExtra("appId", TestCloud.APP_ID)
                .putExtra("appKey", appKey).putExtra("serverUrl", server.url());
        EventUploadService service = Robolectric.buildService(EventUploadService.class, intent).create().get();
        // create() delivers no start command, so onStartCommand is called directly.
        service.onStartCommand(intent, 0, 1);
        // Polls every 20 ms, up to 500 times (10 s), until the service stops itself. A timeout
        // just returns and leaves the following assertions to fail.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
    }

    /** Runs the action through UserTask; returns the result the expected member got, after checking it got no error. */
    private Object user(UserAction action, KiiUser user, String member, Object... args) throws Exception {
        // Without clearing, a member recorded by an earlier step would match at once.
        // onLoginCompleted, for example, ends three steps in a row.
        calls.clear();
        // Each override records under its own name, except onStart, which records as "start".
        TaskExecutor.getInstance().execute(new UserTask(action, user, new ResultCallback() {
            @Override public void onStart(int id) { add("start", null, null); }
            @Override public void onLoginCompleted(int id, KiiUser u, Exception e) { add("onLoginCompleted", e, u); }
            @Override public void onRegisterCompleted(int id, KiiUser u, Exception e) { add("onRegisterCompleted", e, u); }
            @Override public void onUpdateCompleted(int id, KiiUser u, Exception e) { add("onUpdateCompleted", e, u); }
            @Override public void onMemberOfGroupsCompleted(int id, KiiUser u, List<?> l, Exception e) { add("onMemberOfGroupsCompleted", e, l); }
            @Override public void onFindUserCompleted(int id, KiiUser u, KiiUser f, Exception e) { add("onFindUserCompleted", e, f); }
            @Override public void onResetPasswordCompleted(int id, Exception e) { add("onResetPasswordCompleted", e, null); }
            @Override public void onResendPhoneVerificationCodeCompleted(int id, Exception e) { add("onResendPhoneVerificationCodeCompleted", e, null); }
            @Override public void onChangePasswordCompleted(int id, Exception e) { add("onChangePasswordCompleted", e, null); }
            @Override public void onDeleteCompleted(int id, Exception e) { add("onDeleteCompleted", e, null); }
            @Override public void onRefreshCompleted(int id, Exception e) { add("onRefreshCompleted", e, null); }
            @Override public void onVerifyPhoneCompleted(int id, Exception e) { add("onVerifyPhoneCompleted", e, null); }
            @Override public void onChangePhoneCompleted(int id, Exception e) { add("onChangePhoneCompleted", e, null); }
            @Override public void onChangeEmailCompleted(int id, Exception e) { add("onChangeEmailCompleted", e, null); }
            @Override public void onResendEmailVerificationCompleted(int id, Exception e) { add("onResendEmailVerificationCompleted", e, null); }
        }, args));
        Object[] call = await(member);
        assertNotNull(find("start"));
        // The failure message names the action and the exception.
        assertNull(action + ": " + call[1], call[1]);
        return call[2];
    }

    /** Runs the file operation through CloudRequest; returns the call, after checking it got no error. */
    private Object[] file(RequestType type, KiiFile file, String member, Object... args) throws Exception {
        calls.clear();
        TaskExecutor.getInstance().execute(new CloudRequest(type, file, recorder(), args));
        Object[] call = await(member);
        assertNotNull(find("start"));
        assertNull(type + ": " + call[1], call[1]);
        return call;
    }

    /**
     * Used by file and errorPaths. onPublishCompleted records the URL as its result, while the
     * others record the file or nothing.
     */
    private ApiCallback recorder() {
        return new ApiCallback() {
            @Override public void onStart(int id) { add("start", null, null); }
            @Override public void onProgress(int id, ProgressInfo info) { add("onProgress", null, info); }
            @Override public void onSaveCompleted(int id, KiiFile f, Exception e) { add("onSaveCompleted", e, f); }
            @Override public void onDeleteCompleted(int id, Exception e) { add("onDeleteCompleted", e, null); }
            @Override public void onRefreshCompleted(int id, KiiFile f, Exception e) { add("onRefreshCompleted", e, f); }
            @Override public void onMoveToTrashCompleted(int id, KiiFile f, Exception e) { add("onMoveToTrashCompleted", e, f); }
            @Override public void onRestoreFromTrashCompleted(int id, KiiFile f, Exception e) { add("onRestoreFromTrashCompleted", e, f); }
            @Override public void onPublishCompleted(int id, String url, KiiFile f, Exception e) { add("onPublishCompleted", e, url); }
        };
    }

    private void add(String member, Exception e, Object result) {
        calls.add(new Object[] {member, e, result});
    }

    /** Runs the main looper until the callback member has been called (at most 10 s). */
    private Object[] await(String member) throws Exception {
        // find gives null until the member is recorded, and TestCloud.await treats null as not
        // ready.
        return TestCloud.await(() -> find(member));
    }

    /**
     * Returns the first matching entry in arrival order, or null when none matches.
     */
    private Object[] find(String member) {
        for (Object[] call : calls) {
            if (call[0].equals(member)) {
                return call;
            }
        }
        return null;
    }
}
