/*
 * Gson model of one place, with the JSON keys "ID", "Areaname_english" and "Areaname_arabic"
 * mapped to nullable properties.
 */
package `in`.torrefen.gogarages.ui.localStores

import com.google.gson.annotations.SerializedName

data class Area(

    @SerializedName("ID") var iD: String?,
    @SerializedName("Areaname_english")
    var areanameEnglish:String?,
    @SerializedName("Areaname_arabic")
    var areanameArabic:String?
) {
}
