/*
 * Holds the resources map and downloads its local apps into files/apps for
 * WebAppView.loadLocalApp. It uses the stored last_update to decide when every app must be fetched
 * again.
 */
package manage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import manage.connection.NSURLConnection;

public class Resources {

	public static final Resources shared = new Resources();

	public Map data = new HashMap();

	public String getLastUpdate() {
		return Versioning.get("last_update");
	}

	/**
	 * Stores each local app listed under "apps" (name to URL) as apps/name, fetching it when it is
	 * missing or when last_update changed, then calls back on a background thread.
	 */
	public void loadApps(Runnable callback) {
		// Taken before the thread starts, so a later replacement of data does not change this run.
		Map resources = data;
		new Thread(() -> {
			String lastUpdate = ApiUtils.getString(resources.get("last_update"));
			// With nothing stored, getLastUpdate gives "", so any given last_update counts as
			// changed on the first run.
			boolean changed = lastUpdate != null && !lastUpdate.equals(getLastUpdate());
			boolean complete = true;
			Map apps = resources.get("apps") instanceof Map ? (Map) resources.get("apps") : new HashMap();
			File folder = new File(Utility.context.getFilesDir(), "apps");
			folder.mkdirs();
			for (Object name : apps.keySet()) {
				File file = new File(folder, name.toString());
				if (!changed && file.exists()) continue;
				try {
					Files.write(file.toPath(), NSURLConnection.get(ApiUtils.getString(apps.get(name))));
				} catch (IOException e) {
					complete = false;
					Utility.Log("App not loaded " + name + " - " + e);
				}
			}
			// Saved only when every app loaded. With 5 stored, 6 given and one failure, 5 stays,
			// so the next call fetches all the apps again.
			if (changed && complete) Versioning.getInstance().setValue("last_update", lastUpdate);
			callback.run();
		}).start();
	}
}
