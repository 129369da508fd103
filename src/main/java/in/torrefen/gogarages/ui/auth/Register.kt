// The reply of App_create_new_customer.php.
package `in`.torrefen.gogarages.ui.auth

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * sucess is "1" when the account was created, and id is then the new user's id.
 */
class Register {

    @SerializedName("sucess")
    @Expose
    var sucess: String? = null

    @SerializedName("message")
    @Expose
    var message: String? = null

    /**
     * The key is "id" here, where LoginResponse reads "userId".
     */
    @SerializedName("id")
    @Expose
    var id: String? = null
}
