/*
 * Drives MainActivity under Robolectric with the helpers inherited from AppTest, against a backend
 * whose replies the tests can delay or replace. The tests check the start screen and its update
 * dialog, back navigation across the bottom tabs, the language tab that recreates the activity,
 * and that leaving Home mid-request neither crashes nor leaves request threads running.
 * MakeAnOrderTest also calls startSettled and back, so a change to what they wait for reaches
 * beyond this class.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import com.google.android.material.tabs.TabLayout;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.bookAService.BookServiceFragment;
import in.torrefen.gogarages.ui.fragment.HomeFragment;
import in.torrefen.gogarages.ui.more.ContactUsFragment;
import in.torrefen.gogarages.ui.more.MoreFragment;
import in.torrefen.gogarages.ui.more.WebViewFragment;
import in.torrefen.gogarages.utils.LocaleManager;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app in its host, its tabs, back navigation and the language toggle. */
public class MainActivityTest extends AppTest {

    @Test
    public void startsOnHomeWithTabsTilesAndUpdateDialog() {
        MainActivity activity = startApp();
        TabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);
        // Tab indices used across this class are 0 Home, 1 Contact us, 3 the language toggle and 4
        // More, so reordering the tabs breaks every test here.
        assertEquals(5, tabs.getTabCount());
        assertEquals("More", tabText(tabs, 4));
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals("Make an Order", text(activity, R.id.tvMakeAnOrderTitle));
        assertEquals("Companies and car dealers", text(activity, R.id.tvCompaniesSubtitle));
        // The backend's latestVersion 1.1 is newer than the app's 1.0.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.1 is available", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // getNextStartedActivity takes the intent that the positive button fired; if the button
        // only closed the dialog it would return null and the next line would throw.
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=in.torrefen.gogarages", update.getDataString());
    }

    @Test
    public void backPopsWithinTabThenReturnsAcrossTabs() {
        // startSettled is used so that no late Home reply lands while the test is moving between
        // screens.
        MainActivity activity = startSettled();
        TabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);
        click(activity, R.id.rlBookAService);
        assertTrue(shown(activity) instanceof BookServiceFragment);
        // A pushed child screen shows the Up arrow, and the next line takes that route back rather
        // than the back key.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shown(activity) instanceof HomeFragment);
        // Home's content must be visible again before the tab switch, or the switch can race
        // Home's own redraw.
        waitFor(() -> activity.findViewById(R.id.scrollView).isShown());

        click(tabs.getTabAt(4).view);
        click(activity, R.id.tvAboutUs);
        assertTrue(shown(activity) instanceof WebViewFragment);
        // Reselecting the tab returns to its root.
        click(tabs.getTabAt(4).view);
        assertTrue(shown(activity) instanceof MoreFragment);
        click(tabs.getTabAt(1).view);
        assertTrue(shown(activity) instanceof ContactUsFragment);

        // Back follows the tab history: the last two tabs visited were More and then Contact us,
        // so back returns to More. It shows MoreFragment, not WebViewFragment, because reselecting
        // the tab already cut its stack to the root.
        back(activity);
        assertTrue(shown(activity) instanceof MoreFragment);
        assertSelectedTab(tabs, 4);
        back(activity);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertSelectedTab(tabs, 0);
        waitFor(() -> activity.findViewById(R.id.scrollView).isShown());
        // Back on Home's root has nowhere left to go, so the activity finishes.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageTabRecreatesInArabic() {
        MainActivity activity = startSettled();
        // The controller is read from the shadow's private field because recreate swaps the
        // activity instance, and controller.get() then yields the new one.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        click(((TabLayout) activity.findViewById(R.id.bottom_tab_layout)).getTabAt(3).view);
        MainActivity arabic = (MainActivity) controller.get();
        // Checking identity proves that the activity was really recreated and not just relabelled.
        assertTrue(arabic != activity);
        assertEquals("ar", LocaleManager.INSTANCE.getLanguage(arabic));
        TabLayout tabs = arabic.findViewById(R.id.bottom_tab_layout);
        assertEquals("الرئيسية", tabText(tabs, 0));
        // The language tab now offers English, the language to switch back to.
        assertEquals("English", tabText(tabs, 3));
        // Home's tiles from the backend in Arabic.
        waitFor(() -> "غسيل سريع".equals(text(arabic, R.id.tvQuickSplashTitle)));
        assertEquals("الشركات ووكلاء السيارات", text(arabic, R.id.tvCompaniesSubtitle));
    }

    @Test
    public void leavingHomeBeforeItsRepliesDoesNotCrashAndHomeLoadsOnReturn() {
        // A one-slot array lets the lambdas assign the activity, since a lambda can only capture
        // effectively final locals.
        MainActivity[] activity = new MainActivity[1];
        // The first runnable builds the activity, whose Home sends its App_home request. The
        // second switches to Contact us before that reply is released.
        replyAfterLeaving("App_home",
                () -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get(),
                () -> {
                    click(((TabLayout) activity[0].findViewById(R.id.bottom_tab_layout)).getTabAt(1).view);
                    assertTrue(shown(activity[0]) instanceof ContactUsFragment);
                });
        // Going back to Home after the dropped reply must load the tiles afresh.
        click(((TabLayout) activity[0].findViewById(R.id.bottom_tab_layout)).getTabAt(0).view);
        waitForTiles(activity[0]);
    }

    @Test
    public void homeStopsItsRequestThreadsWhenTheAppCloses() {
        // Takes a baseline count of dispatcher threads before the app starts.
        long before = dispatchers();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForTiles(controller.get());
        // Tears the activity down through the full lifecycle. The next wait passes only once the
        // thread count is back to the baseline or lower.
        controller.pause().stop().destroy();
        waitFor(() -> dispatchers() <= before);
    }

    /**
     * Starts the app and waits until Home has its ads and the update dialog, then closes the
     * dialog, so that no reply from the backend is still on its way.
     */
    static MainActivity startSettled() {
        MainActivity activity = startApp();
        // Ads and the update dialog come from separate replies. Once the banner's first child
        // holds two views and the dialog exists, both have arrived, and dismissing the dialog
        // clears the window for later clicks.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.bs_banner_bottom)).getChildAt(0)).getChildCount() == 2);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return activity;
    }

    /** Waits until the shown screen has loaded: no spinning progress bar or progress dialog showing. */
    static void waitSettled(MainActivity activity) {
        // A screen counts as settled only when no indeterminate, shown progress bar is in the view
        // tree and the latest dialog is absent or hidden.
        waitFor(() -> !anyProgress(activity.getWindow().getDecorView())
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * Walks the view tree depth first and stops at the first match. Hidden or determinate progress
     * bars do not count, so a loaded screen that keeps a spent bar invisible still settles.
     */
    private static boolean anyProgress(View view) {
        if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (anyProgress(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }

    static void back(MainActivity activity) {
        activity.onBackPressed();
        // Idling the main looper runs the fragment transactions that the back press posted, so the
        // asserts that follow see the new screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tabText(TabLayout tabs, int position) {
        // The tabs use custom views holding R.id.tab_text, so a tab without a custom view would
        // throw here.
        return ((TextView) tabs.getTabAt(position).getCustomView().findViewById(R.id.tab_text)).getText().toString();
    }

    private static void assertSelectedTab(TabLayout tabs, int position) {
        // Checks both TabLayout's own selected position and each custom view's selected flag, so a
        // custom view left out of sync fails the test.
        assertEquals(position, tabs.getSelectedTabPosition());
        for (int i = 0; i < tabs.getTabCount(); i++) {
            assertEquals(i == position, tabs.getTabAt(i).getCustomView().isSelected());
        }
    }
}
