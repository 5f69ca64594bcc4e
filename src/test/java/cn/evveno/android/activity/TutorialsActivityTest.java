/*
 * Checks TutorialsActivity: a three-page image pager with indicator dots, a sign-in button that
 * leaves for LoginActivity, locale-dependent images, and a promo-code dialog. The code is looked
 * up in the app's promocode bucket and stored on the user whose token sits in the kiiUser
 * preferences. The pager is filled after setup returns, so every test starts through launch. Promo
 * outcomes are awaited as toasts.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import cn.evveno.android.R;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiApp;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;


import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TutorialsActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    /**
     * Gives the drawable resource id an ImageView was built from, so pages and dots can be
     * compared with R.drawable constants. The argument must be an ImageView.
     */
    static int imageOf(Object view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static TutorialsActivity launch() throws Exception {
        final TutorialsActivity activity = Robolectric.buildActivity(TutorialsActivity.class).setup().get();
        // The adapter is attached only after setup() returns; reading the pager earlier would find
        // none.
        await(() -> activity.viewPager.getAdapter() != null);
        return activity;
    }

    @Test
    public void showsThreePagesAndTheDotFollowsThePage() throws Exception {
        TutorialsActivity activity = launch();
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        assertEquals(R.drawable.screen0, imageOf(activity.pageViews.get(0)));
        assertEquals(R.drawable.screen2, imageOf(activity.pageViews.get(2)));
        assertEquals(R.drawable.dot_selected, imageOf(activity.dots.get(0)));

        // The dots are checked right after the page change, with no idling, so the indicator must
        // update during this call.
        activity.viewPager.setCurrentItem(2);
        assertEquals(R.drawable.dot_normal, imageOf(activity.dots.get(0)));
        assertEquals(R.drawable.dot_selected, imageOf(activity.dots.get(2)));

        activity.findViewById(R.id.btn_sign_in).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Leaving for sign-in also finishes the tutorial.
        assertTrue(activity.isFinishing());
    }

    /**
     * The zh qualifier selects Chinese resources, so the same pages resolve to the _zh drawables.
     */
    @Test
    @Config(qualifiers = "zh")
    public void showsChineseImagesInAChineseLocale() throws Exception {
        TutorialsActivity activity = launch();
        assertEquals(R.drawable.screen0_zh, imageOf(activity.pageViews.get(0)));
        assertEquals(R.drawable.screen1_zh, imageOf(activity.pageViews.get(1)));
    }

    /**
     * The dialog's own view is the EditText that takes the code. Idling after the positive click
     * lets the queued handler work run.
     */
    private static void submitPromo(TutorialsActivity activity, String code) {
        activity.findViewById(R.id.btn_promo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promoCodeIsCheckedAndKeptForTheSignedInUser() throws Exception {
        KiiObject promo = KiiApp.bucket("promocode").newObject();
        promo.setString("code", "SPRING5");
        promo.save();
        KiiUser user = TestCloud.newUser("secret1");
        // Only the token is left in the kiiUser preferences and the SDK session is closed, so the
        // activity has to find the user from that token.
        String token = KiiUser.logIn(user.getUserName(), "secret1").getAccessToken();
        KiiUser.logOut();
        RuntimeEnvironment.getApplication().getSharedPreferences("kiiUser", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();

        TutorialsActivity activity = launch();
        // The surrounding spaces are trimmed before lookup and storage, as the stored "SPRING5"
        // shows.
        submitPromo(activity, " SPRING5 ");
        await(() -> activity.getString(R.string.promo_added).equals(ShadowToast.getTextOfLatestToast()));
        // Reread from the server. The first promocode entry must hold the code and a use count of
        // 0.
        user.refresh();
        JSONObject entry = user.getJsonArray("promocode").getJSONObject(0);
        assertEquals("SPRING5", entry.getString("code"));
        assertEquals(0, entry.getInt("use"));
    }

    @Test
    public void promoCodeErrors() throws Exception {
        KiiObject promo = KiiApp.bucket("promocode").newObject();
        promo.setString("code", "SUMMER");
        promo.save();
        TutorialsActivity activity = launch();
        // An unknown code gives promo_invalid. A known code with no token saved in this test gives
        // promo_sign_in.
        submitPromo(activity, "NOSUCHCODE");
        await(() -> activity.getString(R.string.promo_invalid).equals(ShadowToast.getTextOfLatestToast()));
        submitPromo(activity, "SUMMER");
        await(() -> activity.getString(R.string.promo_sign_in).equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btn_promo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a network the dialog_notnetwork toast appears at once, so it is read without
        // waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        submitPromo(activity, "SPRING5");
        assertEquals(activity.getString(R.string.dialog_notnetwork), ShadowToast.getTextOfLatestToast());
    }
}
