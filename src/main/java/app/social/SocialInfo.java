package app.social;

import d.c.b.w.c_2;

import java.util.Date;

public class SocialInfo {

	/**
	 * The strings given to c_2 stay fixed when a field is renamed; change both together or the
	 * name no longer matches.
	 */
	@c_2("Id")
	public long socialId;
	
	@c_2("Facebookid")
	public long facebookId;
	@c_2("Facebooktoken")
	public String facebookToken;
	@c_2("Facebooktokenlastsync")
	public Date facebookTokenLastSync;
	@c_2("Facebookautosync")
	public boolean facebookAutoSync;
	@c_2("Facebookautoshare")
	public boolean facebookAutoShare;
	
	@c_2("Googletoken")
	public String googleToken;
	@c_2("Googletokenlastsync")
	public Date googleTokenLastSync;
	@c_2("Googleautosync")
	public boolean googleAutoSync;
	@c_2("Googleautoshare")
	public boolean googleAutoShare;

	
	public boolean isFacebookAutoShare() {
		return facebookAutoShare;
	}
	
	public boolean isFacebookAutoSync() {
		return facebookAutoSync;
	}
	
	@Override
	public String toString() {
		// Null tokens and dates are printed as the text "null"; the printed labels do not all
		// match the field names.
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
