/*
 * Exercises the SDK's object layer alone on a plain Application. It covers create, read through a
 * URI, update and delete; query clauses and ordering; geo-distance search; and per-object ACL
 * grants. Each test starts logged out. Objects go into app buckets, except in the ACL case, which
 * writes to a user's own bucket.
 */
package com.brivelor.cloud.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.b.http.KiiHttpClient;
import com.brivelor.cloud.b.httperror.ForbiddenException;
import com.brivelor.cloud.b.httperror.NotFoundException;
import com.brivelor.cloud.b.operation.OperationException;
import com.brivelor.cloud.b.query.CloudQuery;
import com.brivelor.cloud.b.query.QueryClause;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK on its own: a plain Application, not the app's. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KiiObjectTest {
    /**
     * Latitude 31.2 and longitude 121.4, in the order getLatitude and getLongitude read them back.
     */
    private static final KiiValue CENTER = new KiiValue(31.2, 121.4);
    /** Metres per degree of latitude on a sphere of radius 6371 km. */
    private static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    @Before
    public void logOut() {
        KiiUser.logOut();
    }

    @Test
    public void createSaveRefreshDelete() throws Exception {
        KiiObject object = KiiApp.bucket("notes").newObject();
        object.setString("text", "hello");
        object.save();
        Uri uri = object.toUri();
        assertNotNull(uri);

        // A separate handle built from the URI. refresh pulls the stored fields, so the assertion
        // proves the save reached the server.
        KiiObject copy = KiiObject.fromUri(uri);
        copy.refresh();
        assertEquals("hello", copy.getString("text"));

        object.setString("text", "bye");
        object.save();
        copy.refresh();
        assertEquals("bye", copy.getString("text"));

        // Once one handle deletes the object, a new handle for the same URI must get
        // NotFoundException on refresh.
        copy.delete();
        try {
            KiiObject.fromUri(uri).refresh();
            fail();
        } catch (NotFoundException expected) {
        }
        // The server's APP_NOT_FOUND is an operation error code.
        try {
            // Calls the raw HTTP client with an app path that does not exist, which tests the
            // error mapping without any object.
            KiiHttpClient.execute(new HttpGet(KiiApp.getServerUrl() + "/apps/other"));
            fail();
        } catch (OperationException expected) {
        }
    }

    @Test
    public void queryWithEqualsNotEqualsAndAnd() throws Exception {
        Bucket bucket = KiiApp.bucket("jobs");
        job(bucket, "a", "Shanghai", "cleaning", 0);
        job(bucket, "b", "Shanghai", "laundry", 0);
        job(bucket, "c", "Beijing", "cleaning", 0);
        job(bucket, "d", "Shanghai", "cleaning", 1);
        job(bucket, "e", "Shanghai", "cooking", 0);

        // Of the five jobs, b fails the service clause, c fails the city and d fails the status.
        // That leaves a and e, in ascending name order.
        CloudQuery query = new CloudQuery(QueryClause.and(QueryClause.equals("city", "Shanghai"),
                QueryClause.notEquals("service", "laundry"), QueryClause.equals("status", 0)));
        query.orderByAscending("name");
        assertEquals("[a, e]", names(bucket.query(query).getResults()).toString());
    }

    @Test
    public void geoDistanceQuerySortedByDistanceWithLimit() throws Exception {
        Bucket bucket = KiiApp.bucket("profile");
        place(bucket, "far", 0.03);
        place(bucket, "near", 0.005);
        place(bucket, "outside", 0.1);
        place(bucket, "middle", 0.01);

        // The radius is 5000 m. The computed distance comes back under _calculated with the given
        // name, which is also the sort key.
        CloudQuery query = new CloudQuery(QueryClause.geoDistance("location", CENTER, 5000, "distance"));
        query.orderByAscending("_calculated.distance");
        // At about 111195 m per degree, near is about 556 m away, middle 1112 m, far 3336 m and
        // outside 11119 m. Outside fails the radius and the limit of 2 cuts far.
        query.setLimit(2);
        List<KiiObject> results = bucket.query(query).getResults();

        assertEquals("[near, middle]", names(results).toString());
        // 0.01 degrees times METRES_PER_DEGREE is about 1111.95 m, matched within 1 cm.
        assertEquals(0.01 * METRES_PER_DEGREE,
                results.get(1).getJsonObject("_calculated").getDouble("distance"), 0.01);
        assertEquals(CENTER.getLatitude() + 0.01, results.get(1).get("location").getLatitude(), 1e-9);
    }

    @Test
    public void aclGrantLetsOtherUsersRead() throws Exception {
        KiiUser owner = TestCloud.newUser("secret1");
        KiiUser other = TestCloud.newUser("secret1");
        KiiUser.logIn(owner.getUserName(), "secret1");
        KiiObject request = KiiUser.getCurrent().bucket("Request").newObject();
        request.setString("address", "1 Main St");
        request.save();

        // The other user cannot read an object in the owner's bucket before any grant and gets
        // ForbiddenException.
        KiiUser.logIn(other.getUserName(), "secret1");
        try {
            KiiObject.fromUri(request.toUri()).refresh();
            fail();
        } catch (ForbiddenException expected) {
        }

        // The ACL change is made while the owner is the current user again.
        KiiUser.logIn(owner.getUserName(), "secret1");
        AclBatch acl = request.builder();
        // AnyAuthenticatedUser opens reading to every logged-in user, not only the other one.
        acl.addEntry(new AclEntry(AnyAuthenticatedUser.getInstance(),
                ObjectAction.READ_EXISTING_OBJECT, true));
        acl.execute();

        KiiUser.logIn(other.getUserName(), "secret1");
        KiiObject seen = KiiObject.fromUri(request.toUri());
        seen.refresh();
        assertEquals("1 Main St", seen.getString("address"));
    }

    private static void job(Bucket bucket, String name, String city, String service, int status)
            throws Exception {
        KiiObject job = bucket.newObject();
        job.setString("name", name);
        job.setString("city", city);
        job.setString("service", service);
        job.setInt("status", status);
        job.save();
    }

    /** A profile the given number of degrees of latitude north of CENTER. */
    private static void place(Bucket bucket, String name, double degreesNorth) throws Exception {
        KiiObject profile = bucket.newObject();
        profile.setString("name", name);
        profile.put("location", new KiiValue(CENTER.getLatitude() + degreesNorth,
                CENTER.getLongitude()));
        profile.save();
    }

    /**
     * Each element must be a KiiObject. Query order is kept.
     */
    private static List<String> names(List<?> objects) {
        List<String> names = new ArrayList<String>();
        for (Object o : objects) {
            names.add(((KiiObject) o).getString("name"));
        }
        return names;
    }
}
