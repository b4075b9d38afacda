/*
 * Reads the stored login token, which is null when none is stored.
 */
package manage;

public class UserData {

	public static String getApiToken() {
		return Versioning.getInstance().getValue("login_token");
	}
}
