/*
 * Robolectric tests for the truck service flow reached from MainActivity. They cover listing and
 * searching stores, service details and choosing services, filling and sending a booking paid by
 * KNET, and staying up when a screen is left or recreated while its request is pending. The
 * screens are driven through helpers brought in by the static import of QuickSplashTest. The
 * booking screen's view ids are handed to fill in the order kept in TR, whose first entry is also
 * the pay button clicked to send.
 */
package in.torrefen.gogarages;

import static in.torrefen.gogarages.QuickSplashTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.fragment.HomeFragment;
import in.torrefen.gogarages.ui.fragment.PaymentFragment;
import in.torrefen.gogarages.ui.truckService.MakeAnOrderDialogFragment;
import in.torrefen.gogarages.ui.truckService.TruckServiceStoreFragment;
import java.util.Map;
import org.junit.Test;

/** Truck service stores and booking. */
public class TruckServiceTest extends AppTest {
    /** Booking screen ids, in the order QuickSplashTest.fill takes them. */
    private static final int[] TR = {R.id.flTruckServicePayNow, R.id.etTruckServiceDate, R.id.acsTruckServiceTypeOfCars,
            R.id.flTruckServiceChangeLocation, R.id.etTruckServiceName, R.id.etTruckServicePhone,
            R.id.etTruckServiceEmail, R.id.etTruckServiceRemarks};

    @Test
    public void storesSearchServicesAndProceed() {
        MainActivity a = startApp();
        RecyclerView rv = openStores(a, R.id.rlTruckService, R.id.rvTruckService);
        // The list is compared as one joined string: both stores, in this order, each entry closed
        // by a separator.
        waitFor(() -> names(rv).equals("Gulf Truck Care Opened|Ahmadi Heavy Service Opened|"));
        EditText search = find(a, R.id.etHomeSearch);
        search.setText("ahmadi");
        // Fires the keyboard's search action on the field instead of tapping the search icon.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(rv).equals("Ahmadi Heavy Service Opened|"));
        View store = expand(rv);
        click(store.findViewById(R.id.btnProceed));
        // Proceeding with no service checked is refused with a toast.
        waitForToast("Please select a service");
        // The detail button of the first service opens a dialog showing its name, price and
        // description.
        click(QuickSplashTest.row(store.findViewById(R.id.rvList), 0).findViewById(R.id.btnDetail));
        View detail = dialog(a.getSupportFragmentManager(), "TruckStoreServiceDetailDialog");
        assertEquals("Towing|25KD|Tow up to 20 km.",
                QuickSplashTest.text(detail, R.id.tvName) + "|" + QuickSplashTest.text(detail, R.id.tvPrice) + "|" + QuickSplashTest.text(detail, R.id.tvDescription));
        // After proceeding with rows 0 and 1, the booking screen lists Towing and Brake Check in
        // that order and shows a single price of 33.0 KD.
        proceed(a, store, 0, 1);
        RecyclerView services = find(a, R.id.rvList);
        assertEquals("Towing|Brake Check|33.0 KD", QuickSplashTest.text(QuickSplashTest.row(services, 0), R.id.tvName) + "|"
                + QuickSplashTest.text(QuickSplashTest.row(services, 1), R.id.tvName) + "|" + QuickSplashTest.text(shown(a).requireView(), R.id.tvTruckServicePrice));
    }

    /** Checks in order, picked location, saved address; KNET unpaid fails, OK returns; the booking is in the history. */
    @Test
    public void bookingByKnetUnpaidFails() throws Exception {
        loginAs("1", "demo@example.com", "demo123");
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlTruckService, R.id.rvTruckService)), 0, 1);
        // The nanoTime suffix makes the address and the remarks unique, so the sid and the history
        // entry checked later belong to this test.
        String sid = addAddress(a, "Yard " + System.nanoTime());
        String remarks = "Truck " + System.nanoTime();
        String slot = fill(a, TR, remarks);
        click(a, TR[0]);
        waitFor(() -> shown(a) instanceof PaymentFragment);
        // The last truck record is joined in a fixed field order so that one assertion covers
        // user, slot, car type, location, store, services, amount, address id and payment method.
        Map<String, String> b = last("truck");
        assertEquals("1|" + slot + "|SUV|Block 4, Salmiya|Gulf Truck Care|Tyre Change, Oil Change|27.0|" + sid + "|knet",
                String.join("|", b.get("uid"), b.get("date"), b.get("ship_hour"), b.get("typeofcar"), b.get("yourlocation"),
                        b.get("garagaesto"), b.get("services"), b.get("amount"), b.get("sid"), b.get("payment_method")));
        // The order was never marked paid, so the payment result comes back as failed; OK on that
        // dialog returns to the store list.
        AlertDialog d = pay(a);
        assertEquals("Payment Failed!", QuickSplashTest.text(d.getWindow().getDecorView(), R.id.alertTitle));
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> shown(a) instanceof TruckServiceStoreFragment);
        // The booking is looked up in the truck history by its unique remarks.
        assertInHistory(a, R.id.llTruckBookingDetails, R.id.rvTruckBookingHistoryDetails, remarks);
    }

    /** The stores left by back before their load fails: no crash; loaded, searched and left: their request threads stop. */
    @Test
    public void storesLeftBeforeTheirLoadFailsStopTheirThreads() {
        MainActivity a = MainActivityTest.startSettled();
        // Offline, the stores request fails only after back has already left the screen, and the
        // home screen must still be shown.
        offline(() -> replyAfterLeaving("App_truck_Stores", () -> click(a, R.id.rlTruckService), () -> MainActivityTest.back(a)));
        assertTrue(shown(a) instanceof HomeFragment);
        // The dispatcher count taken here is the baseline: after loading, searching and leaving,
        // the count must come back down to it.
        long before = dispatchers();
        openStores(a, R.id.rlTruckService, R.id.rvTruckService);
        click(a, R.id.ivHomeSearch);
        MainActivityTest.back(a);
        waitFor(() -> dispatchers() <= before);
    }

    /**
     * Book a Service's dealer picker (this package's MakeAnOrderDialogFragment), recreated before
     * its list comes: no crash, and it has closed; the one picker left is the new one that the
     * restored screen opens for its still checked service.
     */
    @Test
    public void dealerPickerRecreatedBeforeItsListCloses() {
        MainActivity a = startApp();
        click(a.findViewById(R.id.rlBookAService));
        MainActivity again = MakeAnOrderTest.recreatedBeforeTheReply(a, "App_make_an_order_dealers", () -> click(a, R.id.cbBookServiceOne));
        // Exactly one dealer picker remains: the one the restored screen opened again, not the one
        // recreated before its list came.
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MakeAnOrderDialogFragment).count());
    }

    /** An error page in place of JSON for the booking: told as a failure. */
    @Test
    public void bookingAnsweredWithAPageIsToldAsAFailure() {
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlTruckService, R.id.rvTruckService)), 0);
        fill(a, TR, "page");
        // The booking reply is an error page instead of JSON, and the app must report it with its
        // failure toast.
        withReply("App_Truck_Service", ERROR_PAGE, () -> {
            click(a, TR[0]);
            waitForToast("Error while sending SMS, Please try later");
        });
    }

    /** The booking sent, then the activity recreated, as by a rotation, before its reply: no crash. */
    @Test
    public void bookingRecreatedBeforeItsReplyDoesNotCrash() {
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlTruckService, R.id.rvTruckService)), 0);
        fill(a, TR, "rotated " + System.nanoTime());
        // There is no assertion: the test passes as long as nothing throws when the reply arrives
        // after the recreation.
        MakeAnOrderTest.recreatedBeforeTheReply(a, "App_Truck_Service", () -> click(a, TR[0]));
    }
}
