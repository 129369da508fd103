/*
 * Gson wrapper for a response whose "Areas" array holds Area items. The list is null when the key
 * is absent.
 */
package `in`.torrefen.gogarages.ui.localStores

import com.google.gson.annotations.SerializedName

data class PlacesResponse(
    @SerializedName("Areas")
    var areas: List<Area>?
)
