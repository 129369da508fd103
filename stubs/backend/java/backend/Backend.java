// Stand-in for the app's PHP backend (AppUtils.API_URL, reached through the system property
// "gogarages.api_url"): a small HTTP server on loopback, built on the JDK's own server, that answers
// the app's requests from the seed data in seed.json and its own state for the run. SMS codes and
// mails are written to System.out and kept for tests (lastCode, stored("mail")).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {

    /** Answers one request; returns a Reply, or any other object to send as JSON with status 200. */
    private interface Route {
        Object handle(Map<String, String> p) throws IOException;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final DateTimeFormatter HISTORY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SLOT_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final Map<String, String> RESULT_PAGES = Map.of(
            "quick", "app/result.php", "truck", "app/truckresult.php", "make", "app/makeanorderresult.php");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Random random = new Random();
    private final HttpServer server;
    private final JsonObject seed;
    private final List<JsonObject> shops = new ArrayList<>();
    private final Map<String, Route> routes = new HashMap<>();
    // Everything posted and kept, by kind: customer, address, quick, truck, make, service, deal,
    // review, contact, partner, fcm, mail. Each record is the posted form plus "id" and "time".
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private int nextId = 100;
    private int failStatus;

    private Backend(int port) throws IOException {
        try (Reader r = new InputStreamReader(Backend.class.getResourceAsStream("seed.json"), UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        seed.getAsJsonArray("shops").forEach(e -> shops.add(e.getAsJsonObject()));
        seed.getAsJsonArray("customers").forEach(e -> {
            Map<String, String> c = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(f -> c.put(f.getKey(), f.getValue().getAsString()));
            c.put("time", Instant.now().toString());
            list("customer").add(c);
        });
        addRoutes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(pool);
        server.start();
    }

    // ---- API for tests and the start command ----

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port). */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    /** The base URL, "http://127.0.0.1:PORT/", for the property gogarages.api_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** Marks a booking paid by its id (the "order" of its pay_url, also "id" in stored(kind)). */
    public synchronized void markPaid(String orderId) {
        paid.add(orderId);
    }

    /** Copies of the records of one kind (see the records field), oldest first. */
    public synchronized List<Map<String, String>> stored(String kind) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : list(kind)) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    /** The next request, whatever it is, is answered with this HTTP status. */
    public synchronized void failNext(int httpStatus) {
        failStatus = httpStatus;
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in backend at " + backend.url());
    }

    // ---- routes ----

    private void addRoutes() {
        routes.put("app/App_home_Services.php", p -> seed.get("home_services"));
        routes.put("app/App_home_Ad.php", p -> obj("ad_image", images(seed.getAsJsonArray("ads"), "image"),
                "big_ad", images(seed.getAsJsonArray("ads"), "big")));
        routes.put("app/App_get_mobile_version.php", p -> seed.get("version"));
        routes.put("app/App_get_types_cars.php", p -> List.of(obj("type_cars", seed.get("car_types"))));
        routes.put("app/App_get_Service_Price.php", p -> seed.get("prices"));
        routes.put("app/App_get_services.php", p -> seed.get("services"));
        routes.put("app/App_get_places.php", p -> seed.get("areas"));
        routes.put("app/App_get_Deals_filters.php", p -> seed.get("deal_filters"));
        routes.put("app/App_get_Aboutus.php", p -> List.of(page("1", "")));
        routes.put("app/App_get_privacy_policy.php", p -> List.of(page("2", "")));
        routes.put("app/App_get_terms_of_use.php", p -> List.of(page("3", "")));
        routes.put("pages-mobile.php", p -> pageHtml(p, false));
        routes.put("arabic/pages-mobile.php", p -> pageHtml(p, true));

        routes.put("app/App_send_reg_otp.php", this::sendCode);
        routes.put("app/App_send_login_otp.php", this::sendCode);
        routes.put("app/App_create_new_customer.php", this::register);
        routes.put("app/App_login.php", this::login);
        routes.put("app/App_otp_login.php", this::otpLogin);
        routes.put("app/App_Fb_login.php", p -> socialLogin(p, "fbid"));
        routes.put("app/App_google_login.php", p -> socialLogin(p, "google_id"));
        routes.put("app/App_forgot_Password.php", this::forgotPassword);
        routes.put("app/App_Customer_profile.php", this::profile);
        routes.put("app/App_customer_save_profile.php", this::saveProfile);
        routes.put("app/App_customer_change_password.php", this::changePassword);

        routes.put("app/App_get_all_savedaddress.php", p -> find("address", a -> p.get("uid").equals(a.get("uid"))));
        routes.put("app/App_save_address.php", p -> {
            Map<String, String> a = add("address", p);
            a.put("sid", a.get("id"));
            return ok("Address saved");
        });
        routes.put("app/App_update_savedaddress.php", this::updateAddress);

        routes.put("app/App_splash_stores.php", p -> bookingStores("splash", "vehicles", p));
        routes.put("app/App_truck_Stores.php", p -> bookingStores("truck", "Subservices", p));
        routes.put("app/App_schedules_timings.php", this::timings);
        routes.put("app/App_Quick_Splash.php", p -> book("quick", p));
        routes.put("app/App_Truck_Service.php", p -> book("truck", p));
        routes.put("app/App_make_Order.php", p -> book("make", p));
        routes.put("app/pay.php", this::payPage);
        RESULT_PAGES.forEach((kind, path) -> routes.put(path, p -> paymentResult(kind, p)));
        routes.put("app/App_Quick_Splash_cutosmer_history.php", p -> history("quick", p));
        routes.put("app/App_Truck_Service_customer_history.php", p -> history("truck", p));
        routes.put("app/App_make_order_customer_history.php", p -> history("make", p));

        routes.put("app/App_make_order_companies.php", p -> dealers("company", "ID"));
        routes.put("app/App_make_order_garages.php", p -> dealers("garage", "ID"));
        routes.put("app/App_make_an_order_dealers.php", p -> dealers("dealer", "ShopID"));
        routes.put("app/App_truck_service_dealers.php", p -> dealers("truck", "ShopID"));
        routes.put("app/App_quick_splash_dealers.php", p -> dealers("splash", "ShopID"));
        routes.put("app/App_service_book.php", p -> keep("service", p, "Your booking request has been sent"));
        routes.put("app/App_list_all_stores.php", p -> listShops(p, "store"));
        routes.put("app/App_list_all_companies.php", p -> listShops(p, "company", "dealer"));
        routes.put("app/App_Store_Details.php", this::storeDetails);
        routes.put("app/App_Add_Review.php", this::addReview);
        routes.put("app/App_Special_Deals.php", this::deals);
        routes.put("app/App_Speals_Deals_Enquiry.php", p -> keep("deal", p, "Thank you, the store will contact you"));

        routes.put("app/App_contact.php", p -> keep("contact", p, "Thank you, we will get back to you soon"));
        routes.put("app/App_becomepartner.php", p -> keep("partner", p, "Thank you, our team will contact you"));
        routes.put("app/App_fcm_register.php", p -> {
            add("fcm", p);
            return obj("success", "true");
        });
    }

    // ---- customers ----

    private Object sendCode(Map<String, String> p) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(p.get("mobile"), code);
        System.out.println("[backend] SMS to " + p.get("mobile") + ": your GoGarages code is " + code);
        return ok("Verification code sent");
    }

    private Object register(Map<String, String> p) {
        if (customer("email", p.get("email")) != null || customer("phone", p.get("phone")) != null) {
            return json(422, fail("Already Registered"));
        }
        if (!p.get("otppas").equals(codes.get(p.get("phone")))) return fail("Invalid verification code");
        Map<String, String> c = add("customer", p);
        c.remove("otppas");
        return obj("sucess", "1", "message", "Registration successful", "id", c.get("id"));
    }

    private Object login(Map<String, String> p) {
        Map<String, String> c = customer("email", p.get("email"));
        if (c == null || c.get("password").isEmpty() || !c.get("password").equals(p.get("password"))) {
            return fail("Invalid email or password");
        }
        return loggedIn(c);
    }

    private Object otpLogin(Map<String, String> p) {
        Map<String, String> c = customer("phone", p.get("mobile"));
        if (c == null || !p.get("otppas").equals(codes.get(p.get("mobile")))) return fail("Invalid mobile number or code");
        return loggedIn(c);
    }

    /** Facebook and Google: finds the customer by email, or creates one. */
    private Object socialLogin(Map<String, String> p, String idKey) {
        Map<String, String> c = customer("email", p.get("email"));
        if (c == null) {
            c = add("customer", p);
            c.put("password", "");
        }
        c.put(idKey, p.get(idKey));
        return loggedIn(c);
    }

    private Object forgotPassword(Map<String, String> p) {
        Map<String, String> c = customer("email", p.get("email"));
        if (c == null) return fail("No account with this email");
        c.put("password", String.format("%06d", random.nextInt(1000000)));
        mail(c.get("email"), "Your new GoGarages password is " + c.get("password"));
        return ok("A new password has been sent to your email");
    }

    private Object profile(Map<String, String> p) {
        Map<String, String> c = customer("id", p.get("Userid"));
        if (c == null) return json(404, List.of());
        return List.of(obj("name", c.get("name"), "email", c.get("email"), "phone", c.get("phone")));
    }

    private Object saveProfile(Map<String, String> p) {
        Map<String, String> c = customer("id", p.get("Userid"));
        if (c == null) return fail("Customer not found");
        for (String k : List.of("name", "email", "phone")) c.put(k, p.get(k));
        return ok("Profile saved");
    }

    private Object changePassword(Map<String, String> p) {
        Map<String, String> c = customer("id", p.get("Userid"));
        if (c == null || !c.get("password").equals(p.get("current_password"))) return fail("Current password is wrong");
        c.put("password", p.get("new_password"));
        return ok("Password changed");
    }

    private Map<String, String> customer(String key, String value) {
        List<Map<String, String>> found = find("customer", c -> !value.isEmpty() && value.equalsIgnoreCase(c.get(key)));
        return found.isEmpty() ? null : found.get(0);
    }

    private static Object loggedIn(Map<String, String> c) {
        return obj("sucess", "1", "message", "Welcome " + c.get("name"), "userId", c.get("id"));
    }

    private void mail(String to, String message) {
        System.out.println("[backend] Mail to " + to + ": " + message);
        Map<String, String> m = new HashMap<>();
        m.put("email", to);
        m.put("message", message);
        add("mail", m);
    }

    private Object updateAddress(Map<String, String> p) {
        List<Map<String, String>> found = find("address", a -> p.get("sid").equals(a.get("sid")) && p.get("uid").equals(a.get("uid")));
        if (found.isEmpty()) return fail("Address not found");
        found.get(0).putAll(p);
        return ok("Address updated");
    }

    // ---- shops, bookings and payment ----

    /** Quick splash or truck stores with their services, selected by the search text. */
    private Object bookingStores(String kind, String servicesKey, Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        for (JsonObject s : shops(p, kind)) {
            rows.add(obj("Shop_ID", str(s, "ID"), "shopname_english", str(s, "shopname_english"),
                    "shopname_arabic", str(s, "shopname_arabic"), "address_english", str(s, "shopaddress_english"),
                    "address_arabic", str(s, "shopaddress_arabic"), "phone", str(s, "phone"),
                    "banner_image", image(str(s, "banner_image")), "store_opened", str(s, "store_opened"),
                    "logo", image(str(s, "logo")), servicesKey, s.get(servicesKey)));
        }
        return rows;
    }

    /** The pickers' shop cards; idKey is "ID" or "ShopID". */
    private Object dealers(String kind, String idKey) {
        List<Object> rows = new ArrayList<>();
        for (JsonObject s : shops(new HashMap<>(), kind)) {
            rows.add(obj(idKey, str(s, "ID"), "shopname_english", str(s, "shopname_english"),
                    "shopname_arabic", str(s, "shopname_arabic"), "shopaddress_english", str(s, "shopaddress_english"),
                    "shopaddress_arabic", str(s, "shopaddress_arabic"), "phone", str(s, "phone"),
                    "image", image(str(s, "image")), "rating", rating(s)));
        }
        return rows;
    }

    /** Local stores or companies, selected by search text, service id and area id ("place"). */
    private Object listShops(Map<String, String> p, String... kinds) {
        List<Object> rows = new ArrayList<>();
        for (JsonObject s : shops(p, kinds)) {
            if (!p.get("service").isEmpty() && !s.getAsJsonArray("services").contains(new JsonPrimitive(p.get("service")))) continue;
            if (!p.get("place").isEmpty() && !p.get("place").equals(str(s, "area"))) continue;
            rows.add(obj("ID", str(s, "ID"), "shopname_english", str(s, "shopname_english"),
                    "shopname_arabic", str(s, "shopname_arabic"), "rating", rating(s), "sale", str(s, "sale"),
                    "image", image(str(s, "image"))));
        }
        return rows;
    }

    private Object storeDetails(Map<String, String> p) {
        JsonObject s = shop(p.get("shopID"));
        if (s == null) return json(404, fail("Store not found"));
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : List.of("shopname_english", "shopname_arabic", "shopdescription_english", "shopdescription_arabic",
                "mobile", "phone", "email", "website", "shopaddress_english", "shopaddress_arabic", "shop_latitude", "shop_longitude")) {
            d.put(k, str(s, k));
        }
        d.put("image", image(str(s, "image")));
        List<String> banners = new ArrayList<>();
        s.getAsJsonArray("Banners").forEach(b -> banners.add(image(b.getAsString())));
        d.put("Banners", banners);
        List<String> names = new ArrayList<>();
        for (JsonElement service : seed.getAsJsonObject("services").getAsJsonArray("Services")) {
            if (s.getAsJsonArray("services").contains(service.getAsJsonObject().get("ID"))) {
                names.add(str(service.getAsJsonObject(), "Servicename_english"));
            }
        }
        d.put("shop_services", names);
        return d;
    }

    /** Keeps the review and folds its rating into the store's average rating. */
    private Object addReview(Map<String, String> p) {
        JsonObject s = shop(p.get("storeid"));
        if (s == null) return fail("Store not found");
        int stars;
        try {
            stars = Integer.parseInt(p.get("rating"));
        } catch (NumberFormatException e) {
            return fail("Invalid rating");
        }
        int reviews = s.get("reviews").getAsInt();
        s.addProperty("rating", (s.get("rating").getAsDouble() * reviews + stars) / (reviews + 1));
        s.addProperty("reviews", reviews + 1);
        add("review", p);
        return ok("Thank you for your review");
    }

    /** Hourly slots between the garage's opening and closing time, for the next days. */
    private Object timings(Map<String, String> p) {
        JsonObject s = shop(p.get("garage"));
        JsonObject hours = s != null && s.has("open") ? s : seed.getAsJsonObject("hours");
        LocalTime open = LocalTime.parse(str(hours, "open"));
        LocalTime close = LocalTime.parse(str(hours, "close"));
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Kuwait"));
        List<Object> days = new ArrayList<>();
        for (int d = 1; d <= seed.get("days").getAsInt(); d++) {
            List<String> slots = new ArrayList<>();
            for (LocalTime t = open; !t.plusHours(1).isAfter(close) && t.isBefore(close); t = t.plusHours(1)) {
                slots.add(t + "-" + t.plusHours(1));
            }
            days.add(obj("Date_title", today.plusDays(d).format(SLOT_DATE), "time_slots", slots));
        }
        return days;
    }

    /** Stores a booking; one paid by "knet" gets a pay_url of its own. */
    private Object book(String kind, Map<String, String> p) {
        Map<String, String> b = add(kind, p);
        if (kind.equals("make")) b.put("amount", str(seed.getAsJsonObject("prices"), "Make_an_Order_Price"));
        boolean knet = "knet".equals(p.get("payment_method"));
        return obj("sucess", "1", "message", knet ? "Your order is saved, please pay to confirm it" : "Your order has been placed",
                "pay_url", knet ? url() + "app/pay.php?order=" + b.get("id") + "&type=" + kind : "");
    }

    /** The billing page: shows the order and leads to its result URL. */
    private Object payPage(Map<String, String> p) {
        String kind = p.get("type");
        List<Map<String, String>> found = !RESULT_PAGES.containsKey(kind) ? List.of()
                : find(kind, b -> p.get("order").equals(b.get("id")) && "knet".equals(b.get("payment_method")));
        if (found.isEmpty()) return html(404, "Payment", "<p>Unknown order</p>");
        String result = url() + RESULT_PAGES.get(kind) + "?order=" + p.get("order");
        return html(200, "KNET payment", "<p>Order " + p.get("order") + ": " + found.get(0).get("amount") + " KD</p>"
                + "<p><a id=\"pay\" href=\"" + result + "\">Pay</a></p>");
    }

    private Object paymentResult(String kind, Map<String, String> p) {
        boolean done = paid.contains(p.get("order")) && !find(kind, b -> p.get("order").equals(b.get("id"))).isEmpty();
        return done ? ok("Payment received") : fail("Payment not received");
    }

    /** The customer's bookings of one kind, newest first. */
    private Object history(String kind, Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        for (Map<String, String> b : find(kind, b -> p.get("Userid").equals(b.get("uid")))) {
            rows.add(0, obj("ID", b.get("id"), "Garage", b.get("garagaesto"), "yourlocation", b.get("yourlocation"),
                    "Toplace", b.get("toplace"), "Amount", b.get("amount"),
                    "Date_time", HISTORY_TIME.format(Instant.parse(b.get("time"))), "Typeofcar", b.get("typeofcar"),
                    "Remarks", b.get("remarks"), "Method", b.get("payment_method")));
        }
        return rows;
    }

    /** Special deals: all, or those matching the search text or the filter label (either language). */
    private Object deals(Map<String, String> p) {
        String search = p.get("search").toLowerCase();
        JsonObject filters = seed.getAsJsonObject("deal_filters");
        List<Object> rows = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("deals")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject s = shop(str(d, "shop"));
            int f = d.get("filter").getAsInt();
            if (!p.get("filter").isEmpty() && !p.get("filter").equals(filters.getAsJsonArray("filter_english").get(f).getAsString())
                    && !p.get("filter").equals(filters.getAsJsonArray("filter_arabic").get(f).getAsString())) continue;
            Map<String, Object> row = obj("shopname_english", str(s, "shopname_english"), "shopname_arabic", str(s, "shopname_arabic"));
            for (String k : d.keySet()) {
                if (k.startsWith("promo")) row.put(k, str(d, k));
            }
            if (!search.isEmpty() && row.values().stream().noneMatch(v -> v.toString().toLowerCase().contains(search))) continue;
            row.put("datevalid_from", str(d, "datevalid_from"));
            row.put("datevalid_to", str(d, "datevalid_to"));
            row.put("phone", str(s, "phone"));
            row.put("shop_thumbimage", image(str(d, "image")));
            row.put("shop_latitude", str(s, "shop_latitude"));
            row.put("shop_longitude", str(s, "shop_longitude"));
            rows.add(row);
        }
        return rows;
    }

    private List<JsonObject> shops(Map<String, String> p, String... kinds) {
        String search = p.getOrDefault("search", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : shops) {
            boolean kind = false;
            for (String k : kinds) kind |= s.getAsJsonArray("kinds").contains(new JsonPrimitive(k));
            if (kind && (str(s, "shopname_english").toLowerCase().contains(search) || str(s, "shopname_arabic").contains(search))) {
                found.add(s);
            }
        }
        return found;
    }

    private JsonObject shop(String id) {
        for (JsonObject s : shops) if (str(s, "ID").equals(id)) return s;
        return null;
    }

    private static int rating(JsonObject shop) {
        return (int) Math.round(shop.get("rating").getAsDouble());
    }

    // ---- pages and images ----

    private Map<String, Object> page(String id, String name) {
        for (JsonElement e : seed.getAsJsonArray("pages")) {
            JsonObject pg = e.getAsJsonObject();
            if (str(pg, "id").equals(id) || str(pg, "page").equals(name)) {
                return obj("title_english", str(pg, "title_english"), "title_arabic", str(pg, "title_arabic"),
                        "description_english", str(pg, "description_english"), "description_arabic", str(pg, "description_arabic"));
            }
        }
        return null;
    }

    private Object pageHtml(Map<String, String> p, boolean arabic) {
        Map<String, Object> pg = page(p.get("id"), p.get("page"));
        if (pg == null) return html(404, "Not found", "<p>Not found</p>");
        String lang = arabic ? "_arabic" : "_english";
        return html(200, (String) pg.get("title" + lang), (arabic ? "<div dir=\"rtl\">" : "<div>")
                + "<h1>" + pg.get("title" + lang) + "</h1><p>" + pg.get("description" + lang) + "</p></div>");
    }

    /** A small PNG of one colour, chosen from the name. */
    private static Reply png(String name) throws IOException {
        int size = 64;
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        byte[] rows = new byte[size * (1 + size * 3)];
        for (int i = 0; i < rows.length; i++) {
            int x = i % (1 + size * 3);
            rows[i] = x == 0 ? 0 : (byte) (rgb >> (16 - (x - 1) % 3 * 8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2);
        chunk(out, "IHDR", header.array());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(data)) {
            z.write(rows);
        }
        chunk(out, "IDAT", data.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(UTF_8));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(UTF_8));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private String image(String name) {
        return name.isEmpty() ? "" : url() + "images/" + name + ".png";
    }

    private List<String> images(Iterable<JsonElement> items, String key) {
        List<String> urls = new ArrayList<>();
        items.forEach(e -> urls.add(image(str(e.getAsJsonObject(), key))));
        return urls;
    }

    // ---- HTTP and shared helpers ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1).trim();
            // A missing parameter reads as "".
            Map<String, String> p = new HashMap<String, String>() {
                @Override
                public String get(Object key) {
                    return getOrDefault(key, "");
                }
            };
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
            Reply reply;
            synchronized (this) {
                Route route = routes.get(path);
                if (failStatus != 0) {
                    reply = json(failStatus, fail("Server error"));
                    failStatus = 0;
                } else if (path.startsWith("images/")) {
                    reply = png(path);
                } else if (route == null) {
                    reply = json(404, fail("Unknown endpoint " + path));
                } else {
                    Object result = route.handle(p);
                    reply = result instanceof Reply ? (Reply) result : json(200, result);
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(UTF_8));
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    /** Stores a copy of the form under a kind with a new "id" and the "time" (UTC); returns the copy. */
    private Map<String, String> add(String kind, Map<String, String> form) {
        Map<String, String> r = new LinkedHashMap<>(form);
        r.put("id", String.valueOf(nextId++));
        r.put("time", Instant.now().toString());
        list(kind).add(r);
        return r;
    }

    private Object keep(String kind, Map<String, String> p, String message) {
        add(kind, p);
        return ok(message);
    }

    private List<Map<String, String>> list(String kind) {
        return records.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private List<Map<String, String>> find(String kind, Predicate<Map<String, String>> test) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> r : list(kind)) if (test.test(r)) found.add(r);
        return found;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, Object> ok(String message) {
        return obj("sucess", "1", "message", message);
    }

    private static Map<String, Object> fail(String message) {
        return obj("sucess", "0", "message", message);
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }
}
