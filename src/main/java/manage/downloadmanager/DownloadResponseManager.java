/*
 * Callbacks for DownloadManager.pushDownload, each given the caller's id and the URL; completion
 * carries the stored path, and an error carries a text.
 */
package manage.downloadmanager;

public interface DownloadResponseManager {

	void downloadManagerCompleted(String id, String url, String path);

	void downloadManagerProgress(String id, String url, int percent);

	void downloadManagerError(String id, String url, String error);
}
