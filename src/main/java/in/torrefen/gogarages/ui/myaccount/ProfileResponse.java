// One element of the App_Customer_profile.php reply.
package in.torrefen.gogarages.ui.myaccount;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson fills the fields from the matching keys. A key the reply lacks leaves its field null, so
 * every getter can return null.
 */
public class ProfileResponse {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("phone")
    @Expose
    private String phone;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
