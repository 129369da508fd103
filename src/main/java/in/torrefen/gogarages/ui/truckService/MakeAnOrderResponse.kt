/*
 * Gson model for one dealer in the dealer list response, filled from the JSON keys named in
 * @SerializedName. Every field is nullable and stays null when its key is missing. Names and
 * addresses come as separate English and Arabic fields, and rating is read as a whole number.
 */
package `in`.torrefen.gogarages.ui.truckService

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MakeAnOrderResponse {

    @SerializedName("ShopID")
    @Expose
    var shopID: String? = null

    @SerializedName("shopname_english")
    @Expose
    var shopnameEnglish: String? = null

    @SerializedName("shopname_arabic")
    @Expose
    var shopnameArabic: String? = null

    @SerializedName("shopaddress_english")
    @Expose
    var shopaddressEnglish: String? = null

    @SerializedName("shopaddress_arabic")
    @Expose
    var shopaddressArabic: String? = null

    @SerializedName("rating")
    @Expose
    var rating: Int? = null

    @SerializedName("phone")
    @Expose
    var phone: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

}
