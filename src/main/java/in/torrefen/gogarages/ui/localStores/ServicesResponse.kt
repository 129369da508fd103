/*
 * Gson wrapper for the "Services" array that the filter dialog reads. It is null when the key is
 * missing.
 */
package `in`.torrefen.gogarages.ui.localStores

import com.google.gson.annotations.SerializedName

data class ServicesResponse(
    @SerializedName("Services")
    var services: List<Service>?
)
