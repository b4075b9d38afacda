/*
 * Static helpers, plus the app-wide context and main activity. The context must be set before any
 * helper that reads resources or preferences.
 */
package manage;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import java.util.UUID;

public class Utility {

	public static Activity mainActivity;
	public static Context context;

	public static void Log(String message) {
		Log.d("vnp2", message);
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra-large screen layouts count as tablets.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "0";
		}
	}

	public static String getUdid() {
		String udid = Versioning.get("udid");
		// Versioning.get turns a missing id into "", so the first call creates and stores an id
		// and later calls reuse it.
		if (udid.length() == 0) {
			udid = UUID.randomUUID().toString();
			Versioning.getInstance().setValue("udid", udid);
		}
		return udid;
	}

	public static int getScreenPercentWidth(float percent) {
		// 0.8 on a 1080 px wide screen gives 864.
		return (int) (context.getResources().getDisplayMetrics().widthPixels * percent);
	}
}
