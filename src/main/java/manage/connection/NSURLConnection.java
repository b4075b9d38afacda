/*
 * The constructor performs the whole request. It encodes the parameters as a form, adds them to
 * the URL for GET or writes them as the body for POST, applies the shared headers, and reads the
 * status and body before returning. It blocks, so callers run it off the main thread.
 */
package manage.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One HTTP request, sent with the shared headers; the status and body are read at once.
 */
public class NSURLConnection {

	public enum RequestType { GET, POST }

	/**
	 * Sent with every request, and concurrent so that threads may read and change it together.
	 */
	public static Map<String, String> headers = new ConcurrentHashMap<String, String>();

	public int statusCode;
	public byte[] data;

	/**
	 * The body of a GET; an HTTP error status throws.
	 */
	public static byte[] get(String url) throws IOException {
		NSURLConnection connection = new NSURLConnection(url, null, RequestType.GET);
		if (connection.statusCode >= 400) throw new IOException("HTTP " + connection.statusCode);
		return connection.data;
	}

	public NSURLConnection(String url, Map<String, String> params, RequestType type) throws IOException {
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Keys and values are URL-encoded as UTF-8 and joined with &.
				form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
						.append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		if (type == RequestType.GET && form.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		try {
			if (type == RequestType.POST) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.toString().getBytes("UTF-8"));
				}
			}
			statusCode = connection.getResponseCode();
			// Error statuses carry their body in the error stream, and with no stream the body is
			// empty.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			data = in == null ? new byte[0] : in.readAllBytes();
		} finally {
			connection.disconnect();
		}
	}
}
