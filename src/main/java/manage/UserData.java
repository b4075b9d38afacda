package manage;

public class UserData {

	public static String getApiToken() {
		return Versioning.getIstance().getValue("login_token");
	}
}
