/*
 * Turns the device's last known position into a readable address for RxJava subscribers. The
 * returned Single checks coarse-location permission, asks the fused location client for its cached
 * fix and reverse-geocodes that fix to one address. It emits either the joined address text or an
 * error whose message covers missing permission, no fix, no address or a geocoder I/O failure.
 * Nothing runs until the Single is subscribed.
 */
package `in`.torrefen.gogarages.services

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.io.IOException
import java.util.Locale

class LocationProvider(val context: Context) {
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    @SuppressLint("MissingPermission")
    fun getLastLocation(): Single<String> {
        return Single.create { e: SingleEmitter<String> ->
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // lastLocation gives the cached fix, which may be null when no position is known;
                // that case is handled below.
                fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                    if (location != null) {
                        val geocoder = Geocoder(context, Locale.getDefault())

                        try {
                            val addressList = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                            // No address for the place is passed to the subscriber as an error.
                            if (addressList.isNullOrEmpty()) return@addOnSuccessListener e.onError(Throwable("No address found for your location"))

                            // Empty parts are dropped; for example, a null street with sublocality
                            // "A", locality "B" and admin area "C" gives "A B C".
                            val address = arrayOf(addressList[0].thoroughfare, addressList[0].subLocality, addressList[0].locality, addressList[0].adminArea).filter {
                                !it.isNullOrEmpty()
                            }.joinToString(" ")

                            e.onSuccess(address)
                        } catch (ioException: IOException) {
                            e.onError(ioException)
                        }
                    } else {
                        e.onError(Throwable("Your location settings is turned off"))
                    }
                }
            } else {
                e.onError(Throwable("You haven't given the permissions"))
            }
        }
    }
}
