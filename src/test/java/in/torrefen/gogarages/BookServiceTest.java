/*
 * Tests the Book a service form end to end against the Backend. The form is entered from Home,
 * from the More tab and from a store's details, with provider pickers, date and time dialogs and
 * the location picker's result. A booking is found in the backend's "service" rows by its message,
 * made unique with System.nanoTime so rows left by earlier tests never match. Other tests check
 * the order of the form's checks and a provider left unpicked. They also cover pickers closed or
 * recreated with the activity, and leaving before the booking's reply arrives.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.bookAService.BlankFragment;
import in.torrefen.gogarages.ui.fragment.HomeFragment;
import in.torrefen.gogarages.ui.localStores.StoreDetailsFragment;
import in.torrefen.gogarages.ui.locationpicker.LocationPickerActivity;
import java.util.Map;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BookServiceTest extends AppTest {

    /** Home tile, Truck Service provider, pickers and the picked location: the booking is stored. */
    @Test
    public void bookAServiceWithATruckProvider() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlBookAService));
        click(activity, R.id.cbBookServiceTwo);
        // Picking a truck provider fills the address line with that provider's address, checked
        // next.
        pickFirst(activity, "TruckServiceDialogFragment", R.id.rvTruckServiceDialog);
        assertEquals("Airport Rd, Farwaniya", text(activity, R.id.tvBookServiceAddress));
        click(activity, R.id.flBookServiceChangeLocation);
        // This takes the recorded launch, so a second call would not see it.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Delivers the picker's result as if the location picker had finished with an address.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(LocationPickerActivity.RESULT_ADDRESS, "Block 2, Salmiya"));
        assertEquals("Block 2, Salmiya", text(activity, R.id.etBookServiceLocation));
        // nanoTime makes the message unique, so stored() finds this booking and no other.
        String message = "truck " + System.nanoTime();
        fill(activity, message);
        waitForToast("Your booking request has been sent");
        Map<String, String> booking = stored(message);
        assertEquals("201", booking.get("shopid"));
        assertEquals("Gulf Truck Care", booking.get("storename"));
        assertEquals("Truck Service", booking.get("services"));
        assertEquals("Block 2, Salmiya", booking.get("yourlocation"));
        // The date picked as 2030, month 0 (January), day 15 is stored in this order: "15/01/30".
        assertEquals("15/01/30", booking.get("date"));
        // The message field is emptied after a successful booking.
        assertEquals("", text(activity, R.id.etBookServiceMessage));
    }

    /** A store's Book a service button: the store's card, id and name go with the booking. */
    @Test
    public void bookAtAStore() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlStores));
        RecyclerView stores = shown(activity).requireView().findViewById(R.id.rvStores);
        // At least two rows must exist so the second, the store checked below, can be clicked.
        waitFor(() -> stores.getChildCount() > 1);
        click(stores.getChildAt(1));
        // tvShopName is null until the details screen is shown, and the name appears only after
        // its reply.
        waitFor(() -> activity.findViewById(R.id.tvShopName) != null
                && "Blue Wave Car Wash".contentEquals(((TextView) activity.findViewById(R.id.tvShopName)).getText()));
        click(activity, R.id.cvBookAServiceButton);
        assertTrue(shown(activity) instanceof BlankFragment);
        assertEquals("Salem Al Mubarak St, Salmiya", text(activity, R.id.tvBookServiceAddress));
        type(activity, R.id.etBookServiceLocation, "Block 1, Salmiya");
        String message = "store " + System.nanoTime();
        fill(activity, message);
        waitForToast("Your booking request has been sent");
        Map<String, String> booking = stored(message);
        assertEquals("101", booking.get("shopid"));
        assertEquals("Blue Wave Car Wash", booking.get("storename"));
        // A booking made from a store is stored with this service.
        assertEquals("Make an Order", booking.get("services"));
    }

    /** From More: each check's message in order; the other two service choices open their pickers. */
    @Test
    public void bookAServiceChecks() {
        MainActivity activity = startApp();
        ((TabLayout) activity.findViewById(R.id.bottom_tab_layout)).getTabAt(4).select();
        click(activity, R.id.tvBookService);
        // With everything empty, the location check comes first.
        click(activity, R.id.flBookServiceSubmit);
        assertEquals("Location Required", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.etBookServiceLocation, "x");
        click(activity, R.id.flBookServiceSubmit);
        assertEquals("Service Required", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.cbBookServiceOne);
        pickFirst(activity, "MakeAnOrderDialogFragment", R.id.rvMakeAnOrderDialogDialog);
        assertEquals("Car Showroom St, Al Rai", text(activity, R.id.tvBookServiceAddress));
        click(activity, R.id.cbBookServiceThree);
        pickFirst(activity, "QuickSplashDialogFragment", R.id.rvQuickSplashDialog);
        assertEquals("Salem Al Mubarak St, Salmiya", text(activity, R.id.tvBookServiceAddress));
        int[] fields = {R.id.etBookServiceEmail, R.id.etBookServicePhone, R.id.etBookServiceDate,
                R.id.etBookServiceHour, R.id.etBookServiceMinute};
        String[] messages = {"Email Required", "Phone Required", "Date Required", "Hour Required",
                "Minute Required", "Message Required"};
        // Each pass submits, expects the next message, then fills that field: i=0 gives "Email
        // Required" and fills email, and so on. At i=5 "Message Required" is shown with no field
        // left to fill, which proves the order of the checks.
        for (int i = 0; i < messages.length; i++) {
            click(activity, R.id.flBookServiceSubmit);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            if (i < fields.length) type(activity, fields[i], "1");
        }
    }

    private static void pickFirst(MainActivity activity, String tag, int list) {
        // The tag names the dialog fragment; it must already be shown, or the lookup gives null.
        RecyclerView rv = activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(list);
        waitFor(() -> rv.getChildCount() > 0);
        // CardLayout is the part of the row that takes the click.
        click(rv.getChildAt(0).findViewById(R.id.CardLayout));
    }

    /** Date and time through their pickers, then email, phone and message, and submit. */
    private static void fill(MainActivity activity, String message) {
        // Clicking the date field opens a DatePickerDialog, the latest dialog shown.
        click(activity, R.id.etBookServiceDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so this is 15 January 2030.
        date.updateDate(2030, 0, 15);
        click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity, R.id.etBookServiceHour);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        click(time.getButton(DialogInterface.BUTTON_POSITIVE));
        // After picking 9:05 the hour field holds the hour with two leading spaces, exactly as
        // asserted.
        assertEquals("  9", text(activity, R.id.etBookServiceHour));
        type(activity, R.id.etBookServiceEmail, "ali@example.com");
        type(activity, R.id.etBookServicePhone, "55522222");
        type(activity, R.id.etBookServiceMessage, message);
        click(activity, R.id.flBookServiceSubmit);
    }

    private static Map<String, String> stored(String message) {
        // Waits until the backend has stored the booking; the reply and toast alone don't prove
        // that.
        waitFor(() -> backend.stored("service").stream().anyMatch(b -> message.equals(b.get("message"))));
        // Safe to call get() here, since the wait above ensured a match exists.
        return backend.stored("service").stream().filter(b -> message.equals(b.get("message"))).findFirst().get();
    }

    /** A service checked but its provider picker closed with none picked: the form asks for the service. */
    @Test
    public void bookAServiceWithNoProviderPickedAsksForTheService() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlBookAService));
        click(activity, R.id.cbBookServiceTwo);
        View picker = picker(activity, "TruckServiceDialogFragment");
        // The list is loaded before the close, so this checks picking nothing rather than closing
        // mid-load.
        waitFor(() -> ((RecyclerView) picker.findViewById(R.id.rvTruckServiceDialog)).getChildCount() > 0);
        click(picker.findViewById(R.id.special_deals_close));
        type(activity, R.id.etBookServiceLocation, "Block 2, Salmiya");
        fill(activity, "no provider");
        // The service box is checked but no provider was picked, so submit stops at the service
        // check.
        assertEquals("Service Required", ShadowToast.getTextOfLatestToast());
    }

    /** Closing each provider picker before its list comes back; a picker opened again still loads. */
    @Test
    public void closingTheProviderPickersBeforeTheirListsDoesNotCrash() {
        MainActivity activity = startApp();
        click(activity.findViewById(R.id.rlBookAService));
        // Each dealer request is held while its picker is closed, so the list's reply reaches a
        // closed picker.
        replyAfterLeaving("App_truck_service_dealers", () -> click(activity, R.id.cbBookServiceTwo),
                () -> click(picker(activity, "TruckServiceDialogFragment").findViewById(R.id.special_deals_close)));
        replyAfterLeaving("App_quick_splash_dealers", () -> click(activity, R.id.cbBookServiceThree),
                () -> click(picker(activity, "QuickSplashDialogFragment").findViewById(R.id.quick_splash_close)));
        // Opening the truck picker again must still load and pick normally.
        click(activity, R.id.cbBookServiceTwo);
        pickFirst(activity, "TruckServiceDialogFragment", R.id.rvTruckServiceDialog);
        assertEquals("Airport Rd, Farwaniya", text(activity, R.id.tvBookServiceAddress));
    }

    /** Leaving Book a service, then a store's booking, before the booking's reply comes back. */
    @Test
    public void leavingABookingBeforeItsReplyDoesNotCrash() {
        MainActivity activity = startApp();
        // The booking request is held until the form has been left with back.
        replyAfterLeaving("App_service_book", () -> {
            click(activity.findViewById(R.id.rlBookAService));
            click(activity, R.id.cbBookServiceTwo);
            pickFirst(activity, "TruckServiceDialogFragment", R.id.rvTruckServiceDialog);
            type(activity, R.id.etBookServiceLocation, "Block 2, Salmiya");
            fill(activity, "left " + System.nanoTime());
        }, () -> MainActivityTest.back(activity));
        // Back from the form opened from Home returns to Home.
        assertTrue(shown(activity) instanceof HomeFragment);
        replyAfterLeaving("App_service_book", () -> {
            click(activity.findViewById(R.id.rlStores));
            // The row is found by its text, whatever its position in the list.
            waitFor(() -> text(activity, "Blue Wave Car Wash") != null);
            click(row(text(activity, "Blue Wave Car Wash")));
            waitFor(() -> shown(activity) instanceof StoreDetailsFragment && text(activity, "Blue Wave Car Wash") != null);
            click(activity, R.id.cvBookAServiceButton);
            type(activity, R.id.etBookServiceLocation, "Block 1, Salmiya");
            fill(activity, "left " + System.nanoTime());
        }, () -> MainActivityTest.back(activity));
        // Back from a booking opened from a store returns to that store's details.
        assertTrue(shown(activity) instanceof StoreDetailsFragment);
    }

    /** A provider picker shown when the activity is recreated: the restored one, without its callback, closes. */
    @Test
    public void providerPickersRecreatedWithTheActivityDoNotCrash() {
        MainActivity activity = startApp();
        // The controller is read from the shadow's private field so the new instance can be
        // fetched after each recreate.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        click(activity.findViewById(R.id.rlBookAService));
        // Reassigned because recreate replaces the activity; the old instance must not be used
        // again.
        activity = pickAfterRecreate(activity, controller, R.id.cbBookServiceTwo, "TruckServiceDialogFragment", R.id.rvTruckServiceDialog);
        assertEquals("Airport Rd, Farwaniya", text(activity, R.id.tvBookServiceAddress));
        activity = pickAfterRecreate(activity, controller, R.id.cbBookServiceThree, "QuickSplashDialogFragment", R.id.rvQuickSplashDialog);
        assertEquals("Salem Al Mubarak St, Salmiya", text(activity, R.id.tvBookServiceAddress));
    }

    private static View picker(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /** Checks the service, recreates the activity, then picks the first provider in each picker it shows. */
    private static MainActivity pickAfterRecreate(MainActivity activity, ActivityController<?> controller,
            int service, String tag, int list) {
        click(activity, service);
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate and an idle, the controller holds the new activity.
        MainActivity recreated = (MainActivity) controller.get();
        // Only fragments still attached with this tag are picked from. A restored picker that
        // closed itself is not there, and then nothing is picked.
        for (Fragment f : recreated.getSupportFragmentManager().getFragments()) {
            if (!tag.equals(f.getTag())) continue;
            RecyclerView rv = f.requireView().findViewById(list);
            waitFor(() -> rv.getChildCount() > 0);
            click(rv.getChildAt(0).findViewById(R.id.CardLayout));
        }
        return recreated;
    }
}
