// One company of App_list_all_companies.php, in the shape of LocalStoreResponse.
package `in`.torrefen.gogarages.ui.carDealers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because any key may be absent.
 */
class CarDealerResponse {

    @SerializedName("ID")
    @Expose
    var id: String? = null

    @SerializedName("shopname_english")
    @Expose
    var nameEnglish: String? = null

    @SerializedName("shopname_arabic")
    @Expose
    var nameArabic: String? = null

    @SerializedName("rating")
    @Expose
    var rating: Int? = null

    @SerializedName("sale")
    @Expose
    var sale: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null
}
