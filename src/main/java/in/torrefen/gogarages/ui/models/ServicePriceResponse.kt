/*
 * Carries three service prices as raw strings from JSON. A missing key leaves its field null, so
 * callers must null-check and parse them.
 */
package `in`.torrefen.gogarages.ui.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ServicePriceResponse {
    @SerializedName("Truck_Service_Price")
    @Expose
    var truckServicePrice: String? = null
    @SerializedName("Make_an_Order_Price")
    @Expose
    var makeAnOrderPrice: String? = null
    @SerializedName("Quick_Splash_Price")
    @Expose
    var quickSplashPrice: String? = null
}
