/*
 * Holds a user's Facebook and Google account settings: an id, access tokens, the token sync dates,
 * and auto-sync and auto-share flags. Gson maps the fields to and from JSON through the
 * SerializedName keys rather than through the Java names. Only the Facebook flags have getters;
 * every other value is read through the public fields.
 */
package app.social;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SocialInfo {

	/**
	 * The strings given to SerializedName stay fixed when a field is renamed; change both together or the
	 * name no longer matches.
	 */
	@SerializedName("Id")
	public long socialId;
	
	@SerializedName("Facebookid")
	public long facebookId;
	@SerializedName("Facebooktoken")
	public String facebookToken;
	@SerializedName("Facebooktokenlastsync")
	public Date facebookTokenLastSync;
	@SerializedName("Facebookautosync")
	public boolean facebookAutoSync;
	@SerializedName("Facebookautoshare")
	public boolean facebookAutoShare;
	
	@SerializedName("Googletoken")
	public String googleToken;
	@SerializedName("Googletokenlastsync")
	public Date googleTokenLastSync;
	@SerializedName("Googleautosync")
	public boolean googleAutoSync;
	@SerializedName("Googleautoshare")
	public boolean googleAutoShare;

	
	public boolean isFacebookAutoShare() {
		return facebookAutoShare;
	}
	
	public boolean isFacebookAutoSync() {
		return facebookAutoSync;
	}
	
	/**
	 * Builds one line of label=value pairs. Some labels differ from the field names; for example,
	 * facebookToken prints as facebookAccessToken. Tokens are wrapped in single quotes, and a null
	 * token or date prints as null.
	 */
	@Override
	public String toString() {
		return new StringBuilder("SocialInfo")
				.append("{id=") 			.append(socialId)
				.append(", facebookId=") 	.append(facebookId)
				.append(", facebookAccessToken='") .append(facebookToken).append('\'')
				.append(", facebookLastSync=") 	.append(facebookTokenLastSync)
				.append(", facebookAutoSync=") 		.append(facebookAutoSync)
				.append(", facebookAutoShare=") 	.append(facebookAutoShare)
				.append(", googleAccessToken='") 	.append(googleToken).append('\'')
				.append(", googleLastSync=") 		.append(googleTokenLastSync)
				.append(", googleAutoSync=") 		.append(googleAutoSync)
				.append(", gooleAutoShare=") 		.append(googleAutoShare)
				.append('}').toString();
	}

}
