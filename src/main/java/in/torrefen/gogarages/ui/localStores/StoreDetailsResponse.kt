/*
 * Gson model for a single store's details. It holds English and Arabic versions of the name,
 * description and address, plus contact fields, coordinates, an image, banners and the store's
 * services. Every field is nullable and stays null when its key is absent from the JSON.
 */
package `in`.torrefen.gogarages.ui.localStores

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StoreDetailsResponse {

    @SerializedName("shopname_english")
    @Expose
    var shopnameEnglish: String? = null

    @SerializedName("shopdescription_english")
    @Expose
    var shopdescriptionEnglish: String? = null

    @SerializedName("shopname_arabic")
    @Expose
    var shopnameArabic: String? = null

    @SerializedName("shopdescription_arabic")
    @Expose
    var shopdescriptionArabic: String? = null

    @SerializedName("mobile")
    @Expose
    var mobile: String? = null

    @SerializedName("phone")
    @Expose
    var phone: String? = null

    @SerializedName("email")
    @Expose
    var email: String? = null

    @SerializedName("website")
    @Expose
    var website: String? = null

    @SerializedName("shopaddress_english")
    @Expose
    var shopaddressEnglish: String? = null

    @SerializedName("shopaddress_arabic")
    @Expose
    var shopaddressArabic: String? = null

    /**
     * The coordinates arrive as strings, so they have to be parsed into numbers before they can be
     * used as a location.
     */
    @SerializedName("shop_latitude")
    @Expose
    var shopLatitude: String? = null

    @SerializedName("shop_longitude")
    @Expose
    var shopLongitude: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    /**
     * Banners and shopServices are plain string lists. Gson leaves them null, not empty, when
     * their keys are missing.
     */
    @SerializedName("Banners")
    @Expose
    var banners: List<String>? = null

    @SerializedName("shop_services")
    @Expose
    var shopServices: List<String>? = null
}
