/*
 * Stores JSON maps as files named cache-<name>.json in app storage, written with Jackson and read
 * back through API.getMap. A missing file reads as null, and a failed write is only logged, so
 * callers keep whatever they had before.
 */
package manage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import manage.downloadmanager.DownloadManager;
import manage.server.API;

public class CacheData {

	private static final CacheData sharedInstance = new CacheData();

	public static CacheData getSharedInstance() {
		return sharedInstance;
	}

	private File file(String name) {
		return new File(Utility.context.getFilesDir(), "cache-" + name + ".json");
	}

	public Map getSavedJsonDataMap(String name) {
		File file = file(name);
		return file.exists() ? API.getMap(new String(DownloadManager.getInstance().readFile(file.getPath()))) : null;
	}

	public void saveJsonWithData(Map data, String name) {
		try {
			new ObjectMapper().writeValue(file(name), data);
		} catch (IOException e) {
			Utility.Log("Cache not saved " + name + " - " + e);
		}
	}
}
