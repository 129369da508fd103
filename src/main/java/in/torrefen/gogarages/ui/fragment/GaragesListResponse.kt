/*
 * Gson model for one garage entry, mapping the JSON keys ShopID and shopname to nullable strings.
 */
package `in`.torrefen.gogarages.ui.fragment

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GaragesListResponse  {

    @SerializedName("ShopID")
    @Expose
     var shopID: String? = null

    @SerializedName("shopname")
    @Expose
     var shopname: String? = null

}
