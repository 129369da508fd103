/*
 * Gson model for the car type strings read from the "type_cars" key.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TypeCarResponse {

    @SerializedName("type_cars")
    @Expose
    var typeCars: List<String>? = null

}
