// The reply of App_home_Services.php.
package `in`.torrefen.gogarages.ui.fragment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * services stays null when the key is absent.
 */
class HomeServicesResponse {

    /**
     * Gson reads each element of the "services" array as a HomeService. An empty array gives an
     * empty list, not null.
     */
    @SerializedName("services")
    @Expose
    var services: List<HomeService>? = null
}
