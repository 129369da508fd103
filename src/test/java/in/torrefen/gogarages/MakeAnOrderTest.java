/*
 * Exercises the Make an Order flow from its Home tile: the garage, company and place destinations,
 * the slot picker, the location picker's result, the form's checks in order, cash and KNET
 * payment, the order history, and replies that arrive after the screen was left or recreated. Each
 * order gets a remarks string made unique with System.nanoTime, and stored() finds that order
 * among backend.stored("make"), so orders from earlier tests cannot be mistaken for it. The
 * payment tests reuse QuickSplashTest.resultLink and text. recreatedBeforeTheReply builds on
 * replyAfterLeaving and returns the new activity instance.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.fragment.PaymentFragment;
import in.torrefen.gogarages.ui.locationpicker.LocationPickerActivity;
import in.torrefen.gogarages.ui.myaccount.MakeAnOrderHistoryDetailsFragment;
import java.util.Map;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MakeAnOrderTest extends AppTest {

    /** Home tile, to a garage, a slot, a picked location, cash: stored, told, and in the history. */
    @Test
    public void orderToAGarageIsStoredAndListedInHistory() {
        // Logging in before the start gives the order uid "1" and makes the account screen
        // reachable from the toolbar later on.
        loginAs("1", "demo@example.com", "demo123");
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        // The price label showing "10 KD" marks the screen as loaded before the form is touched.
        waitFor(() -> "10 KD".contentEquals(text(activity, R.id.tvMakeAnOrderPrice)));
        Spinner cars = shown(activity).requireView().findViewById(R.id.acsMakeAnOrderTypeOfCars);
        waitFor(() -> cars.getAdapter() != null);
        // Position 0 does not count as a choice: destinationsAndChecks shows that an untouched
        // spinner fails with "Choose a Car". Here position 1 is stored as "Sedan".
        cars.setSelection(1);
        // The garage destination opens MakeAnOrderDialogFragment. Picking its first card puts that
        // garage's address on the address label.
        click(activity, R.id.cbTwo);
        pickFirst(activity.getSupportFragmentManager().findFragmentByTag("MakeAnOrderDialogFragment"),
                R.id.rvMakeAnOrderDialogDialog);
        assertEquals("Block 10, Jabriya", text(activity, R.id.tvMakeAnOrderAddress));
        // Keeps the date field's text, which holds the date followed by the slot, to compare with
        // the stored date below.
        String date = pickSlot(activity);
        click(activity, R.id.btnChangeLocation);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Answers the picker with RESULT_OK and an address extra, as LocationPickerActivity would,
        // and the location field takes that address in place of the garage's.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(LocationPickerActivity.RESULT_ADDRESS, "Block 3, Salmiya"));
        assertEquals("Block 3, Salmiya", text(activity, R.id.etGetLocation));
        // Remarks made unique with nanoTime let stored() and the history check pick out this
        // order.
        String remarks = "garage " + System.nanoTime();
        fill(activity, remarks);
        click(activity, R.id.llPayByCash);
        click(activity, R.id.flPayNow);
        waitForToast("Your order has been placed");
        Map<String, String> order = stored(remarks);
        assertEquals("To a Garage", order.get("toplace"));
        assertEquals("Jabriya Garage", order.get("garagaesto"));
        assertEquals("1", order.get("uid"));
        assertEquals("Sedan", order.get("typeofcar"));
        // The field shows the date and then the slot, but only the date is stored, so the stored
        // value must be a prefix of what was shown.
        assertTrue(date.startsWith(order.get("date")));
        assertEquals("Cash on Delivery", order.get("payment_method"));
        // The stored location is the one picked in the location picker, not the garage's address.
        assertEquals("Block 3, Salmiya", order.get("yourlocation"));

        // While logged in, the toolbar icon opens the account screen, which leads on to this order
        // history.
        click(activity, R.id.ivLogin);
        click(activity.findViewById(R.id.llMakeAnOderDetails));
        RecyclerView history = shown(activity).requireView().findViewById(R.id.rvMakeAnOrderHistory);
        assertTrue(shown(activity) instanceof MakeAnOrderHistoryDetailsFragment);
        // The newest order comes first, so row 0 must carry this order's remarks once the list has
        // loaded.
        waitFor(() -> history.getChildCount() > 0
                && remarks.contentEquals(((TextView) history.getChildAt(0).findViewById(R.id.tvRemarks)).getText()));
    }

    /** The screen's own default destination and KNET: the order goes out and the payment page opens. */
    @Test
    public void knetOrderWithDefaultDestinationOpensPayment() {
        MainActivity activity = startApp();
        String remarks = "knet " + System.nanoTime();
        WebView web = knetOrder(activity, remarks);
        Map<String, String> order = stored(remarks);
        // The screen's default destination names no garage, so garagaesto is stored as an empty
        // string.
        assertEquals("", order.get("garagaesto"));
        assertEquals("knet", order.get("payment_method"));
        assertEquals("MakeAnOrder", ((PaymentFragment) shown(activity)).getType());
        // The payment page's address is built from the backend base, the stored order's id and
        // type make, so a wrong id would open another order's payment.
        assertEquals(backend.url() + "app/pay.php?order=" + order.get("id") + "&type=make",
                shadowOf(web).getLastLoadedUrl());
    }

    /** The payment's result can't be fetched: the payment page shows again, with a message. */
    @Test
    public void paymentResultThatFailsShowsThePageAgain() throws Exception {
        MainActivity activity = startApp();
        WebView web = knetOrder(activity, "fails " + System.nanoTime());
        String link = QuickSplashTest.resultLink(web);
        // The backend answers the next request with status 500, which here is the fetch of the
        // payment result.
        backend.failNext(500);
        // Returning true means the WebView client handles the result link itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        waitForToast("Please check your internet connection and try again.");
        // After the failed fetch the WebView stays visible, so the user can try the payment again.
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void paymentResultThatIsNotJsonShowsTheFailure() throws Exception {
        MainActivity activity = startApp();
        WebView web = knetOrder(activity, "html " + System.nanoTime());
        String link = QuickSplashTest.resultLink(web);
        // While the block runs, replies for result.php are replaced by ERROR_PAGE, so the result
        // is not JSON. The wait inside the block makes sure the dialog appears before the normal
        // replies return.
        withReply("result.php", ERROR_PAGE, () -> {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        });
        assertEquals("Payment Failed!", QuickSplashTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
    }

    @Test
    public void leavingPaymentBeforeItsResultDoesNotCrash() throws Exception {
        MainActivity activity = startApp();
        WebView web = knetOrder(activity, "leaves " + System.nanoTime());
        String link = QuickSplashTest.resultLink(web);
        // Pressing back while the result reply is still held back must not crash when that reply
        // arrives.
        replyAfterLeaving("result.php", () -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link),
                () -> MainActivityTest.back(activity));
    }

    /** From Home, the screen's own default destination and KNET; returns the payment page's WebView. */
    private static WebView knetOrder(MainActivity activity, String remarks) {
        // Starts from Home each time, so the caller must have Home showing.
        click(activity.findViewById(R.id.rlMakeAnOrder));
        fillOrder(activity, remarks);
        click(activity, R.id.flPayNow);
        // With KNET chosen, submitting opens PaymentFragment instead of placing the order at once.
        waitFor(() -> shown(activity) instanceof PaymentFragment);
        return shown(activity).requireView().findViewById(R.id.webView);
    }

    /** To a company fills the dealer card, to a place hides it; then each check's message in form order. */
    @Test
    public void destinationsAndChecks() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        // The company destination opens the same picker dialog as the garage one, and the first
        // company's address fills the label.
        click(activity, R.id.cbOne);
        pickFirst(activity.getSupportFragmentManager().findFragmentByTag("MakeAnOrderDialogFragment"),
                R.id.rvMakeAnOrderDialogDialog);
        assertEquals("Fahad Al Salem St, Kuwait City", text(activity, R.id.tvMakeAnOrderAddress));
        View card = shown(activity).requireView().findViewById(R.id.llMakeAnOrderDealer);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Switching to a place hides the dealer card that the company choice had shown.
        click(activity, R.id.cbThree);
        assertEquals(View.GONE, card.getVisibility());

        // The two arrays run in parallel. Each tap on submit must show messages[i], and only then
        // is fields[i] filled, so that the next tap shows the next check. For example, the first
        // tap gives "Date Required", then the date field gets "x" and the car check comes next.
        // The order must match the screen's own check order.
        int[] fields = {R.id.etMakeAnOrderDate, R.id.acsMakeAnOrderTypeOfCars, R.id.etGetLocation,
                R.id.etMakeAnOrderName, R.id.etMakeAnOrderPhone, R.id.etMakeAnOrderEmail, R.id.etMakeAnOrderRemarks};
        String[] messages = {"Date Required", "Choose a Car", "Location Required", "Name Required",
                "Phone Required", "Email Required", "Remarks Required"};
        Spinner cars = shown(activity).requireView().findViewById(R.id.acsMakeAnOrderTypeOfCars);
        waitFor(() -> cars.getAdapter() != null);
        for (int i = 0; i < fields.length; i++) {
            click(activity, R.id.flPayNow);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            if (fields[i] == R.id.acsMakeAnOrderTypeOfCars) cars.setSelection(1);
            else type(activity, fields[i], "x");
        }
        // Every field is now filled and only the unticked terms box is left, so its message must
        // match the screen's text exactly.
        click(activity, R.id.flPayNow);
        assertEquals("Terms & Conditions Required", ShadowToast.getTextOfLatestToast());
    }

    /** The company picker's list comes back after a rotation: no crash, and the recreated picker has closed. */
    @Test
    public void companyPickerRecreatedBeforeItsListCloses() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        // The company list is requested, and the activity is recreated before its reply arrives.
        MainActivity again = recreatedBeforeTheReply(activity, "App_make_order_companies", () -> click(activity, R.id.cbOne));
        // The recreated activity must not bring back a company picker waiting on a list that will
        // never come.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("MakeAnOrderDialogFragment"));
    }

    /** The address dialog closed before its save is answered: no crash. */
    @Test
    public void addressDialogClosedBeforeItsSaveIsAnswered() {
        loginAs("1", "demo@example.com", "demo123");
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        View form = newAddress(activity);
        // The save is sent, then the dialog is closed with its close icon before the reply is
        // released. The reply that arrives late must not crash the app.
        replyAfterLeaving("App_save_address", () -> click(form.findViewById(R.id.flSave)),
                () -> click(form.findViewById(R.id.ivClose)));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SaveAddressDialog"));
    }

    /** An error page in place of JSON, for the address save and then the order: each is told as failed. */
    @Test
    public void pageInPlaceOfJsonIsToldAsAFailure() {
        loginAs("1", "demo@example.com", "demo123");
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        View form = newAddress(activity);
        // ERROR_PAGE replaces the save reply, and a non-JSON body must still end in the failure
        // toast rather than a crash.
        withReply("App_save_address", ERROR_PAGE, () -> {
            click(form.findViewById(R.id.flSave));
            waitForToast("Error while sending SMS, Please try later");
        });
        click(form.findViewById(R.id.ivClose));
        // The next check expects the same toast text, so the old toast is cleared to keep it from
        // satisfying that wait.
        ShadowToast.reset();
        fillOrder(activity, "page");
        withReply("App_make_Order", ERROR_PAGE, () -> {
            click(activity, R.id.flPayNow);
            waitForToast("Error while sending SMS, Please try later");
        });
    }

    /** The order sent, then the activity recreated, as by a rotation, before its reply: no crash. */
    @Test
    public void orderRecreatedBeforeItsReplyDoesNotCrash() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        fillOrder(activity, "rotated " + System.nanoTime());
        // Submitting sends App_make_Order, and the activity is recreated before the reply is
        // released.
        recreatedBeforeTheReply(activity, "App_make_Order", () -> click(activity, R.id.flPayNow));
    }

    /** Make an order, with its saved addresses and its slot picker, loaded and left: none of their request threads runs on. */
    @Test
    public void leftMakeAnOrderLeavesNoRequestThreads() {
        // Settling Home first means the baseline is taken with no Home reply still pending.
        MainActivity activity = MainActivityTest.startSettled();
        long before = dispatchers();
        click(activity.findViewById(R.id.rlMakeAnOrder));
        Spinner cars = shown(activity).requireView().findViewById(R.id.acsMakeAnOrderTypeOfCars);
        // Waiting for both the car list and the price makes sure the screen's requests have all
        // been answered before the slot dialog adds its own.
        waitFor(() -> cars.getAdapter() != null && "10 KD".contentEquals(text(activity, R.id.tvMakeAnOrderPrice)));
        pickSlot(activity);
        // Leaving the screen must end the threads of the screen, its saved addresses and its slot
        // picker, bringing the count back to the baseline.
        MainActivityTest.back(activity);
        waitFor(() -> dispatchers() <= before);
    }

    /**
     * Runs send, whose request goes to a path holding the part, and recreates the activity, as a
     * rotation does, before the reply comes back. Returns the new activity.
     */
    static MainActivity recreatedBeforeTheReply(MainActivity activity, String path, Runnable send) {
        // Holds the controller before recreating, because only controller.get() reaches the
        // replacement activity afterwards.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        replyAfterLeaving(path, send, () -> {
            // recreate only posts work to the main looper, and idling the looper completes the new
            // instance before the reply is released.
            activity.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        });
        MainActivity again = (MainActivity) controller.get();
        // The caller gets the new instance, and stale references to the old activity must no
        // longer be used.
        assertTrue(again != activity);
        return again;
    }

    /** Opens the new address dialog and fills a house address; returns the dialog's view. */
    private static View newAddress(MainActivity activity) {
        click(activity, R.id.btnAddNewAddress);
        // SaveAddressDialog is looked up in the activity's fragment manager, and the cast assumes
        // it is a DialogFragment.
        View form = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SaveAddressDialog")).requireView();
        int[] fields = {R.id.etName, R.id.etArea, R.id.etBlock, R.id.etStreet, R.id.etHouseNumber};
        // Every house address field gets a value, so the save passes the dialog's checks and
        // actually reaches the backend.
        for (int field : fields) ((TextView) form.findViewById(field)).setText("7");
        return form;
    }

    /** Waits for the dealer picker's cards and taps the first. */
    private static void pickFirst(androidx.fragment.app.Fragment dialog, int list) {
        RecyclerView rv = dialog.requireView().findViewById(list);
        // The dealer cards arrive from the backend, so the first card is only tapped once the list
        // has a row.
        waitFor(() -> rv.getChildCount() > 0);
        click(rv.getChildAt(0).findViewById(R.id.CardLayout));
    }

    /** Opens the date field's slot dialog and taps the first slot; returns the date and slot shown. */
    private static String pickSlot(MainActivity activity) {
        click(activity, R.id.etMakeAnOrderDate);
        // The slot dialog belongs to the shown fragment's child fragment manager, not to the
        // activity's, so it is looked up there.
        DialogFragment dialog = (DialogFragment) shown(activity).getChildFragmentManager()
                .findFragmentByTag("ScheduleTimingsDialog");
        RecyclerView rv = dialog.requireView().findViewById(R.id.rvList);
        waitFor(() -> rv.getChildCount() > 0);
        // flSlots holds one view per slot, and its first child is the first slot offered for that
        // day.
        click(((ViewGroup) rv.getChildAt(0).findViewById(R.id.flSlots)).getChildAt(0));
        return text(activity, R.id.etMakeAnOrderDate).toString();
    }

    /** Fills the order with the screen's own default destination, ready to send. */
    private static void fillOrder(MainActivity activity, String remarks) {
        // Reads the spinner from the shown fragment, so the order screen must already be the shown
        // fragment.
        Spinner cars = shown(activity).requireView().findViewById(R.id.acsMakeAnOrderTypeOfCars);
        waitFor(() -> cars.getAdapter() != null);
        cars.setSelection(1);
        pickSlot(activity);
        // Types the location straight into the field instead of going through
        // LocationPickerActivity.
        type(activity, R.id.etGetLocation, "Block 5, Hawalli");
        fill(activity, remarks);
    }

    private static void fill(MainActivity activity, String remarks) {
        type(activity, R.id.etMakeAnOrderName, "Sara");
        type(activity, R.id.etMakeAnOrderPhone, "55511111");
        type(activity, R.id.etMakeAnOrderEmail, "sara@example.com");
        type(activity, R.id.etMakeAnOrderRemarks, remarks);
        // Ticking the terms box is the last step, so after fill the form passes every check.
        click(activity, R.id.terms_conditions);
    }

    private static Map<String, String> stored(String remarks) {
        // Waits until an order with these remarks is stored, then searches again to return it.
        // Because of the wait, the get() that follows cannot fail for lack of a match.
        waitFor(() -> backend.stored("make").stream().anyMatch(o -> remarks.equals(o.get("remarks"))));
        return backend.stored("make").stream().filter(o -> remarks.equals(o.get("remarks"))).findFirst().get();
    }
}
