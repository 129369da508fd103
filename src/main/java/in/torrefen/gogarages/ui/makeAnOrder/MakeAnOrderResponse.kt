/*
 * Holds one company or garage from the make-an-order endpoints. Gson fills it by mapping the
 * server's JSON keys to ID, phone, image, rating, and English and Arabic name and address fields.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MakeAnOrderResponse {
    @Expose
    @SerializedName("ID")
    var id: String? = null

    @Expose
    @SerializedName("shopname_english")
    var nameEnglish: String? = null

    @Expose
    @SerializedName("shopname_arabic")
    var nameArabic: String? = null


    @Expose
    @SerializedName("shopaddress_english")
    var addressEnglish: String? = null

    @Expose
    @SerializedName("shopaddress_arabic")
    var addressArabic: String? = null

    @Expose
    @SerializedName("phone")
    var phone: String? = null

    @Expose
    @SerializedName("image")
    var image: String? = null

    /**
     * Every field is nullable and stays null when its key is missing from the JSON.
     */
    @Expose
    @SerializedName("rating")
    var rating: Int? = null

}
