/*
 * Drives the booking screens under Robolectric against the test cloud server: the time estimate
 * and the quotation it opens, the address label picker with adding and deleting labels, editing a
 * saved address, and cancelling a request. Screens are chained by reading the intent the previous
 * screen started and building the next activity from it, so each step sees the extras a real
 * launch would carry. Prices reach the screens through the "Money" shared preferences, which the
 * tests write before opening a screen. The helpers are package-visible and are reused by other
 * test classes.
 */
package cn.evveno.android.activity;

import static com.brivelor.cloud.TestCloud.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.evveno.android.R;
import cn.evveno.android.dao.AddressDao;
import cn.evveno.android.dao.LabelDao;
import cn.evveno.android.model.Address;
import cn.evveno.android.model.RequestNotification;

import com.brivelor.cloud.TestCloud;
import com.brivelor.cloud.acl.KiiObject;
import com.brivelor.cloud.acl.KiiUser;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookingScreensTest {

    /**
     * Starts the cloud server once for the class, because the tests that sign in or save objects
     * need it running before any screen opens.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        TestCloud.start();
    }

    /**
     * setup takes the activity through create, start and resume, so its views are laid out and its
     * lifecycle work has run before the caller inspects it. The estimate test passes a null intent
     * for a screen that needs no extras.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen the given one started (for a result or not). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call for the
        // same launch finds nothing. The class check stops a test from quietly opening the wrong
        // screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dialog button's work is posted to the main looper, and idling it runs that work
        // before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setMoney(String key, String value) {
        // commit writes synchronously, so the value is in place before the next screen reads these
        // preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("Money", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    @Test
    public void estimateOpensQuotation() {
        // firstHour, afterHour and promotion are the prices the quotation's range is computed
        // from.
        setMoney("firstHour", "50");
        setMoney("afterHour", "30");
        setMoney("promotion", "0.8");
        TimeEsTimateActivity estimate = open(TimeEsTimateActivity.class, null);
        EditText minutes = (EditText) estimate.findViewById(R.id.et_estimate);
        // When the field is emptied and focus moves to another view, the screen shows "-" as its
        // placeholder.
        minutes.setText("");
        estimate.findViewById(R.id.btn_pick).requestFocus();
        assertEquals("-", minutes.getText().toString());

        estimate.findViewById(R.id.btn_pick).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(170);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        estimate.findViewById(R.id.btn_quotation).performClick();

        Intent intent = shadowOf(estimate).getNextStartedActivity();
        // The minutes travel as the double extra "content", so 170 arrives as 170.0. The default
        // of 0 would show if the extra were missing.
        assertEquals(170.0, intent.getDoubleExtra("content", 0), 0);
        QuotationActivity quotation = open(QuotationActivity.class, intent);
        // 170 minutes splits into 2 hours (120 minutes) and 50 minutes, and the quotation spells
        // out both parts.
        assertEquals("Estimated cleaning time: 2 hours 50 minutes",
                ((TextView) quotation.findViewById(R.id.txt_clean_time)).getText().toString());
        // 30 an hour for 170 min is 85, times 0.8 is 68: 68 - 15 to 68 + 15
        assertEquals("$53-83", ((TextView) quotation.findViewById(R.id.txt_money)).getText().toString());
    }

    @Test
    public void labelsPickAddAndDelete() {
        Address address = new Address();
        address.addressline1 = "1 Nanjing Road";
        address.city = "Shanghai";
        // With an empty label, the later checks see only the label that the picker returns.
        address.label = "";
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), UpdateAddressActivity.class);
        UpdateAddressActivity update = open(UpdateAddressActivity.class, edit.putExtra("Address", address));

        update.findViewById(R.id.txt_label).performClick();
        LabelListActivity labels = next(update, LabelListActivity.class);
        labels.findViewById(R.id.txt_work).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(labels).getResultCode());
        Intent picked = shadowOf(labels).getResultIntent();
        assertEquals("工作", picked.getStringExtra("label"));
        // Results are not passed between activities that were built separately, so the picked
        // intent is handed back to the address screen by hand, as onActivityResult would receive
        // it.
        shadowOf(update).receiveResult(labels.getIntent(), Activity.RESULT_OK, picked);
        assertEquals("工作", ((TextView) update.findViewById(R.id.txt_label)).getText().toString());

        // a new label through the popup
        update.findViewById(R.id.txt_label).performClick();
        labels = next(update, LabelListActivity.class);
        labels.findViewById(R.id.txt_add_label).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.et_name)).setText(" Gym ");
        popup.getContentView().findViewById(R.id.ok).performClick();
        assertEquals("Gym", shadowOf(labels).getResultIntent().getStringExtra("label"));
        // Adding a label returns it as the result and also closes the list.
        assertTrue(labels.isFinishing());

        // the stored label gets its own row, which picks it
        update.findViewById(R.id.txt_label).performClick();
        labels = next(update, LabelListActivity.class);
        LinearLayout rows = (LinearLayout) labels.findViewById(R.id.ll_add_label);
        // Only labels the user stored get rows here, so after one label is added the container has
        // exactly one child.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        assertEquals("Gym", shadowOf(labels).getResultIntent().getStringExtra("label"));

        // the edit menu deletes it, and the list no longer shows it when the user comes back
        update.findViewById(R.id.txt_label).performClick();
        // The controller is kept so the list can be paused while the delete screen is open and
        // resumed afterwards, which is the lifecycle a user going back would drive.
        ActivityController<LabelListActivity> back = Robolectric.buildActivity(LabelListActivity.class,
                shadowOf(update).getNextStartedActivity()).setup();
        shadowOf(back.get()).clickMenuItem(R.id.action_edit);
        DeleteLabelActivity delete = next(back.pause().get(), DeleteLabelActivity.class);
        LinearLayout list = (LinearLayout) delete.findViewById(R.id.ll_labels);
        // The delete screen lists three labels, and the stored one is the third. Removing its row
        // drops the count to two and also removes the label from LabelDao's storage.
        assertEquals(3, list.getChildCount());
        list.getChildAt(2).findViewById(R.id.btn_delete).performClick();
        assertEquals(2, list.getChildCount());
        assertFalse(LabelDao.getInstance().getLabels(delete).contains("Gym"));
        // Resuming makes the list read the labels again, so the custom row is gone without
        // rebuilding the screen.
        back.resume();
        assertEquals(0, ((LinearLayout) back.get().findViewById(R.id.ll_add_label)).getChildCount());
    }

    @Test
    public void savedAddressIsListedAndEdited() throws Exception {
        // Each test creates its own user on the server, so saved objects never collide with those
        // of other tests.
        KiiUser user = TestCloud.newUser("secret");
        KiiUser.logIn(user.getUserName(), "secret");
        KiiObject cloudAddress = KiiUser.getCurrent().bucket("Address").newObject();
        // addressId 7 matches the local Address id, which links the edited address to this cloud
        // object.
        cloudAddress.setInt("addressId", 7);
        cloudAddress.setString("addressline1", "1 Nanjing Road");
        cloudAddress.save();
        Address address = new Address();
        address.id = 7;
        address.addressline1 = "1 Nanjing Road";
        address.addressline2 = "Flat 2";
        address.city = "Shanghai";
        address.label = "家庭";
        AddressDao.getInstance().insert(RuntimeEnvironment.getApplication(), address);

        // Index 1 opens the Account page of the drawer, and that page is titled Profile.
        MainActivity main = open(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("index", 1));
        assertEquals("Profile", main.getActionBar().getTitle().toString());
        ListView list = (ListView) main.findViewById(R.id.lv_addresses);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1 Nanjing Road Flat 2, Shanghai", ((TextView) row.findViewById(R.id.txt_address)).getText().toString());
        row.findViewById(R.id.btn_edit).performClick();

        final UpdateAddressActivity update = next(main, UpdateAddressActivity.class);
        ((EditText) update.findViewById(R.id.et_address_line1)).setText("9 Huaihai Road");
        update.findViewById(R.id.txt_label).performClick();
        LabelListActivity labels = next(update, LabelListActivity.class);
        labels.findViewById(R.id.txt_work).performClick();
        shadowOf(update).receiveResult(labels.getIntent(), Activity.RESULT_OK, shadowOf(labels).getResultIntent());
        update.findViewById(R.id.btn_save).performClick();
        // Saving runs in the background, so the test waits for the screen to finish before it
        // reads the local and cloud copies.
        await(() -> update.isFinishing());

        Address saved = AddressDao.getInstance().getAddresses(update).get(0);
        assertEquals("9 Huaihai Road", saved.addressline1);
        assertEquals("工作", saved.label);
        // refresh pulls the server's copy, so these checks show the edit reached the cloud and not
        // only the local object.
        cloudAddress.refresh();
        assertEquals("9 Huaihai Road", cloudAddress.getString("addressline1"));
        assertEquals("工作", cloudAddress.getString("label"));
    }

    @Test
    public void cancelRequest() throws Exception {
        KiiUser user = TestCloud.newUser("secret");
        KiiUser.logIn(user.getUserName(), "secret");
        KiiObject request = KiiUser.getCurrent().bucket("Request").newObject();
        // Status 1 and an empty paymentId are the starting state that cancelling changes.
        request.setInt("status", 1);
        request.setString("paymentId", "");
        request.save();
        // The cancel fee is read from the Money preferences and appears in the confirmation
        // dialog.
        setMoney("cancelCharge", "20.00");
        RequestNotification notification = new RequestNotification();
        notification.requestUri = request.toUri().toString();
        RequestDetailActivity detail = open(RequestDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestDetailActivity.class)
                        .putExtra("notification", notification));

        // no network: only the toast
        ConnectivityManager connectivity = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the screen detects that it is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        detail.findViewById(R.id.btn_cancel_request).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(detail.getString(R.string.dialog_notnetwork), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        detail.findViewById(R.id.btn_cancel_request).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message carries the preference's fee with a dollar sign in front.
        assertTrue(((TextView) dialog.findViewById(R.id.txt_message)).getText().toString().contains("$20.00"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // After confirming, the latest dialog is the progress dialog, and it closes when the
        // cancellation save completes.
        final Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());

        request.refresh();
        // Cancelling sets status 8 and paymentId "cancelService", and then opens the fee payment
        // screen.
        assertEquals(8, request.getInt("status"));
        assertEquals("cancelService", request.getString("paymentId"));
        assertEquals(CancelPaymentActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
