/*
 * Keeps the static isOnline flag in step with the active network: every connectivity broadcast, or
 * a direct refreshConnection call, asks ConnectivityManager again.
 */
package manage.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * Stays false until the first refresh, and ReaderTest writes it directly.
	 */
	public static boolean isOnline = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		refreshConnection(context);
	}

	public static void refreshConnection(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Having no active network counts as offline.
		isOnline = info != null && info.isConnected();
	}
}
