/*
 * Drives the Quick Splash flow: the store list and its search, expanding a store and ticking
 * services, the booking form's checks in order, adding and editing saved addresses, a login
 * detour, cash and KNET payment, and replies that arrive after the screen was left or that are
 * replaced by an error page. The static helpers are shared with other test classes and find views
 * through the shown fragment, so each must run while the screen it needs is showing. fill reads
 * the booking ids by position in the QS array: submit, date, car, change location, then name,
 * phone, email and remarks.
 */
package in.torrefen.gogarages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.flexbox.FlexboxLayout;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.auth.LoginFragment;
import in.torrefen.gogarages.ui.fragment.PaymentFragment;
import in.torrefen.gogarages.ui.locationpicker.LocationPickerActivity;
import in.torrefen.gogarages.ui.quickSplash.QuickSplashFragment;
import in.torrefen.gogarages.ui.quickSplash.QuickSplashStoreFragment;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Quick splash stores, booking with slots, saved addresses, location and KNET payment. */
public class QuickSplashTest extends AppTest {
    /** Booking screen ids: submit, date, car type, change location, name, phone, email, remarks, cash. */
    private static final int[] QS = {R.id.flQuickSplashPayNow, R.id.etQuickSplashDate, R.id.acsQucikSplashTypeOfCar,
            R.id.flQuickSplashChangeLocation, R.id.etQuickSplashName, R.id.etQuickSplashPhone,
            R.id.etQuickSplashEmail, R.id.etQuickSplashRemarks, R.id.llPayByCashs};

    @Test
    public void storesSearchShowsNewResults() {
        MainActivity a = startApp();
        RecyclerView rv = openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash);
        // names gives one "name status|" entry per store row, so this checks both the stores,
        // their order and their opened or closed labels.
        waitFor(() -> names(rv).equals("Blue Wave Car Wash Opened|Desert Shine Wash Closed|"));
        EditText search = find(a, R.id.etHomeSearch);
        search.setText("desert");
        // The search is submitted through the keyboard's search action here, and through the
        // search icon further down, so both ways are covered.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(rv).equals("Desert Shine Wash Closed|"));
        search.setText("blue");
        click(a, R.id.ivHomeSearch);
        waitFor(() -> names(rv).equals("Blue Wave Car Wash Opened|"));
    }

    @Test
    public void storeServicesDetailAndProceed() {
        MainActivity a = startApp();
        View store = expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash));
        click(store.findViewById(R.id.btnProceed));
        // Proceeding with no service ticked is refused with a toast.
        waitForToast("Please select a service");
        // Service 2's detail button opens QuickSplashDetailDialog at the activity level.
        click(row(store.findViewById(R.id.rvList), 2).findViewById(R.id.btnDetail));
        View detail = dialog(a.getSupportFragmentManager(), "QuickSplashDetailDialog");
        assertEquals("Full Wash (Sedan)|5.5KD|Outside wash and inside vacuum.",
                text(detail, R.id.tvName) + "|" + text(detail, R.id.tvPrice) + "|" + text(detail, R.id.tvDescription));
        // Ticks services 0 and 2 before moving on to the booking screen.
        proceed(a, store, 0, 2);
        View v = shown(a).requireView();
        RecyclerView services = v.findViewById(R.id.rvList);
        // The booking screen lists the two ticked services and their total: 3 plus 5.5 gives 8.5
        // KD.
        assertEquals("22210101|Salem Al Mubarak St, Salmiya|Exterior Wash (Sedan) 3KD|Full Wash (Sedan) 5.5KD|8.5 KD",
                text(v, R.id.tvStorePhone) + "|" + text(v, R.id.tvStoreLocation) + "|"
                        + text(row(services, 0), R.id.tvName) + " " + text(row(services, 0), R.id.tvPrice) + "|"
                        + text(row(services, 1), R.id.tvName) + " " + text(row(services, 1), R.id.tvPrice) + "|"
                        + text(v, R.id.tvQuickSplashPrice));
    }

    /** Checks in order, a picked location, a saved address; cash books at once and shows in the history. */
    @Test
    public void bookingByCashAppearsInHistory() {
        loginAs("1", "demo@example.com", "demo123");
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash)), 0, 2);
        // The saved address is added and selected before the form is filled, and its sid must come
        // back in the stored booking.
        String sid = addAddress(a, "Home " + System.nanoTime());
        String remarks = "Wash " + System.nanoTime();
        String slot = fill(a, QS, remarks);
        click(a, QS[8]);
        click(a, QS[0]);
        waitForToast("Your order has been placed");
        waitFor(() -> shown(a) instanceof QuickSplashStoreFragment);
        Map<String, String> b = last("quick");
        // fill returns "date|time", so slot fills both the date and ship_hour places in the joined
        // string. SUV comes from spinner position 2, and the amount 8.5 is 3 plus 5.5.
        assertEquals("1|" + slot + "|SUV|Block 4, Salmiya|Blue Wave Car Wash|Exterior Wash (Sedan), Full Wash (Sedan)|8.5|"
                        + sid + "|Cash on Delivery|Destination to Location",
                String.join("|", b.get("uid"), b.get("date"), b.get("ship_hour"), b.get("typeofcar"), b.get("yourlocation"),
                        b.get("garagaesto"), b.get("services"), b.get("amount"), b.get("sid"), b.get("payment_method"),
                        b.get("toplace")));
        assertInHistory(a, R.id.llQuickSplashDetails, R.id.rvQuickSplashHistoryDetails, remarks);
    }

    /** Editing a saved address: Building needs its number and floor; the list shows the update. */
    @Test
    public void savedAddressEdit() {
        loginAs("1", "demo@example.com", "demo123");
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash)), 0);
        String name = "Office " + System.nanoTime();
        String sid = addAddress(a, name + " old");
        // The new address's edit button opens the same SaveAddressDialog, already filled with the
        // saved values.
        click(addressRow(a, name + " old").findViewById(R.id.btnEdit));
        View d = dialog(a.getSupportFragmentManager(), "SaveAddressDialog");
        assertEquals(name + " old", text(d, R.id.etName));
        // Switching to Building adds two required fields, the building number and the floor, which
        // the next two saves check in that order.
        click(d.findViewById(R.id.rbBuilding));
        ((TextView) d.findViewById(R.id.etName)).setText(name);
        save(d, "Building Number is required", R.id.etBuildingNumber, "9");
        save(d, "Floor Number is required", R.id.etFloorNumber, "3");
        click(d.findViewById(R.id.flSave));
        waitForToast("Address updated");
        // The list shows area, block, street, building number and floor, separated by commas.
        assertEquals("Salmiya, 4, 12, 9, 3", text(addressRow(a, name), R.id.tvAddress));
        // The edited record keeps the sid it had when created, so the edit updated the address
        // instead of adding another.
        assertEquals(sid, backend.stored("address").stream().filter(x -> name.equals(x.get("name")))
                .filter(x -> "Building".equals(x.get("house_building"))).findFirst().get().get("sid"));
    }

    /** Logged out, "add new address" leads to login and back to the booking. */
    @Test
    public void addAddressLoggedOutLogsInAndBack() {
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash)), 1);
        // Logged out, the add address button opens LoginFragment instead of the dialog.
        click(a, R.id.btnAddNewAddress);
        waitFor(() -> shown(a) instanceof LoginFragment);
        type(a, R.id.loginEmail, "demo@example.com");
        type(a, R.id.loginPassword, "demo123");
        click(a, R.id.flButtonLogin);
        // After login the app returns to the booking screen, and the same button now opens the
        // dialog.
        waitFor(() -> shown(a) instanceof QuickSplashFragment);
        click(a, R.id.btnAddNewAddress);
        dialog(a.getSupportFragmentManager(), "SaveAddressDialog");
    }

    @Test
    public void knetPaymentSucceeds() throws Exception {
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash)), 1);
        fill(a, QS, "KNET");
        click(a, QS[0]);
        waitFor(() -> shown(a) instanceof PaymentFragment);
        // Marks the newest quick booking as paid before the result is fetched, so the result
        // reports success.
        backend.markPaid(last("quick").get("id"));
        AlertDialog d = pay(a);
        assertEquals("Payment Success!", text(d.getWindow().getDecorView(), R.id.alertTitle));
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the success dialog returns to the store list.
        waitFor(() -> shown(a) instanceof QuickSplashStoreFragment);
    }

    @Test
    public void leavingStoresBeforeTheirReplyDoesNotCrashAndTheyLoadOnReturn() {
        MainActivity a = startApp();
        // The store list is opened and left with back before its reply arrives, then opened again,
        // and this time it must load.
        replyAfterLeaving("App_splash_stores", () -> click(a, R.id.rlQuickSplash), () -> MainActivityTest.back(a));
        openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash);
    }

    @Test
    public void leavingTheBookingBeforeItsReplyDoesNotCrash() {
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash)), 0);
        fill(a, QS, "Leaving");
        replyAfterLeaving("App_Quick_Splash", () -> click(a, QS[0]), () -> MainActivityTest.back(a));
        // The late booking reply must not move the app away from the store list it went back to.
        assertTrue(shown(a) instanceof QuickSplashStoreFragment);
    }

    @Test
    public void bookingAnsweredWithAPageIsToldAsAFailure() {
        MainActivity a = startApp();
        proceed(a, expand(openStores(a, R.id.rlQuickSplash, R.id.rvQuickSplash)), 1);
        fill(a, QS, "page");
        // ERROR_PAGE replaces the booking reply, and the failure toast has to appear while the
        // replacement is in place.
        withReply("App_Quick_Splash", ERROR_PAGE, () -> {
            click(a, QS[0]);
            waitForToast("Error while sending SMS, Please try later");
        });
    }

    // ---- helpers, also used by TruckServiceTest ----

    static <T extends View> T find(MainActivity a, int id) {
        // Searches only within the shown fragment's view, which requireView demands to exist.
        return shown(a).requireView().findViewById(id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static Map<String, String> last(String kind) {
        List<Map<String, String>> all = backend.stored(kind);
        // The newest stored record of this kind comes last, and an empty list throws
        // IndexOutOfBoundsException.
        return all.get(all.size() - 1);
    }

    /** The row at this adapter position, once laid out. */
    static View row(RecyclerView rv, int position) {
        // Works by adapter position rather than child index, and waits until that position has a
        // bound view holder.
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static View dialog(FragmentManager fm, String tag) {
        waitFor(() -> fm.findFragmentByTag(tag) != null);
        // Waits for the tagged fragment to be added, and the cast assumes it is a DialogFragment.
        return ((DialogFragment) fm.findFragmentByTag(tag)).requireView();
    }

    /** The store names with their opened/closed labels, as the list shows them. */
    static String names(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Rows without a name view are skipped, so only store rows enter the string.
            if (row.findViewById(R.id.tvName) != null) s.append(text(row, R.id.tvName)).append(' ').append(text(row, R.id.tvStatus)).append('|');
        }
        return s.toString();
    }

    /** Opens the stores from their Home tile and waits for the first store. */
    static RecyclerView openStores(MainActivity a, int tile, int list) {
        click(a, tile);
        // The shown fragment can change before its view is inflated, so both the view and the list
        // are waited for.
        waitFor(() -> shown(a).getView() != null && shown(a).requireView().findViewById(list) != null);
        RecyclerView rv = find(a, list);
        // Position 1 holds the first store, and waiting for it means the store reply has been
        // bound.
        row(rv, 1);
        return rv;
    }

    /** Taps the first store, which expands it; returns its row. */
    static View expand(RecyclerView rv) {
        click(row(rv, 1));
        // Fetches row 1 afresh on each poll, since the tap can rebind it to a new view.
        waitFor(() -> row(rv, 1).findViewById(R.id.llDetail).getVisibility() == View.VISIBLE);
        return row(rv, 1);
    }

    /** Ticks these services of the expanded store and proceeds to its booking screen. */
    static void proceed(MainActivity a, View store, int... services) {
        // Each index is an adapter position in the expanded store's own service list, and tapping
        // a row ticks that service.
        for (int i : services) click(row(store.findViewById(R.id.rvList), i));
        click(store.findViewById(R.id.btnProceed));
        // rlAddress only exists on the booking screen, so finding it marks the move there as
        // complete.
        waitFor(() -> shown(a).getView() != null && shown(a).requireView().findViewById(R.id.rlAddress) != null);
    }

    /** Submits the form as it is, expects the message, then fills the field. */
    private static void save(View form, String message, int field, String value) {
        // Submits with the next required field still empty, waits for its message, then fills that
        // field, so repeated calls walk the checks in order.
        click(form.findViewById(R.id.flSave));
        waitForToast(message);
        ((TextView) form.findViewById(field)).setText(value);
    }

    /** Adds a House address through the dialog, its checks in order, and selects it; returns its sid. */
    static String addAddress(MainActivity a, String name) {
        click(a, R.id.btnAddNewAddress);
        View d = dialog(a.getSupportFragmentManager(), "SaveAddressDialog");
        // The five saves pin the house checks to the order name, area, block, street, house
        // number.
        save(d, "Name is required", R.id.etName, name);
        save(d, "Area is required", R.id.etArea, "Salmiya");
        save(d, "Block is required", R.id.etBlock, "4");
        save(d, "Street is required", R.id.etStreet, "12");
        save(d, "House Number is required", R.id.etHouseNumber, "7");
        click(d.findViewById(R.id.flSave));
        waitForToast("Address saved");
        click(addressRow(a, name).findViewById(R.id.rbSelect));
        // Takes the sid of the newest stored address, which assumes no other address was saved in
        // between.
        return last("address").get("sid");
    }

    static View addressRow(MainActivity a, String name) {
        RecyclerView rv = find(a, R.id.rvAddressList);
        View[] found = new View[1];
        // Polls until a row with this name is laid out. When several rows match, the last one
        // checked is kept.
        waitFor(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (name.equals(text(rv.getChildAt(i), R.id.tvName))) found[0] = rv.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Fills the booking form, submitting before each step: every check shows its message in order.
     * The slot is the first one offered, the car "SUV", the location picked in LocationPickerActivity.
     * Returns "date|slot".
     */
    static String fill(MainActivity a, int[] ids, String remarks) {
        // The form is submitted empty first, so the date check must come first.
        click(a, ids[0]);
        waitForToast("Date Required");
        click(a, ids[1]);
        RecyclerView days = dialog(shown(a).getChildFragmentManager(), "ScheduleTimingsDialog").findViewById(R.id.rvList);
        String date = text(row(days, 0), R.id.tvDate);
        TextView slot = (TextView) ((FlexboxLayout) row(days, 0).findViewById(R.id.flSlots)).getChildAt(0);
        String time = slot.getText().toString();
        click(slot);
        // The date field shows the day's date, two spaces and the slot's text.
        assertEquals(date + "  " + time, text(shown(a).requireView(), ids[1]));
        click(a, ids[0]);
        waitForToast("Choose a Car");
        ((Spinner) find(a, ids[2])).setSelection(2);
        click(a, ids[0]);
        waitForToast("Location Required");
        click(a, ids[3]);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LocationPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The cast selects the CharSequence putExtra overload, so the extra is stored as a
        // CharSequence rather than a String.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(LocationPickerActivity.RESULT_ADDRESS, (CharSequence) "Block 4, Salmiya"));
        String[] checks = {"Name", "Phone", "Email", "Remarks"};
        String[] values = {"Ali", "55512345", "ali@example.com", remarks};
        // Fields ids[4] to ids[7] are filled in step with the checks, each only after its own
        // message has shown.
        for (int i = 0; i < 4; i++) {
            click(a, ids[0]);
            waitForToast(checks[i] + " Required");
            type(a, ids[4 + i], values[i]);
        }
        click(a, ids[0]);
        // This message must match the booking screen's text exactly.
        waitForToast("Terms & Conditons Required");
        click(a, R.id.terms_conditions);
        return date + "|" + time;
    }

    /** Opens the pay_url's page, follows its link to the result URL in the WebView; returns the dialog. */
    static AlertDialog pay(MainActivity a) throws Exception {
        WebView web = find(a, R.id.webView);
        // A true return means the client handled the result link itself and went on to fetch the
        // result, which then shows the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, resultLink(web)));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The result URL that the payment page loaded in the WebView links to. */
    static String resultLink(WebView web) throws Exception {
        // Downloads the page the WebView last loaded, straight from the backend, and takes the
        // first href in it as the result link.
        String page = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        return link.group(1);
    }

    /** From the stores' toolbar, My account and that history: the newest booking has these remarks. */
    static void assertInHistory(MainActivity a, int historyRow, int list, String remarks) {
        // The toolbar icon opens the account screen, which holds a row for each history.
        click(a, R.id.ivLogin);
        waitFor(() -> shown(a).getView() != null && shown(a).requireView().findViewById(historyRow) != null);
        click(a, historyRow);
        waitFor(() -> shown(a).getView() != null && shown(a).requireView().findViewById(list) != null);
        // The newest booking sits at row 0, so it must carry the remarks just used.
        assertEquals(remarks, text(row(find(a, list), 0), R.id.tvRemarks));
    }
}
