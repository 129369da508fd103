/*
 * Exercises the home screen, the More menu and the contact and partner forms end to end against
 * the backend. Each test starts MainActivity, clicks views by id, and checks which fragment
 * shown() returns, which intent was started, which URL the WebView loaded, or which toast
 * appeared. Form tests then look up what the backend stored, matching on a value made unique with
 * System.nanoTime so rows left by other runs can't match. withReply, offline and replyAfterLeaving
 * wrap a block whose requests get a set reply, no connection, or a reply that lands after the
 * screen is gone, so assertions tied to that sit inside or right after the block.
 */
package in.torrefen.gogarages;

import static in.torrefen.gogarages.MainActivityTest.back;
import static in.torrefen.gogarages.MainActivityTest.startSettled;
import static in.torrefen.gogarages.MainActivityTest.waitSettled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import in.torrefen.gogarages.ui.activities.ImageViewerActivity;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.bookAService.BookServiceFragment;
import in.torrefen.gogarages.ui.carDealers.CarDealersFragment;
import in.torrefen.gogarages.ui.localStores.StoresFragment;
import in.torrefen.gogarages.ui.makeAnOrder.MakeAnOrderFragment;
import in.torrefen.gogarages.ui.quickSplash.QuickSplashStoreFragment;
import in.torrefen.gogarages.ui.specialDeal.SpecialDealsFragment;
import in.torrefen.gogarages.ui.truckService.TruckServiceStoreFragment;
import in.torrefen.gogarages.utils.LocaleManager;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home's tiles and ads, the More menu, the info pages, contact us and become a partner. */
public class HomeAndMoreJobsTest extends AppTest {

    @Test
    public void eachHomeTileOpensItsScreen() {
        MainActivity activity = startSettled();
        // Each row pairs a home tile id with the fragment class it must open; rlCarDealers and
        // rlCompanies both lead to CarDealersFragment.
        Object[][] tiles = {
                {R.id.rlQuickSplash, QuickSplashStoreFragment.class},
                {R.id.rlTruckService, TruckServiceStoreFragment.class},
                {R.id.rlSpecialDeals, SpecialDealsFragment.class},
                {R.id.rlBookAService, BookServiceFragment.class},
                {R.id.rlStores, StoresFragment.class},
                {R.id.rlCarDealers, CarDealersFragment.class},
                {R.id.rlCompanies, CarDealersFragment.class},
                {R.id.rlMakeAnOrder, MakeAnOrderFragment.class}};
        for (Object[] tile : tiles) {
            // Every tile after the first needs back first, and waiting for scrollView to show
            // again keeps the next click from landing before home is back on screen; the reference
            // check against tiles[0] skips this only for the first row.
            if (tile != tiles[0]) {
                back(activity);
                waitFor(() -> activity.findViewById(R.id.scrollView).isShown());
            }
            click(activity, (Integer) tile[0]);
            assertEquals(tile[1], shown(activity).getClass());
            waitSettled(activity);
        }
    }

    @Test
    public void adBannerOpensViewerOnItsPosition() {
        MainActivity activity = startSettled();
        // The first child of bs_banner_bottom holds one view per ad, so child 1 is the second
        // banner.
        ViewGroup banners = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.bs_banner_bottom)).getChildAt(0);
        click(banners.getChildAt(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The viewer receives every ad's big image, not only the clicked one, which is why where
        // it starts is checked separately below.
        assertEquals(Arrays.asList(backend.url() + "images/ad_wash_big.png", backend.url() + "images/ad_tyres_big.png"),
                intent.getStringArrayListExtra("images"));
        // Robolectric only records the started intent, so the viewer is built here from that same
        // intent to see what it does with it.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        RecyclerView pages = viewer.findViewById(R.id.rvImages);
        assertEquals(2, pages.getAdapter().getItemCount());
        // A first visible position of 1 shows the viewer opened on the clicked second banner
        // rather than on the first image.
        waitFor(() -> ((LinearLayoutManager) pages.getLayoutManager()).findFirstVisibleItemPosition() == 1);
        click(viewer.findViewById(R.id.btnClose));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void adBannerWithoutBigImagesOpensViewerOnTheBanner() {
        String banner = backend.url() + "images/ad_wash.png";
        // The reply has only ad_image and no big images, so the viewer is expected to get the
        // banner URL itself.
        withReply("App_home_Ad", "{\"ad_image\":[\"" + banner + "\"]}", () -> {
            MainActivity activity = startApp();
            ViewGroup banners = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.bs_banner_bottom)).getChildAt(0);
            waitFor(() -> banners.getChildCount() == 1);
            click(banners.getChildAt(0));
            assertEquals(List.of(banner), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("images"));
        });
    }

    @Test
    public void adReplyThatIsNotJsonLeavesTheBanners() {
        withReply("App_home_Ad", ERROR_PAGE, () -> {
            MainActivity activity = startApp();
            // With no banners nothing becomes true to wait on, so the test lets a fixed second
            // pass before checking that none were added.
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(0, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.bs_banner_bottom)).getChildAt(0)).getChildCount());
        });
    }

    @Test
    public void moreOpensShortcutsPagesAndLanguageDialog() {
        MainActivity activity = startSettled();
        // Tab index 4 holds the More menu whose shortcut, page and language views are clicked
        // below.
        click(((TabLayout) activity.findViewById(R.id.bottom_tab_layout)).getTabAt(4).view);
        Object[][] shortcuts = {
                {R.id.tvSpecialDeals, SpecialDealsFragment.class},
                {R.id.tvLocalStores, StoresFragment.class},
                {R.id.tvCarDealers, CarDealersFragment.class},
                {R.id.tvBookService, BookServiceFragment.class}};
        for (Object[] shortcut : shortcuts) {
            click(activity, (Integer) shortcut[0]);
            assertEquals(shortcut[1], shown(activity).getClass());
            waitSettled(activity);
            back(activity);
        }
        // Each row pairs a menu id with the tail expected after pages-mobile.php?id=; for example
        // About us loads backend.url() + "pages-mobile.php?id=1&page=about".
        Object[][] pages = {{R.id.tvAboutUs, "1&page=about"}, {R.id.tvPrivacyPolicy, "2&page=privacy"},
                {R.id.tvTermsOfUse, "3&page=terms"}, {R.id.tvContactUs, "4&page=contact"}};
        for (Object[] page : pages) {
            click(activity, (Integer) page[0]);
            assertEquals(backend.url() + "pages-mobile.php?id=" + page[1], loadedPage(activity));
            back(activity);
        }
        click(activity, R.id.selectLanguage);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals("ar", LocaleManager.INSTANCE.getLanguage(activity));
        // Picking a language restarts MainActivity; the bitwise AND checks that
        // FLAG_ACTIVITY_CLEAR_TASK is among the intent's flags whatever other flags are set.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        click(activity, R.id.tvAboutUs);
        // In Arabic the same page gets an "arabic/" segment before pages-mobile.php, with id and
        // page unchanged.
        assertEquals(backend.url() + "arabic/pages-mobile.php?id=1&page=about", loadedPage(activity));
    }

    @Test
    public void contactUsPostsTheFormAndClearsIt() {
        MainActivity activity = startSettled();
        click(((TabLayout) activity.findViewById(R.id.bottom_tab_layout)).getTabAt(1).view);
        // The nanoTime suffix makes the message unique, so find() returns this run's stored row.
        String message = "Where are you? " + System.nanoTime();
        fillContact(activity, message);
        // Email is optional, but checked when given.
        type(activity, R.id.etEmail, "contact@");
        // "contact@" fails the format check, so nothing is sent; clearing the field then lets the
        // form go through with an empty email, stored as "".
        submitExpecting(activity, "Please enter a valid email address");
        type(activity, R.id.etEmail, "");
        click(activity, R.id.flSubmit);
        waitForToast("Thank you, we will get back to you soon");
        Map<String, String> stored = find("contact", "message", message);
        assertEquals(message, stored.get("message"));
        assertEquals("", stored.get("email"));
        assertEquals("55511111", stored.get("mobile"));
        assertEquals("", text(activity, R.id.etMessage));
        assertEquals("", text(activity, R.id.etName));
    }

    @Test
    public void becomeAPartnerPostsTheFormAndClearsIt() {
        MainActivity activity = startSettled();
        // Tab index 2 holds the become-a-partner form, which, unlike contact, requires an email
        // and a company name.
        click(((TabLayout) activity.findViewById(R.id.bottom_tab_layout)).getTabAt(2).view);
        String email = "partner" + System.nanoTime() + "@example.com";
        fillPartner(activity, email);
        click(activity, R.id.flSubmit);
        waitForToast("Thank you, our team will contact you");
        Map<String, String> stored = find("partner", "email", email);
        assertEquals(email, stored.get("email"));
        assertEquals("Tester Garage", stored.get("company"));
        assertEquals("", text(activity, R.id.etEmail));
        assertEquals("", text(activity, R.id.etCompanyName));
    }

    @Test
    public void validationMessagesThenNetworkErrorViewWithRetry() {
        MainActivity activity = startSettled();
        TabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);
        click(tabs.getTabAt(2).view);
        // Validation stops at the first empty or bad field in the order name, email, email format,
        // phone, company, so filling one field at a time walks through every message.
        submitExpecting(activity, "Please enter your full name");
        type(activity, R.id.etName, "Partner Tester");
        submitExpecting(activity, "Please enter your email address");
        type(activity, R.id.etEmail, "partner@");
        submitExpecting(activity, "Please enter a valid email address");
        type(activity, R.id.etEmail, "partner@example.com");
        submitExpecting(activity, "Please enter your phone number");
        type(activity, R.id.etPhone, "55533333");
        submitExpecting(activity, "Please enter your company name");

        // Home loads again while the backend can't be reached (a proxy nobody listens on).
        offline(() -> {
            // Switching to the home tab inside offline makes home load with no connection, and the
            // wait holds until its error view with the retry button shows.
            click(tabs.getTabAt(0).view);
            waitFor(() -> activity.findViewById(R.id.btnErrorButton).isShown());
        });
        assertEquals("Network error", text(activity, R.id.tvErrorText1));
        assertEquals("Retry", text(activity, R.id.btnErrorButton));
        // Retry runs after the offline block has ended, so home now loads and shows its Quick
        // Splash title.
        click(activity, R.id.btnErrorButton);
        waitFor(() -> activity.findViewById(R.id.scrollView).isShown());
        assertEquals("Quick Splash", text(activity, R.id.tvQuickSplashTitle));
    }

    private static void submitExpecting(MainActivity activity, String toast) {
        // The toast is read straight after the click with no wait, so this helper fits only checks
        // made before any request is sent.
        click(activity, R.id.flSubmit);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static String loadedPage(MainActivity activity) {
        // Robolectric's WebView shadow records the last URL given to it instead of loading it, so
        // this returns what vWeb in the shown fragment was asked to load.
        return shadowOf((WebView) shown(activity).requireView().findViewById(R.id.vWeb)).getLastLoadedUrl();
    }

    private static Map<String, String> find(String kind, String key, String value) {
        // Returns the first stored record of this kind whose key equals value; if none matches,
        // get() throws NoSuchElementException and the test fails.
        return backend.stored(kind).stream().filter(r -> value.equals(r.get(key))).findFirst().get();
    }

    @Test
    public void contactAndPartnerRepliesAfterLeavingDoNotCrash() {
        MainActivity activity = startSettled();
        TabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);
        // The first block sends the form, the second leaves for the home tab before the reply
        // comes; there are no assertions, so the test passes as long as nothing throws.
        replyAfterLeaving("App_contact", () -> {
            click(tabs.getTabAt(1).view);
            fillContact(activity, "Are you open?");
            click(activity, R.id.flSubmit);
        }, () -> click(tabs.getTabAt(0).view));
        replyAfterLeaving("App_becomepartner", () -> {
            click(tabs.getTabAt(2).view);
            fillPartner(activity, "partner@example.com");
            click(activity, R.id.flSubmit);
        }, () -> click(tabs.getTabAt(0).view));
    }

    @Test
    public void contactAndPartnerShowAnErrorForAReplyThatIsNotJson() {
        MainActivity activity = startSettled();
        TabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);
        for (int tab = 1; tab <= 2; tab++) {
            click(tabs.getTabAt(tab).view);
            if (tab == 1) fillContact(activity, "Are you open?"); else fillPartner(activity, "partner@example.com");
            // Both passes wait for the same toast text, so earlier toasts are cleared to keep the
            // first pass's toast from satisfying the second wait.
            ShadowToast.reset();
            withReply(tab == 1 ? "App_contact" : "App_becomepartner", ERROR_PAGE, () -> {
                click(activity, R.id.flSubmit);
                waitForToast("Some error occurred, Please try again later");
            });
            // The phone field still holds its value, so a failed send leaves the form filled for
            // another try.
            assertEquals("55511111", text(activity, R.id.etPhone));
        }
    }

    /**
     * The phone number here is the one contactUsPostsTheFormAndClearsIt expects to find stored as
     * mobile.
     */
    private static void fillContact(MainActivity activity, String message) {
        type(activity, R.id.etName, "Contact Tester");
        type(activity, R.id.etPhone, "55511111");
        type(activity, R.id.etMessage, message);
    }

    private static void fillPartner(MainActivity activity, String email) {
        type(activity, R.id.etName, "Partner Tester");
        type(activity, R.id.etEmail, email);
        type(activity, R.id.etPhone, "55511111");
        type(activity, R.id.etCompanyName, "Tester Garage");
    }
}
