/*
 * Tests My account's three order histories (make, quick and truck) against the Backend. A customer
 * is signed up through the OTP endpoints and logged in by writing its stored login; orders are
 * posted straight to the booking endpoints with HttpURLConnection. The history screen is then
 * opened and its rows checked. Other tests cover rows kept across a tab switch, the network error
 * view whose retry falls back to the empty view, EELViewUtils's empty view, and leaving before a
 * history reply.
 */
package in.torrefen.gogarages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.utils.EELViewUtils;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The three order histories of My account. */
public class HistoryJobsTest extends AppTest {

    /** Posts a form to the backend as the app does (Volley's form body); returns the reply. */
    static String post(String path, String... form) throws IOException {
        // form holds name and value pairs, so its length must be even; for example ("mobile",
        // "9123") becomes "mobile=9123".
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            // URLEncoder turns spaces into '+', so "Acct 91234567" is sent as "Acct+91234567".
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        c.getOutputStream().write(body.toString().getBytes(UTF_8));
        // Reading the reply also sends the request; an error status makes getInputStream throw
        // IOException.
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** A new customer, signed up through the backend's form; returns its id. */
    static String newCustomer(String email, String phone, String password) throws IOException {
        // Asking for a code first makes the backend hold one for this phone, which lastCode then
        // supplies for the signup.
        post("app/App_send_reg_otp.php", "mobile", phone);
        post("app/App_create_new_customer.php", "name", "Acct " + phone, "email", email, "password", password,
                "phone", phone, "otppas", backend.lastCode(phone));
        // The new id is read back from the backend's customer rows by email.
        return backend.stored("customer").stream().filter(c -> email.equals(c.get("email"))).findFirst().get().get("id");
    }

    /** A new customer, logged in as LoginFragment stores it; returns its id. */
    private static String newLoggedInCustomer() throws IOException {
        // "9" and the last seven digits of nanoTime: for example ...1234567 gives "91234567", so
        // each call gets a fresh phone and email.
        String phone = "9" + (System.nanoTime() % 10000000);
        String email = "hist" + phone + "@example.com";
        String id = newCustomer(email, phone, "pw");
        loginAs(id, email, "pw");
        return id;
    }

    /** Books as the booking screens do: the same form, posted to the same endpoint. */
    private static void book(String endpoint, String uid, String car, String remarks, String amount) throws IOException {
        // Every order gets the same fields except car, remarks and amount.
        post(endpoint, "uid", uid, "date", "01-01-2030", "ship_hour", "10:00-11:00", "ship_min", "10:00-11:00",
                "typeofcar", car, "toplace", "Destination to Garage", "yourlocation", "Block 4, Salmiya",
                "garagaesto", "Garage One", "name", "Hist", "phone", "90000000", "email", "h@example.com",
                "remarks", remarks, "payment_method", "Cash on Delivery", "garages", "Garage One",
                "services", "Wash", "amount", amount, "sid", "", "lat", "", "long", "");
    }

    /** Opens My account and the history in that row. */
    private static MainActivity openHistory(int row) {
        MainActivity a = startApp();
        // ivLogin opens My account because a login is stored.
        click(a, R.id.ivLogin);
        click(a, row);
        return a;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // The row at that position must already be laid out, or the holder is null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Two orders of one kind, newest first, with their amount, car, places, remarks, date and time. */
    private static void checkHistory(String kind, String endpoint, int row, int listId) throws IOException {
        String uid = newLoggedInCustomer();
        book(endpoint, uid, "Sedan", "First order", "3.5");
        book(endpoint, uid, "SUV", "Second order", "7.0");
        List<Map<String, String>> stored = backend.stored(kind);
        // The last stored row of this kind is the second booking, the one the list shows first.
        Map<String, String> newest = stored.get(stored.size() - 1);
        MainActivity a = openHistory(row);
        RecyclerView list = shown(a).requireView().findViewById(listId);
        // Waits for the list to be shown with an adapter and exactly the two rows.
        waitFor(() -> list.isShown() && list.getAdapter() != null && list.getChildCount() == 2);
        // The price shows the stored amount followed by " KD".
        assertEquals(newest.get("amount") + " KD", rowText(list, 0, R.id.tvPrice));
        assertEquals("SUV", rowText(list, 0, R.id.tvTypeOfCar));
        assertEquals("Destination to Garage", rowText(list, 0, R.id.tvLocation));
        assertEquals("Block 4, Salmiya", rowText(list, 0, R.id.tvYourLocation));
        assertEquals("Second order", rowText(list, 0, R.id.tvRemarks));
        assertEquals("First order", rowText(list, 1, R.id.tvRemarks));
        // The stored time is an ISO instant; the row shows it in UTC with US month and AM/PM
        // names.
        Instant time = Instant.parse(newest.get("time"));
        assertEquals(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US).withZone(ZoneOffset.UTC).format(time),
                rowText(list, 0, R.id.tvOrderDate));
        assertEquals(DateTimeFormatter.ofPattern("hh:mm a", Locale.US).withZone(ZoneOffset.UTC).format(time),
                rowText(list, 0, R.id.tvOrderTime));
    }

    @Test
    public void makeAnOrderHistoryShowsTheOrders() throws IOException {
        checkHistory("make", "app/App_make_Order.php", R.id.llMakeAnOderDetails, R.id.rvMakeAnOrderHistory);
    }

    @Test
    public void quickSplashHistoryShowsTheOrders() throws IOException {
        checkHistory("quick", "app/App_Quick_Splash.php", R.id.llQuickSplashDetails, R.id.rvQuickSplashHistoryDetails);
    }

    @Test
    public void truckServiceHistoryShowsTheOrders() throws IOException {
        checkHistory("truck", "app/App_Truck_Service.php", R.id.llTruckBookingDetails, R.id.rvTruckBookingHistoryDetails);
    }

    @Test
    public void historiesKeepTheirRowsAfterATabSwitchAndBack() throws IOException {
        String uid = newLoggedInCustomer();
        String[] endpoints = {"app/App_make_Order.php", "app/App_Quick_Splash.php", "app/App_Truck_Service.php"};
        int[] rows = {R.id.llMakeAnOderDetails, R.id.llQuickSplashDetails, R.id.llTruckBookingDetails};
        int[] lists = {R.id.rvMakeAnOrderHistory, R.id.rvQuickSplashHistoryDetails, R.id.rvTruckBookingHistoryDetails};
        MainActivity a = startApp();
        TabLayout tabs = a.findViewById(R.id.bottom_tab_layout);
        click(a, R.id.ivLogin);
        for (int i = 0; i < 3; i++) {
            book(endpoints[i], uid, "Sedan", "First order", "3.5");
            book(endpoints[i], uid, "SUV", "Second order", "7.0");
            click(a, rows[i]);
            int list = lists[i];
            // The list is looked up again on each poll, since the screen's view can be replaced.
            waitFor(() -> ((RecyclerView) shown(a).requireView().findViewById(list)).getChildCount() == 2);
            click(tabs.getTabAt(1).view);
            click(tabs.getTabAt(0).view);
            // Looked up again after returning to the tab, since the view may be new.
            RecyclerView shownList = shown(a).requireView().findViewById(list);
            waitFor(() -> shownList.getAdapter() != null);
            // The adapter still holds both orders after the switch.
            assertEquals(2, shownList.getAdapter().getItemCount());
            // Back returns to My account for the next history.
            a.onBackPressed();
        }
    }

    @Test
    public void noOrdersShowsTheEmptyViewAndRetryAfterANetworkErrorLoads() throws IOException {
        // A new customer with no orders, so a loaded history is empty.
        newLoggedInCustomer();
        MainActivity a = startApp();
        String noData = a.getString(R.string.no_data_title);
        String offline = a.getString(R.string.network_error_title);
        click(a, R.id.ivLogin);
        for (int row : new int[] {R.id.llMakeAnOderDetails, R.id.llQuickSplashDetails, R.id.llTruckBookingDetails}) {
            // Only the first load runs offline, so it fails with the network error view.
            offline(() -> {
                click(a, row);
                waitFor(() -> text(a, offline) != null);
            });
            // Retry runs with the network back and finds no orders, so the empty view replaces the
            // error view.
            click(shown(a).requireView().findViewById(R.id.btnErrorButton));
            waitFor(() -> text(a, noData) != null);
            assertNull(text(a, offline));
            a.onBackPressed();
        }
    }

    /** The empty view shows the texts and button that a screen gives it. */
    @Test
    public void emptyViewShowsTheTextsItIsGiven() {
        FrameLayout main = new FrameLayout(RuntimeEnvironment.getApplication());
        // Built on a bare FrameLayout with a plain view, as a screen would give it.
        EELViewUtils eel = new EELViewUtils(main, new View(main.getContext()));
        eel.setEmptyTitle("No orders yet");
        eel.setEmptyButtonText("Book now", v -> { });
        eel.showEmptyView();
        assertNotNull(text(main, "No orders yet"));
        assertNotNull(text(main, "Book now"));
    }

    @Test
    public void leavingAHistoryBeforeItsReplyDoesNotCrash() throws IOException {
        String uid = newLoggedInCustomer();
        String[] endpoints = {"app/App_make_Order.php", "app/App_Quick_Splash.php", "app/App_Truck_Service.php"};
        String[] histories = {"App_make_order_customer_history", "App_Quick_Splash_cutosmer_history",
                "App_Truck_Service_customer_history"};
        int[] rows = {R.id.llMakeAnOderDetails, R.id.llQuickSplashDetails, R.id.llTruckBookingDetails};
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        for (int i = 0; i < 3; i++) {
            book(endpoints[i], uid, "Sedan", "Order", "3.5");
            int row = rows[i];
            // The history request is held until back has left the screen, and each history is
            // tested in turn.
            replyAfterLeaving(histories[i], () -> click(a, row), () -> MainActivityTest.back(a));
        }
    }
}
