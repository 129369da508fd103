/*
 * Tests the map picker and the current-location fill on the make-an-order screen without Play
 * services. DeviceFusedLocation answers with the LocationManager's last GPS location and
 * DeviceGeocoder with the static address or nothing. mapEngine builds proxies for the map delegate
 * interfaces that write each call into one shared map, which the tests read to see marker
 * positions and to fetch the map-click listener. Each test sets address, permissions and any
 * device location before opening the screen, since the screen asks for them when it opens.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.locationpicker.LocationPickerActivity;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 24 and 25: the map picker and the current location. The device's Play services location and
 * geocoder stand in through the shadows below; the map engine through mapEngine.
 */
@Config(shadows = {LocationTest.DeviceFusedLocation.class, LocationTest.DeviceGeocoder.class})
public class LocationTest extends AppTest {
    // Shared between the tests and DeviceGeocoder; null makes the geocoder find nothing.
    static Address address;

    @Test
    public void addressPickedOnMapFillsMakeAnOrder() throws Exception {
        // Both location permissions are granted so the screen goes straight to work without
        // starting Dexter's prompt.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        address = null;
        MainActivity activity = startApp();
        click(activity, R.id.rlMakeAnOrder);
        click(activity, R.id.btnChangeLocation);
        // The picker is started for a result; the same intent builds the picker and later matches
        // its result back to this request.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, started).setup().get();
        Map<String, Object> map = new HashMap<>();
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) mapEngine(ICameraUpdateFactoryDelegate.class, map));
        picker.onMapReady(new GoogleMap((IGoogleMapDelegate) mapEngine(IGoogleMapDelegate.class, map)));
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = picker.findViewById(R.id.tvLocationAddress);
        // Before any tap the marker sits at (-34.0, 151.0) and, with no address, the label falls
        // back to the coordinates "-34.0,151.0".
        assertEquals(new LatLng(-34.0, 151.0), map.get("setPosition"));
        assertEquals("-34.0,151.0", label.getText().toString());

        // With an address now set, the recorded click listener is fired for (29.33, 48.07), as a
        // tap on the map would.
        address = address("Salmiya", "Salem Al Mubarak St", "Hawalli", "Hawalli", "Kuwait");
        ((zzaj) map.get("setOnMapClickListener")).onMapClick(new LatLng(29.33, 48.07));
        // The marker proxy recorded its setPosition call, so the marker moved to the tapped point.
        assertEquals(new LatLng(29.33, 48.07), map.get("setPosition"));
        // The label joins four parts with a comma and a tab; Hawalli appears once although both
        // locality and admin area hold it.
        assertEquals("Salmiya,\tSalem Al Mubarak St,\tHawalli,\tKuwait", label.getText().toString());
        click(picker.findViewById(R.id.btnUseLocation));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the activity by hand, since the two were built as
        // separate Robolectric activities.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Salmiya,\tSalem Al Mubarak St,\tHawalli,\tKuwait",
                ((TextView) shown(activity).requireView().findViewById(R.id.etGetLocation)).getText().toString());
    }

    @Test
    public void currentLocationFillsMakeAnOrder() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        address = address("Sharq", "Gulf Road", "Kuwait City", "Al Asimah", "Kuwait");
        deviceAt(29.3759, 47.9774);
        MainActivity activity = startApp();
        click(activity, R.id.rlMakeAnOrder);
        TextView field = shown(activity).requireView().findViewById(R.id.etGetLocation);
        // This field joins street, sub-locality, locality and admin area with spaces and leaves
        // out the country: "Gulf Road Sharq Kuwait City Al Asimah".
        waitFor(() -> "Gulf Road Sharq Kuwait City Al Asimah".contentEquals(field.getText()));
    }

    @Test
    public void currentLocationWithNoAddressSaysSo() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        address = null;
        deviceAt(29.3759, 47.9774);
        MainActivity activity = startApp();
        click(activity, R.id.rlMakeAnOrder);
        waitForToast("No address found for your location");
    }

    @Test
    public void currentLocationMessages() {
        address = null;
        MainActivity activity = startApp();
        click(activity, R.id.rlMakeAnOrder);
        // No permission: Dexter asks, the user denies, the screen's explanation shows.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location permission is needed to fetch your current location",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Granted later, back on the screen from another tab, but the device has no fix.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        TabLayout tabs = activity.findViewById(R.id.bottom_tab_layout);
        // Leaving for tab 1 and coming back makes the screen ask for the location again, now with
        // permission.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        // No location was ever simulated, so getLastLocation resolves with null here.
        waitForToast("Your location settings is turned off");
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void deviceAt(double lat, double lng) {
        // A GPS location stamped with the current time; simulateLocation makes it the manager's
        // last known GPS location, which DeviceFusedLocation returns.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private static Address address(String subLocality, String street, String locality, String admin, String country) {
        Address a = new Address(Locale.US);
        a.setSubLocality(subLocality);
        a.setThoroughfare(street);
        a.setLocality(locality);
        a.setAdminArea(admin);
        a.setCountryName(country);
        return a;
    }

    /** The map engine Play services would load, as far as the picker uses it; keeps each call's first argument. */
    private static Object mapEngine(Class<?> type, Map<String, Object> calls) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Each call is recorded by method name with its first argument, or null for calls
            // without arguments; a later call of the same name overwrites the earlier entry.
            Object arg = args == null ? null : args[0];
            calls.put(method.getName(), arg);
            switch (method.getName()) {
                case "getUiSettings":
                    // UI settings calls get their own proxy writing into the same map.
                    return mapEngine(IUiSettingsDelegate.class, calls);
                case "addMarker":
                    // The marker's start position is stored under setPosition, and the marker is
                    // itself a proxy, so its later setPosition calls update the same entry.
                    calls.put("setPosition", ((MarkerOptions) arg).getPosition());
                    return mapEngine(zzt.class, calls);
                case "newLatLngZoom":
                    // Wraps the target so newLatLngZoom hands back a non-null object.
                    return ObjectWrapper.wrap(arg);
                default:
                    // Every other method returns null, which a proxy can do only for methods
                    // returning an object or void; one returning a primitive would throw
                    // NullPointerException.
                    return null;
            }
        });
    }

    /** The device's fused location: the last fix its LocationManager has. */
    @Implements(FusedLocationProviderClient.class)
    public static class DeviceFusedLocation {
        @Implementation
        public Task<Location> getLastLocation() {
            LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
            // A completed Task holding the last GPS location, or null when none was simulated.
            return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    /** The device's geocoder: knows the one address the test sets. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // max is not used; at most one address ever comes back.
            return address == null ? Collections.emptyList() : Collections.singletonList(address);
        }
    }
}
