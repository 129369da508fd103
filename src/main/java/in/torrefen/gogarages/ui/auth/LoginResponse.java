// The server's {"sucess", "message", "userId"} reply. Java so that Kotlin callers can use both
// .message and getMessage().
package in.torrefen.gogarages.ui.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    /**
     * "1" on success, "0" on failure; the key's spelling must match the server.
     */
    @SerializedName("sucess")
    @Expose
    private String sucess;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * The id arrives as a string, not a number.
     */
    @SerializedName("userId")
    @Expose
    private String userId;

    public String getSucess() {
        return sucess;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }
}
