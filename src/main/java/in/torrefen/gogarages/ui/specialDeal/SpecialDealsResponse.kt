/*
 * Holds one special deal as Gson fills it from the server's JSON, mapping each field by its
 * SerializedName key. Those strings must stay equal to the server's keys, while the Kotlin names
 * can change freely. Every field is a nullable String that defaults to null, so a key missing from
 * the reply leaves its field null. @Expose only takes effect if the Gson instance is set to
 * exclude fields without it.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SpecialDealsResponse {
    @SerializedName("phone")
    @Expose
    var phone: String? = null

    @SerializedName("promoname_english")
    @Expose
    var promonameEnglish: String? = null

    @SerializedName("promoname_arabic")
    @Expose
    var promonameArabic: String? = null

    @SerializedName("shopname_english")
    @Expose
    var shopnameEnglish: String? = null

    @SerializedName("shopname_arabic")
    @Expose
    var shopnameArabic: String? = null

    @SerializedName("promo_title_arabic")
    @Expose
    var promoTitleArabic: String? = null

    @SerializedName("promo_title_english")
    @Expose
    var promoTitleEnglish: String? = null

    @SerializedName("promo_shortdesciption_arabic")
    @Expose
    var promoShortdesciptionArabic: String? = null

    @SerializedName("promo_shortdesciption_english")
    @Expose
    var promoShortdesciptionEnglish: String? = null

    @SerializedName("promo_description_english")
    @Expose
    var promoDescriptionEnglish: String? = null

    @SerializedName("promo_description_arabic")
    @Expose
    var promoDescriptionArabic: String? = null

    /**
     * Both validity dates are kept as raw strings, and nothing here parses them.
     */
    @SerializedName("datevalid_from")
    @Expose
    var dateValidFrom: String? = null

    @SerializedName("datevalid_to")
    @Expose
    var dateValidTo: String? = null

    @SerializedName("shop_thumbimage")
    @Expose
    var shopThumbimage: String? = null

    @SerializedName("shop_latitude")
    @Expose
    var shopLatitude: String? = null

    @SerializedName("shop_longitude")
    @Expose
    var shopLongitude: String? = null
}
