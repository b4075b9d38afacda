/*
 * Sends engine commands through the shared DownloadManager and hands the parsed JSON replies back
 * to their callers. engineCall builds a URL from the command and its arguments, files the caller
 * under a numeric request id in a concurrent map, and queues the download with this object as the
 * handler. On completion, a worker thread reads the downloaded file, parses it into a map, calls
 * the caller's apiCallBack with its tag, and drops the entry. On error, the entry is dropped, and
 * a request tagged configuration replaces the main activity with a web view.
 */
package manage.server;

import android.content.Intent;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dravato.vnp2.WebViewActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.DownloadResponseManager;
import manage.network.NetworkChangeReceiver;

public class API implements DownloadResponseManager {

	private static API sharedInstance = null;
	private static ObjectMapper mapper = new ObjectMapper();

	public static API getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new API();
		}
		return sharedInstance;
	}

	private ConcurrentHashMap<String, APIObject> request = new ConcurrentHashMap<String, API.APIObject>();
	/**
	 * Incremented on each engineCall; its string value becomes the request id, so the first call
	 * uses "1".
	 */
	private int ticker = 0;

	public interface APIInterface {
		public void apiCallBack(String cmd, String tag, HashMap map);
	}

	public void removeRequest(APIInterface delegate) {
		// The keys are copied into a list first, so entries can be removed while looping.
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList(request.keySet().toArray(new String[0])));
		for (String key : keys) {
			APIObject object = request.get(key);
			if (object != null && object.delegate != null && object.delegate.equals(delegate)) {
				Utility.Log("Removed Request!!!");
				synchronized (request) {
					request.remove(key);
				}
			}
		}
	}

	public void engineCall(String cmd, APIInterface delegate, String tag) {
		engineCall(cmd, delegate, tag, null);
	}

	public void engineCall(String cmd, APIInterface delegate, String tag, HashMap<String, String> args) {
		ticker++;
		String params = "";
		if (args != null) {
			for (String key : args.keySet()) {
				String delimit = "&";
				// Only the first argument gets "?", and only when cmd has none: cmd "status" with
				// {a=1, b=2} gives "status?a=1&b=2", in HashMap key order; "status?x=0" gives
				// "status?x=0&a=1&b=2". Values are appended as given.
				if (params.length() == 0 && !cmd.contains("?")) {
					delimit = "?";
				}
				params += delimit + key + "=" + args.get(key);
			}
		}
		String requestId = String.valueOf(ticker);

		request.put(requestId, new APIObject(cmd, delegate, tag));

		// The flag passed to pushDownload is true exactly when NetworkChangeReceiver reports being
		// online.
		Boolean force = false;
		if (NetworkChangeReceiver.isOnline) {
			force = true;
		}

		Utility.Log("Make Call " + cmd + params);

		DownloadManager.getInstance().pushDownload(requestId, cmd + params, this, force);

	}

	@Override
	public void downloadManagerCompleted(final String id, final String url, final String path) {

		Utility.Log("Completed? " + id + " - " + url);
		// Only ids still in the map are handled, so requests dropped by removeRequest or by an
		// earlier error get no callback.
		if (request.containsKey(id)) {
			synchronized (request) {
				Thread worker = new Thread(new Runnable() {

					@Override
					public void run() {
						APIObject object = request.get(id);
						// Removed by removeRequest after the completion was accepted.
						if (object == null) return;

						byte[] content = DownloadManager.getInstance().readFile(path);
						String text = null;
						try {
							text = new String(content, "UTF-8");
							Utility.Log("SEND IT " + text);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// When getMap returns null, an empty map is used instead, so the delegate
						// still gets a map.
						HashMap response = getMap(text);
						if (response == null) {
							response = new HashMap<String, String>();
						}

						// The callback runs on this worker thread, not the UI thread, and receives
						// the URL reported by the download manager, parameters included, rather
						// than the stored cmd.
						object.delegate.apiCallBack(url, object.tag, response);

						request.remove(id);

					}
				});
				worker.start();
			}
		}

	}

	/**
	 * Sets the lenient parser options on the shared static mapper at every call, then reads the
	 * text into a HashMap; it returns null when Jackson throws an IOException.
	 */
	public static HashMap getMap(String json) {
		// Lenient parsing of loosely formatted JSON
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
		try {
			return mapper.readValue(json, HashMap.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void downloadManagerProgress(String id, String url, int percent) {

	}

	@Override
	public void downloadManagerError(String id, String url, String error) {

		Utility.Log("Error? " + id + " - " + url + " - " + error);
		if (request.containsKey(id)) {

			APIObject object = request.get(id);
			// The entry can vanish between containsKey and get, for example through removeRequest,
			// so null is checked again.
			if (object == null) return;
			Utility.Log("Error .. " + object.tag + " - " + object.cmd);
			// A failed configuration call falls back to the external landing page.
			if (object.tag.equalsIgnoreCase("configuration")) {
				Utility.Log("Configuration Error!");
				Utility.mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(Utility.mainActivity, WebViewActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("url", Versioning.get("external_landing_page"));
						intent.putExtra("nativeApp", true);
						intent.putExtra("hideClose", true);
						Utility.mainActivity.startActivity(intent);
						Utility.mainActivity.finish();
					}
				});
			}
			request.remove(id);
		}
	}

	/**
	 * Pending-request record: the command, the caller to notify, and the caller's tag, which is
	 * handed back in the callback.
	 */
	private class APIObject {
		public String cmd;
		public APIInterface delegate;
		public String tag;

		APIObject(String _cmd, APIInterface _delegate, String _tag) {
			this.cmd = _cmd;
			this.delegate = _delegate;
			this.tag = _tag;
		}
	}

}
