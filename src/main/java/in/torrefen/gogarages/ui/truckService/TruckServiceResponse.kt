/*
 * Holds one shop record that Gson fills from the JSON keys named in @SerializedName and that
 * Android passes between components as a Parcelable. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them; changing one order without the other shifts values
 * into the wrong fields. The services list is written with writeList and read back into a fresh
 * list using TruckStoreService's class loader, so a null list comes back as an empty one.
 */
package `in`.torrefen.gogarages.ui.truckService

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TruckServiceResponse() : Parcelable {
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

    /**
     * Maps the JSON key "Subservices" and stays null when the key is absent.
     */
    @SerializedName("Subservices")
    @Expose
    var services: ArrayList<TruckStoreService>? = null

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
        // Always assigns a list here, even when zero services were written.
        val list = ArrayList<TruckStoreService>()
        parcel.readList(
            list,
            TruckStoreService::class.java.classLoader
        )
        services = list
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
        parcel.writeList(services)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that a static CREATOR field exists, which Android looks up when recreating
     * this class from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<TruckServiceResponse> {
        override fun createFromParcel(parcel: Parcel): TruckServiceResponse {
            return TruckServiceResponse(parcel)
        }

        override fun newArray(size: Int): Array<TruckServiceResponse?> {
            return arrayOfNulls(size)
        }
    }
}
