/*
 * A string store in the private "versioning" shared preferences, reached through Utility.context.
 */
package manage;

import android.content.Context;
import android.content.SharedPreferences;

public class Versioning {

	private static final Versioning instance = new Versioning();

	public static Versioning getInstance() {
		return instance;
	}

	private SharedPreferences preferences() {
		return Utility.context.getSharedPreferences("versioning", Context.MODE_PRIVATE);
	}

	public static String get(String key) {
		String value = instance.getValue(key);
		// Missing keys read as an empty string here and as null from getValue.
		return value == null ? "" : value;
	}

	public String getValue(String key) {
		return preferences().getString(key, null);
	}

	public void setValue(String key, String value) {
		// commit writes before returning, and a null value removes the key.
		preferences().edit().putString(key, value).commit();
	}
}
