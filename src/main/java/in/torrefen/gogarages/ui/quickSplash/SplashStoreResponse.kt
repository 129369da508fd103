/*
 * Holds one store record that Gson parses from JSON, and lets it pass between Android components
 * as a Parcelable. Each field maps to a JSON key through its serialized name. The store has
 * English and Arabic names and addresses, a phone, banner and logo images, an open-status string
 * and a list of vehicles. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, and CREATOR calls that constructor to rebuild instances.
 */
package `in`.torrefen.gogarages.ui.quickSplash

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class SplashStoreResponse() : Parcelable {
    @SerializedName("Shop_ID")
    @Expose
    var shopID: String? = null

    @SerializedName("shopname_english")
    @Expose
    var shopnameEnglish: String? = null

    @SerializedName("shopname_arabic")
    @Expose
    var shopnameArabic: String? = null

    @SerializedName("address_arabic")
    @Expose
    var addressArabic: String? = null

    @SerializedName("address_english")
    @Expose
    var addressEnglish: String? = null

    @SerializedName("phone")
    @Expose
    var phone: String? = null

    @SerializedName("banner_image")
    @Expose
    var bannerImage: String? = null

    @SerializedName("store_opened")
    @Expose
    var storeOpened: String? = null

    @SerializedName("logo")
    @Expose
    var logo: String? = null

    @SerializedName("vehicles")
    @Expose
    var vehicles: ArrayList<QuickSplashVehicle>? = null

    /**
     * The nine string fields are read in the same order writeToParcel writes them. Since all share
     * one type, swapping two lines here would not fail; it would quietly put one field's text into
     * another.
     */
    constructor(parcel: Parcel) : this() {
        shopID = parcel.readString()
        shopnameEnglish = parcel.readString()
        shopnameArabic = parcel.readString()
        addressArabic = parcel.readString()
        addressEnglish = parcel.readString()
        phone = parcel.readString()
        bannerImage = parcel.readString()
        storeOpened = parcel.readString()
        logo = parcel.readString()

        // Parcel items are loaded with the QuickSplashVehicle class loader. vehicles always ends
        // up as a list object after unparceling, never null.
        vehicles = arrayListOf<QuickSplashVehicle>().apply {
            parcel.readList(this, QuickSplashVehicle::class.java.classLoader)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(shopID)
        parcel.writeString(shopnameEnglish)
        parcel.writeString(shopnameArabic)
        parcel.writeString(addressArabic)
        parcel.writeString(addressEnglish)
        parcel.writeString(phone)
        parcel.writeString(bannerImage)
        parcel.writeString(storeOpened)
        parcel.writeString(logo)
        // writeList writes each element with writeValue, so every QuickSplashVehicle must be a
        // type that Parcel can write.
        parcel.writeList(vehicles)
    }

    /**
     * Zero declares that the parcel contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so that Android finds the static field it requires for
     * Parcelable types.
     */
    companion object CREATOR : Parcelable.Creator<SplashStoreResponse> {
        override fun createFromParcel(parcel: Parcel): SplashStoreResponse {
            return SplashStoreResponse(parcel)
        }

        override fun newArray(size: Int): Array<SplashStoreResponse?> {
            return arrayOfNulls(size)
        }
    }

}
