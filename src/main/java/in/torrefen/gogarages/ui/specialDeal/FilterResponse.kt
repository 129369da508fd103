/*
 * Gson model for the filters response: one list of filter labels per language, either of which may
 * be absent.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FilterResponse {
    @SerializedName("filter_arabic")
    @Expose
    var filterArabic: List<String>? = null
    @SerializedName("filter_english")
    @Expose
    var filterEnglish: List<String>? = null
}
