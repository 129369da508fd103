/*
 * Gson model of one service. The filter dialog also builds one in code with an empty id to stand
 * for "All".
 */
package `in`.torrefen.gogarages.ui.localStores

import com.google.gson.annotations.SerializedName

data class Service(
    @SerializedName("ID")
    var iD: String?,
    @SerializedName("Servicename_english")
    var servicenameEnglish: String?,
    @SerializedName("Servicename_arabic")
    var servicenameArabic: String?
)
