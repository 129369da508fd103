/*
 * Shows a Google map on which the user picks a point, and returns a text description of that point
 * to the calling screen. The shared currentLocation holds the chosen point. onCreate seeds it with
 * DEFAULT_LOCATION and requests the map. onMapReady installs the listeners and then asks for fine
 * location permission; once granted, the device's last known location replaces the point. Each map
 * tap or location update goes through setCurrentPositionLocation, which moves the camera and
 * marker, writes the coordinates into the label, and then overwrites them with a reverse-geocoded
 * address when one is found. The button returns the label's text as the RESULT_ADDRESS extra.
 */
package `in`.torrefen.gogarages.ui.locationpicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.single.BasePermissionListener
import com.karumi.dexter.listener.single.CompositePermissionListener
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import java.util.Locale

class LocationPickerActivity : BaseActivity(), OnMapReadyCallback {

    private var currentLocation: Location? = null
    private var mMap: GoogleMap? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var currentMarker: Marker? = null
    /**
     * Updated by the camera move listener, so recentering on a new point keeps whatever zoom the
     * user last chose instead of resetting to DEFAULT_ZOOM.
     */
    private var currentZoom: Float = DEFAULT_ZOOM.toFloat()

    companion object {
        private const val DEFAULT_ZOOM = 12
        val DEFAULT_LOCATION = LatLng(-34.0, 151.0)
        const val RESULT_ADDRESS: String = "RESULT_ADDRESS"

        // Reads the label text that the button stored under RESULT_ADDRESS. The context argument
        // is not used. Returns null when data is null or has no such extra.
        fun getLocation(context: Context, data: Intent?): String? {
            return data?.getStringExtra(RESULT_ADDRESS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        title = "Location"

        // The map is not ready yet, so mMap is null and the camera and marker calls do nothing.
        // Only currentLocation and the label are set here, for example to "-34.0,151.0" before
        // geocoding.
        setNewPosition(DEFAULT_LOCATION, false)

        // Construct a FusedLocationProviderClient.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)

        findViewById<AppCompatButton>(R.id.btnUseLocation).setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra(RESULT_ADDRESS, findViewById<TextView>(R.id.tvLocationAddress).text)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        setDefaultMapSettings()
        currentLocation?.let { loc ->
            val latLng = LatLng(loc.latitude, loc.longitude)
            // The marker could not be added in onCreate because mMap was still null, so it is
            // placed here at the point stored there.
            currentMarker = mMap?.addMarker(MarkerOptions().position((latLng)))
        }
        setCurrentLocation()
    }

    private fun setDefaultMapSettings() {
        mMap?.let { map ->
            map.setOnMapClickListener { pos ->
                setNewPosition(pos, true)
            }
            map.setOnCameraMoveListener {
                // If the user pinches to zoom level 15 and then taps, the camera animates to the
                // tapped point at zoom 15.
                currentZoom = mMap?.cameraPosition?.zoom ?: DEFAULT_ZOOM.toFloat()
            }
            map.uiSettings.isCompassEnabled = false
            map.uiSettings.isMyLocationButtonEnabled = true
            map.uiSettings.isMapToolbarEnabled = false
        }
    }


    private fun setCurrentLocation() {
        val dialogPermissionListener = DialogOnDeniedPermissionListener.Builder
            .withContext(this)
            .withTitle("Location permission")
            .withMessage("Location permission is needed to get current location")
            .withButtonText(android.R.string.ok)
            .build()
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(
                CompositePermissionListener(
                    dialogPermissionListener,
                    object : BasePermissionListener() {
                        override fun onPermissionGranted(response: PermissionGrantedResponse) {
                            // Checked again directly because reading lastLocation requires the
                            // permission. If the check fails, nothing further happens.
                            if (ActivityCompat.checkSelfPermission(
                                    applicationContext,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                fusedLocationClient.lastLocation
                                    .addOnSuccessListener { location: Location? ->
                                        currentLocation = location
                                        setCurrentPositionLocation(false)
                                    }
                            }
                        }
                    }
                )
            )
            .check()
    }

    private fun setNewPosition(latLng: LatLng, animate: Boolean = true) {
        if (currentLocation == null) {
            // The provider name only labels the Location object; only its latitude and longitude
            // are used afterwards.
            currentLocation = Location(LocationManager.NETWORK_PROVIDER)
        }
        currentLocation?.latitude = latLng.latitude
        currentLocation?.longitude = latLng.longitude
        setCurrentPositionLocation(animate)
    }

    private fun setCurrentPositionLocation(animate: Boolean = true) {
        currentLocation?.let { loc ->
            val currentPosition = LatLng(loc.latitude, loc.longitude)
            if (animate) {
                // Map taps animate the camera, while the initial placement and the device fix jump
                // without animation.
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, currentZoom))
            } else {
                mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, currentZoom))
            }
            setNewMapMarker(currentPosition)
            findViewById<TextView>(R.id.tvLocationAddress).text =
                "${currentLocation?.latitude}," + "${currentLocation?.longitude}"
            fetchAndSetAddress()
        }
    }

    private fun setNewMapMarker(latLng: LatLng) {
        if (supportFragmentManager.findFragmentById(R.id.map) != null) {
            // An existing marker is moved. On the first call it is null, so a marker is added, but
            // only once mMap exists.
            currentMarker?.position = latLng
            if (currentMarker == null) {
                currentMarker = mMap?.addMarker(MarkerOptions().position((latLng)))
            }
        }
    }

    private fun fetchAndSetAddress() {
        val loc = currentLocation ?: return
        val geoCoder = Geocoder(this, Locale.getDefault())
        try {
            // Taking [0] of an empty result list throws. The catch below then leaves the
            // coordinate text in the label.
            val address: Address = geoCoder.getFromLocation(loc.latitude, loc.longitude, 1)[0]
            // Joins subLocality, thoroughfare, locality and country name in that order, skipping
            // empty parts, with a comma and tab between parts. For example, an empty subLocality,
            // thoroughfare "A", locality "B" and country "C" give "A,\tB,\tC".
            var address_text = ""
            if (!TextUtils.isEmpty(address.subLocality)) address_text = address.subLocality
            if (!TextUtils.isEmpty(address.thoroughfare)) address_text =
                if (address_text == "") address.thoroughfare
                else address_text + ",\t" + address.thoroughfare
            if (!TextUtils.isEmpty(address.locality)) address_text =
                if (address_text == "") address.locality
                else address_text + ",\t" + address.locality
            if (!TextUtils.isEmpty(address.countryName)) address_text =
                if (address_text == "") address.countryName
                else address_text + ",\t" + address.countryName
            findViewById<TextView>(R.id.tvLocationAddress).text = address_text
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }
}
