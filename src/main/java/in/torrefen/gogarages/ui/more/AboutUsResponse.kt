/*
 * Holds the about-us title and description in English and Arabic, as Gson reads them from
 * snake-case JSON keys. A missing key leaves its field null.
 */
package `in`.torrefen.gogarages.ui.more

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AboutUsResponse {

    @SerializedName("title_english")
    @Expose
    var titleEnglish: String? = null
    @SerializedName("title_arabic")
    @Expose
    var titleArabic: String? = null
    @SerializedName("description_english")
    @Expose
    var descriptionEnglish: String? = null
    @SerializedName("description_arabic")
    @Expose
    var descriptionArabic: String? = null
}
