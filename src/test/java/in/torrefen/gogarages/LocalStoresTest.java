/*
 * Drives the local stores and companies lists, their service and area filter dialogs, the store
 * details screen and its review form against the backend. Most checks find rows by their visible
 * text and read ratings, sale labels and child counts from what the RecyclerViews laid out; the
 * w411dp-h2000dp qualifier gives a screen tall enough that every row of these short lists is laid
 * out. Later tests compare dispatchers() before and after a screen, use replyAfterLeaving to
 * deliver replies once a screen or dialog is gone, and recreate the activity to see filter dialogs
 * dropped.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.gms.maps.model.LatLng;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.bookAService.BlankFragment;
import in.torrefen.gogarages.ui.localStores.StoreDetailsFragment;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Local stores, companies, filters, store details and reviews. */
@Config(qualifiers = "w411dp-h2000dp")
public class LocalStoresTest extends AppTest {

    @Test
    public void localStoresShowRatingAndSaleAndSearchByName() {
        MainActivity a = startApp();
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Desert Shine Wash") != null);
        View blue = row(text(a, "Blue Wave Car Wash"));
        // Blue Wave Car Wash rates exactly 4 and shows a 10% OFF label; the zero delta makes the
        // float comparison exact.
        assertEquals(4f, ((RatingBar) blue.findViewById(R.id.ratingBarLocalStore)).getRating(), 0);
        assertEquals("10% OFF", ((TextView) blue.findViewById(R.id.tvSale)).getText().toString());
        // A store without a sale has its label set to GONE.
        assertEquals(View.GONE, row(text(a, "Desert Shine Wash")).findViewById(R.id.tvSale).getVisibility());

        // The lowercase query "garage" still matches "Jabriya Garage" and "Shuwaikh Auto Garage",
        // while the car wash drops out.
        type(a, R.id.etHomeSearch, "garage");
        click(a, R.id.ivHomeSearch);
        waitFor(() -> text(a, "Jabriya Garage") != null);
        assertNotNull(text(a, "Shuwaikh Auto Garage"));
        assertNull(text(a, "Blue Wave Car Wash"));
    }

    @Test
    public void companiesListSearchAndOpenDetails() {
        MainActivity a = startApp();
        click(a, R.id.rlCompanies);
        RecyclerView list = shown(a).requireView().findViewById(R.id.rvCarDealers);
        // Five children are one leading view plus four companies, since ratings() skips child 0:
        // four ratings, [4.0, 3.0, 5.0, 4.0].
        waitFor(() -> list.isShown() && list.getChildCount() == 5);
        assertEquals("[4.0, 3.0, 5.0, 4.0]", ratings(list).toString());

        type(a, R.id.etHomeSearch, "sharq");
        click(a, R.id.ivHomeSearch);
        // "sharq" leaves two children, the leading view and the single company rated 3, which
        // child 1 then opens.
        waitFor(() -> list.isShown() && list.getChildCount() == 2);
        assertEquals("[3.0]", ratings(list).toString());
        click(list.getChildAt(1));
        waitFor(() -> text(a, "Sharq Motors") != null);
    }

    @Test
    public void filtersByServiceThenAreaReloadTheList() {
        MainActivity a = startApp();
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Jabriya Garage") != null);

        click(a, R.id.llFilterService);
        // Filter dialogs are child fragments of the shown screen, found by their tag.
        View services = dialog(a, "FilterbyServiceDialog");
        waitFor(() -> text(services, "Towing") != null);
        RecyclerView rows = services.findViewById(R.id.rvList);
        // Row 0 is "All" and starts checked, so the list begins unfiltered.
        assertEquals("All", ((RadioButton) rows.getChildAt(0)).getText().toString());
        assertTrue(((RadioButton) rows.getChildAt(0)).isChecked());
        click(text(services, "Car Wash"));
        waitFor(() -> text(a, "Desert Shine Wash") != null);
        assertNotNull(text(a, "Blue Wave Car Wash"));
        assertNull(text(a, "Jabriya Garage"));

        click(a, R.id.llFilterLocation);
        View areas = dialog(a, "FilterbyLocationDialog");
        waitFor(() -> text(areas, "Hawalli") != null);
        // With Car Wash still chosen, Hawalli narrows further: Desert Shine Wash stays and Blue
        // Wave Car Wash goes, so both filters apply together.
        click(text(areas, "Hawalli"));
        waitFor(() -> text(a, "Desert Shine Wash") != null);
        assertNull(text(a, "Blue Wave Car Wash"));
    }

    @Test
    public void storeDetailsCallDirectionsAndBook() {
        MainActivity a = startApp();
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Gulf Truck Care") != null);
        click(row(text(a, "Gulf Truck Care")));
        waitFor(() -> shown(a) instanceof StoreDetailsFragment && text(a, "Gulf Truck Care") != null);
        View v = shown(a).requireView();
        assertNotNull(text(v, "Tyres, oil and batteries for trucks."));
        // The address line carries both phone numbers after the street and area.
        assertNotNull(text(v, "Airport Rd, Farwaniya 24720201 99920201"));
        assertNotNull(text(v, "service@gulftruck.example"));
        assertNotNull(text(v, "http://gulftruck.example"));
        assertNotNull(text(v, "Oil Change"));
        assertNotNull(text(v, "Tyres"));
        assertEquals(1, ((ViewGroup) ((ViewGroup) v.findViewById(R.id.bsBanner)).getChildAt(0)).getChildCount());
        // The marker's place; the map itself never gets ready without Google Play services.
        assertEquals(new LatLng(29.2775, 47.9586), ((StoreDetailsFragment) shown(a)).getPlace());

        click(v.findViewById(R.id.llShopCall));
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Dialing uses the first of the two numbers, 24720201, through ACTION_DIAL, which only
        // opens the dialer.
        assertEquals("tel:24720201", call.getDataString());
        click(v.findViewById(R.id.llMap));
        // The navigation URI puts the coordinates after q=, then repeats them as a query with the
        // comma encoded as %2C and the name with %20 for spaces, and ends with zoom 16.
        assertEquals("google.navigation:q=29.2775,47.9586?q=29.2775%2C47.9586(Gulf%20Truck%20Care)&z=16",
                shadowOf(a).getNextStartedActivity().getDataString());
        click(v.findViewById(R.id.cvBookAServiceButton));
        assertTrue(shown(a) instanceof BlankFragment);
    }

    @Test
    public void reviewNeedsTextThenPostsStarsAndRatingFollows() {
        MainActivity a = startApp();
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Desert Shine Wash") != null);
        assertEquals(3f, rating(row(text(a, "Desert Shine Wash"))), 0);
        click(row(text(a, "Desert Shine Wash")));
        waitFor(() -> shown(a) instanceof StoreDetailsFragment && text(a, "Desert Shine Wash") != null);
        // Counting stored reviews first means the new one sits at index before, whatever earlier
        // tests stored.
        int before = backend.stored("review").size();

        click(a, R.id.flStoreDetailsSubmit);
        assertEquals("Enter your Reviews", ShadowToast.getTextOfLatestToast());
        // Child 4 of the rating bar is the fifth star, which is why the stored rating is 5.
        click(((ViewGroup) shown(a).requireView().findViewById(R.id.ratingBar)).getChildAt(4));
        type(a, R.id.etReview, "Quick and friendly");
        click(a, R.id.flStoreDetailsSubmit);
        waitForToast("Thank you for your review");
        List<Map<String, String>> reviews = backend.stored("review");
        assertEquals(before + 1, reviews.size());
        Map<String, String> r = reviews.get(before);
        // Joined into one string so a single assertion checks store id 102, rating 5 and the text
        // together.
        assertEquals("102 5 Quick and friendly", r.get("storeid") + " " + r.get("rating") + " " + r.get("review"));
        assertEquals("", ((TextView) shown(a).requireView().findViewById(R.id.etReview)).getText().toString());

        a.onBackPressed();
        waitFor(() -> text(a, "Desert Shine Wash") != null);
        // Back on the list the store's rating moves from 3 to 4, so the list is fetched again and
        // reflects the new review.
        assertEquals(4f, rating(row(text(a, "Desert Shine Wash"))), 0);
    }

    @Test
    public void companiesErrorViewRetryReloads() {
        MainActivity a = startApp();
        // The next reply is a 500, so the companies load behind rlCarDealers fails.
        backend.failNext(500);
        click(a, R.id.rlCarDealers);
        waitForToast("Please Try Again Later");
        RecyclerView list = shown(a).requireView().findViewById(R.id.rvCarDealers);
        // On failure the list is hidden and an error view with a retry button shows in its place;
        // retry then loads all five rows.
        assertTrue(!list.isShown());
        View retry = shown(a).requireView().findViewById(R.id.btnErrorButton);
        assertTrue(retry.isShown());
        click(retry);
        waitFor(() -> list.isShown() && list.getChildCount() == 5);
    }

    @Test
    public void storesNetworkErrorViewRetryReloads() {
        MainActivity a = startApp();
        offline(() -> {
            click(a, R.id.rlStores);
            waitFor(() -> text(a, a.getString(R.string.network_error_title)) != null);
        });
        RecyclerView stores = shown(a).requireView().findViewById(R.id.rvStores);
        assertTrue(!stores.isShown());
        // Retry runs after offline has ended, so the stores load this time.
        click(a, R.id.btnErrorButton);
        waitFor(() -> text(a, "Desert Shine Wash") != null);
    }

    @Test
    public void storesServerErrorShowsErrorViewWhoseRetryReloads() {
        MainActivity a = MainActivityTest.startSettled();
        backend.failNext(503);
        click(a, R.id.rlStores);
        View retry = shown(a).requireView().findViewById(R.id.btnErrorButton);
        waitFor(retry::isShown);
        assertTrue(!shown(a).requireView().findViewById(R.id.rvStores).isShown());
        click(retry);
        waitFor(() -> text(a, "Desert Shine Wash") != null);
    }

    @Test
    public void companiesStopTheirThreadsAndIgnoreAReplyAfterLeaving() {
        MainActivity a = MainActivityTest.startSettled();
        // Read before opening companies so the count after back can be compared with it.
        long before = dispatchers();
        click(a, R.id.rlCompanies);
        RecyclerView list = shown(a).requireView().findViewById(R.id.rvCarDealers);
        waitFor(() -> list.isShown() && list.getChildCount() == 5);
        type(a, R.id.etHomeSearch, "sharq");
        click(a, R.id.ivHomeSearch);
        waitFor(() -> list.isShown() && list.getChildCount() == 2);
        MainActivityTest.back(a);
        // Getting back to this count shows the companies screen stopped every thread it started,
        // including those for the search.
        waitFor(() -> dispatchers() == before);
        TabLayout tabs = a.findViewById(R.id.bottom_tab_layout);
        // Companies is opened and left for tab 1 before its list arrives; the late reply must
        // leave the app running.
        replyAfterLeaving("App_list_all_companies", () -> click(a, R.id.rlCompanies), () -> click(tabs.getTabAt(1).view));
        // Returning to tab 0 brings the companies screen back, and it loads all five rows again.
        click(tabs.getTabAt(0).view);
        RecyclerView again = shown(a).requireView().findViewById(R.id.rvCarDealers);
        waitFor(() -> again.isShown() && again.getChildCount() == 5);
    }

    @Test
    public void storeDetailsStopsItsThreadsAndIgnoresAReviewReplyAfterLeaving() {
        MainActivity a = MainActivityTest.startSettled();
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Desert Shine Wash") != null);
        // Taken once the list has loaded, so the comparison after back covers only what store
        // details starts.
        long before = dispatchers();
        Runnable open = () -> {
            click(row(text(a, "Desert Shine Wash")));
            waitFor(() -> shown(a) instanceof StoreDetailsFragment && text(a, "Desert Shine Wash") != null);
        };
        open.run();
        MainActivityTest.back(a);
        waitFor(() -> text(a, "Desert Shine Wash") != null && dispatchers() == before);
        replyAfterLeaving("App_Add_Review", () -> {
            open.run();
            type(a, R.id.etReview, "Quick and friendly");
            click(a, R.id.flStoreDetailsSubmit);
        }, () -> MainActivityTest.back(a));
    }

    @Test
    public void closingFilterDialogsBeforeTheirListsDoesNotCrash() {
        MainActivity a = MainActivityTest.startSettled();
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Jabriya Garage") != null);
        replyAfterLeaving("App_get_services", () -> click(a, R.id.llFilterService),
                () -> click(dialog(a, "FilterbyServiceDialog").findViewById(R.id.ivClose)));
        replyAfterLeaving("App_get_places", () -> click(a, R.id.llFilterLocation),
                () -> click(dialog(a, "FilterbyLocationDialog").findViewById(R.id.ivClose)));
    }

    @Test
    public void filterDialogsCloseWhenTheActivityIsRecreated() {
        MainActivity a = MainActivityTest.startSettled();
        // The shadow's private controller field is read because after recreate it returns the new
        // activity, while a still points at the old one.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(a), "controller");
        click(a, R.id.rlStores);
        waitFor(() -> text(a, "Jabriya Garage") != null);
        click(a, R.id.llFilterService);
        waitFor(() -> text(dialog(a, "FilterbyServiceDialog"), "Towing") != null);
        a.recreate();
        // Idling the main looper runs the recreation before the new activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b = (MainActivity) controller.get();
        // After recreate the screen holds no dialog with that tag, so the open filter dialog was
        // dropped rather than restored.
        assertNull(shown(b).getChildFragmentManager().findFragmentByTag("FilterbyServiceDialog"));

        waitFor(() -> text(b, "Jabriya Garage") != null);
        click(b, R.id.llFilterLocation);
        waitFor(() -> text(dialog(b, "FilterbyLocationDialog"), "Hawalli") != null);
        b.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown((MainActivity) controller.get()).getChildFragmentManager().findFragmentByTag("FilterbyLocationDialog"));
    }


    private static float rating(View row) {
        return ((RatingBar) row.findViewById(R.id.ratingBarLocalStore)).getRating();
    }

    /**
     * Starts at child 1, skipping child 0; a list with five children gives four ratings.
     */
    private static List<Float> ratings(RecyclerView list) {
        List<Float> r = new java.util.ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) r.add(rating(list.getChildAt(i)));
        return r;
    }

    /** Live Volley network threads: four for each request queue until it is stopped. */
    private static View dialog(MainActivity a, String tag) {
        // Returns the dialog's root view; when no fragment has the tag, requireView is called on
        // null and throws NullPointerException.
        return ((DialogFragment) shown(a).getChildFragmentManager().findFragmentByTag(tag)).requireView();
    }
}
