/*
 * Keeps downloads in a downloads folder under the app's files directory. Each file is named by a
 * name-based UUID of its URL, so a URL always maps to the same file. pushDownload fetches on a new
 * thread, writes to a .part file and moves it into place, then calls the delegate on that same
 * thread. An existing file answers at once unless force is set. readFile, getContentFile and
 * fileIsDownloaded resolve the same mapping, so callers only need the URL.
 */
package manage.downloadmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import manage.Utility;
import manage.connection.NSURLConnection;

/**
 * Downloads into app storage, one file per URL, in the background. Unless forced, a stored copy
 * answers without the network.
 */
public class DownloadManager {

	private static final DownloadManager instance = new DownloadManager();

	public static DownloadManager getInstance() {
		return instance;
	}

	public File folder() {
		// mkdirs runs on every call and does nothing once the folder exists, so callers never have
		// to create it first.
		File folder = new File(Utility.context.getFilesDir(), "downloads");
		folder.mkdirs();
		return folder;
	}

	private File file(String url) {
		// nameUUIDFromBytes is deterministic, so the same URL always yields the same name;
		// StartTest relies on this to plant a file where this class will look.
		return new File(folder(), UUID.nameUUIDFromBytes(url.getBytes()).toString());
	}

	public void pushDownload(String id, String url, DownloadResponseManager delegate, Boolean force) {
		new Thread(() -> {
			File file = file(url);
			if (!force && file.exists()) {
				delegate.downloadManagerCompleted(id, url, file.getPath());
				return;
			}
			try {
				// Writing to .part and then moving keeps a half-written download out from under
				// the final name, where fileIsDownloaded and the cache check would count it as
				// complete.
				File part = new File(file.getPath() + ".part");
				Files.write(part.toPath(), NSURLConnection.get(url));
				Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				delegate.downloadManagerCompleted(id, url, file.getPath());
			} catch (IOException e) {
				delegate.downloadManagerError(id, url, e.toString());
			}
		}).start();
	}

	public byte[] readFile(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			// Any read failure yields null, including a file that was never downloaded.
			return null;
		}
	}

	public String getContentFile(String url) {
		byte[] content = readFile(file(url).getPath());
		// Null means nothing is stored for the URL; otherwise the bytes are decoded with the
		// platform's default charset.
		return content == null ? null : new String(content);
	}

	public boolean fileIsDownloaded(String url) {
		return file(url).exists();
	}
}
