/*
 * Login answer parsed by Gson from the server's JSON keys Token and Useruuid.
 */
package app.session;

import com.google.gson.annotations.SerializedName;

public class LoginToken {

    @SerializedName("Token")
    public String token;

    @SerializedName("Useruuid")
    public long userId;

    public String getToken() {
        return token;
    }

    public long getUserId() {
        return userId;
    }

}
