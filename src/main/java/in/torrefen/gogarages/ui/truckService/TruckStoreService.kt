// One item of a truck store's "Subservices". The keys are those of QuickSplashVehicle.
package `in`.torrefen.gogarages.ui.truckService

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * name and price are non-null, "" when the key is absent; price is a number as a string.
 */
class TruckStoreService() : Parcelable {
    /**
     * Only name and price are non-null. The Arabic texts and the descriptions may be null, and
     * they are parcelled as null.
     */
    @SerializedName("Services_name")
    @Expose
    var name: String = ""

    @SerializedName("Services_name_ar")
    @Expose
    var nameArabic: String? = null

    @SerializedName("price")
    @Expose
    var price: String = ""

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("descriptionar")
    @Expose
    var descriptionArabic: String? = null

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        // The elvis keeps the non-null type even if the parcel holds null for this slot.
        name = parcel.readString() ?: ""
        nameArabic = parcel.readString()
        price = parcel.readString() ?: ""
        description = parcel.readString()
        descriptionArabic = parcel.readString()
    }

    /**
     * The write order must match the read order in the Parcel constructor. Adding a field means
     * adding it at the same place in both, or every later field is read into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(nameArabic)
        parcel.writeString(price)
        parcel.writeString(description)
        parcel.writeString(descriptionArabic)
    }

    override fun describeContents(): Int {
        // Returns 0 because none of the fields is a file descriptor.
        return 0
    }

    /**
     * A companion object named CREATOR becomes the static CREATOR field that Android's Parcelable
     * contract looks up by name.
     */
    companion object CREATOR : Parcelable.Creator<TruckStoreService> {
        override fun createFromParcel(parcel: Parcel): TruckStoreService {
            return TruckStoreService(parcel)
        }

        override fun newArray(size: Int): Array<TruckStoreService?> {
            // Returns an array of nulls that the caller fills.
            return arrayOfNulls(size)
        }
    }
}
