/*
 * Robolectric tests that drive MainActivity's special deals screen end to end. They cover the
 * rendered list and its dial action, search and category filtering, the enquiry dialog's field
 * checks and the record it posts, and what happens when a screen or dialog goes away or is
 * recreated before its request is answered. Most tests begin with openDeals, which opens the
 * screen from the home view and waits for the Tyre Season row, so later lookups run against a
 * loaded list. Posted enquiries are checked by reading backend.stored("deal") after the thank-you
 * toast appears. The class-level @Config gives every test a 411 by 2000 dp screen.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import in.torrefen.gogarages.ui.activities.MainActivity;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Special deals, their search and filter, and the enquiry. */
@Config(qualifiers = "w411dp-h2000dp")
public class SpecialDealsTest extends AppTest {

    @Test
    public void dealsShowCountTextsValidityAndCall() {
        MainActivity a = openDeals();
        // The count is the number written straight before the results_showing string, with no
        // space between them; with no search or filter the list holds three deals.
        assertNotNull(text(a, "3" + a.getString(R.string.results_showing)));
        View wash = row(text(a, "Weekend Full Wash"));
        assertNotNull(text(wash, "Full wash for less on Fridays."));
        assertNotNull(text(wash, "20% OFF"));
        assertNotNull(text(wash, "valid from 01-01-2025 to 31-12-2026"));
        // The Oil Change Bundle row hides its sale price block completely: it is GONE, so it takes
        // no space, rather than just invisible.
        assertEquals(View.GONE, row(text(a, "Oil Change Bundle")).findViewById(R.id.rlSalePrice).getVisibility());

        click(wash.findViewById(R.id.flCall));
        Intent call = shadowOf(a).getNextStartedActivity();
        // Action and data are joined so that one assertion checks both: a dial intent, not a
        // direct call, carrying the store's number as a tel: URI.
        assertEquals(Intent.ACTION_DIAL + " tel:22210101", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void searchAndCategoryFilterReloadTheList() {
        MainActivity a = openDeals();
        type(a, R.id.etHomeSearch, "tyre");
        click(a, R.id.ivHomeSearch);
        // The search result arrives asynchronously, so the test waits for the matching deal before
        // checking that the others are gone and the count has dropped to 1.
        waitFor(() -> text(a, "Tyre Season") != null);
        assertNull(text(a, "Weekend Full Wash"));
        assertNotNull(text(a, "1" + a.getString(R.string.results_showing)));

        click(a, R.id.llFilterDeals);
        // The filter dialog is found by its fragment tag; requireView throws if the fragment has
        // no view yet.
        View filters = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment")).requireView();
        // Categories load after the dialog opens, so the test waits for one of them before
        // asserting the other two.
        waitFor(() -> text(filters, "Oil Change") != null);
        assertNotNull(text(filters, "Car Wash"));
        assertNotNull(text(filters, "Tyres"));
        // Picking a category reloads the deal list, and the earlier search result must then be
        // gone.
        click(text(filters, "Oil Change"));
        waitFor(() -> text(a, "Oil Change Bundle") != null);
        assertNull(text(a, "Tyre Season"));
    }

    @Test
    public void enquiryChecksEachFieldThenPostsWithDealAndStore() {
        MainActivity a = openDeals();
        click(row(text(a, "Tyre Season")));
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SpecialDealsDialog");
        View v = d.requireView();
        Spinner cars = v.findViewById(R.id.acsTypeCars);
        // The spinner gets its adapter only once the car types arrive; the setSelection(1) further
        // down needs it in place.
        waitFor(() -> cars.getAdapter() != null);

        // Pressed with an empty form, the check stops at the first missing field, which is the
        // date; later presses walk name, phone and email in that order.
        click(v.findViewById(R.id.flBookNow));
        assertEquals("Date Required", ShadowToast.getTextOfLatestToast());
        click(v.findViewById(R.id.etSpecialDealDate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May; that is why the stored date reads
        // 20/05/26.
        picker.updateDate(2026, 4, 20);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        String[][] fields = {{"Name Required", "Deal Tester"}, {"Phone Required", "55516161"},
                {"Email Required", "deal.tester@example.com"}};
        int[] ids = {R.id.etSpecialDealName, R.id.etSpecialDealsPhone, R.id.etSpecialDealsEmail};
        // Each pass presses Book Now, expects the toast for the field that is still empty, then
        // fills that field so the next press moves on to the following one.
        for (int i = 0; i < ids.length; i++) {
            click(v.findViewById(R.id.flBookNow));
            assertEquals(fields[i][0], ShadowToast.getTextOfLatestToast());
            ((TextView) v.findViewById(ids[i])).setText(fields[i][1]);
        }
        ((TextView) v.findViewById(R.id.etSpecialDealsRemarks)).setText("Four tyres");
        // Position 1 is the car type stored as SUV in the record checked below.
        cars.setSelection(1);
        // The count is taken first so the new record is found at index before, whatever was stored
        // earlier in the run.
        int before = backend.stored("deal").size();
        click(v.findViewById(R.id.flBookNow));
        waitForToast("Thank you, the store will contact you");
        List<Map<String, String>> deals = backend.stored("deal");
        assertEquals(before + 1, deals.size());
        Map<String, String> e = deals.get(before);
        // Store name and deal title are never typed; they come from the Tyre Season deal the
        // dialog was opened for.
        assertEquals("20/05/26|SUV|Deal Tester|55516161|deal.tester@example.com|Four tyres|Kuwait Auto Company|Tyre Season",
                String.join("|", e.get("date"), e.get("typeofcar"), e.get("name"), e.get("phone"), e.get("email"),
                        e.get("remarks"), e.get("storename"), e.get("dealtitle")));
        // After a successful post the enquiry dialog has been dismissed.
        assertFalse(d.isAdded());
    }

    @Test
    public void leavingDealsBeforeTheirReplyDoesNotCrashAndTheyLoadOnReturn() {
        MainActivity a = startApp();
        // The first action sends the App_Special_Deals request and the second leaves before it is
        // answered; opening the deals again afterwards must still show them.
        replyAfterLeaving("App_Special_Deals", () -> click(a, R.id.rlSpecialDeals), () -> MainActivityTest.back(a));
        click(a, R.id.rlSpecialDeals);
        waitFor(() -> text(a, "Tyre Season") != null);
    }

    @Test
    public void closingTheFilterOrEnquiryBeforeItsReplyDoesNotCrash() {
        MainActivity a = openDeals();
        // The same check for the filter categories request, with the dialog closed by its close
        // button, and then for the enquiry post.
        replyAfterLeaving("App_get_Deals_filters", () -> click(a, R.id.llFilterDeals),
                () -> click(dialog(a, "FilterDialogFragment").findViewById(R.id.sort_close)));
        click(row(text(a, "Tyre Season")));
        View v = fillEnquiry(a);
        replyAfterLeaving("App_Speals_Deals_Enquiry", () -> click(v.findViewById(R.id.flBookNow)),
                () -> click(v.findViewById(R.id.special_deals_close)));
        // Closing before the reply still removes the enquiry dialog.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SpecialDealsDialog"));
    }

    /** A filter dialog the system recreates has lost its callback, so it closes. */
    @Test
    public void recreatedFilterDialogCloses() {
        MainActivity a = openDeals();
        click(a, R.id.llFilterDeals);
        waitFor(() -> text(dialog(a, "FilterDialogFragment"), "Tyres") != null);
        // The controller is read from the shadow's private field because recreate builds a new
        // activity instance, which is reachable only through controller.get().
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(a), "controller");
        a.recreate();
        // Idling the main looper runs the queued recreation before the new instance is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b = (MainActivity) controller.get();
        waitFor(() -> b.getSupportFragmentManager().findFragmentByTag("FilterDialogFragment") == null);
    }

    /** With the car types not loaded, the enquiry is sent with no car type. */
    @Test
    public void enquiryIsSentWhenCarTypesFailToLoad() {
        MainActivity a = openDeals();
        // Opening the enquiry while offline makes the car type request fail; the one-second wait
        // lets that failure arrive before the offline block ends.
        offline(() -> {
            click(row(text(a, "Tyre Season")));
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
        });
        click(fillEnquiry(a).findViewById(R.id.flBookNow));
        waitForToast("Thank you, the store will contact you");
        List<Map<String, String>> deals = backend.stored("deal");
        // With no car types loaded, typeofcar is stored as an empty string, so the joined value
        // starts with the separator.
        assertEquals("|Deal Tester", deals.get(deals.size() - 1).get("typeofcar") + "|" + deals.get(deals.size() - 1).get("name"));
    }

    /** Fills the shown enquiry's date, name, phone and email; returns its view. */
    private static View fillEnquiry(MainActivity a) {
        View v = dialog(a, "SpecialDealsDialog");
        int[] ids = {R.id.etSpecialDealDate, R.id.etSpecialDealName, R.id.etSpecialDealsPhone, R.id.etSpecialDealsEmail};
        // The date is written as text in dd/MM/yy form instead of going through the picker, and
        // remarks are left empty.
        String[] values = {"20/05/26", "Deal Tester", "55516161", "deal.tester@example.com"};
        for (int i = 0; i < ids.length; i++) ((TextView) v.findViewById(ids[i])).setText(values[i]);
        return v;
    }

    private static View dialog(MainActivity a, String tag) {
        // Throws NullPointerException when no fragment has the tag, and IllegalStateException when
        // the fragment has no view.
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    private static MainActivity openDeals() {
        MainActivity a = startApp();
        click(a, R.id.rlSpecialDeals);
        // Waiting for the Tyre Season row ensures the deals reply has been shown, which every
        // caller relies on.
        waitFor(() -> text(a, "Tyre Season") != null);
        return a;
    }

}
