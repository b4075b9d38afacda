/*
 * Runs one NSURLConnection on a new thread and hands its outcome to the callback as text, status
 * and error message.
 */
package manage.connection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ClientRest {

	public interface InterfaceFunctionHttp {
		void ready(String fileData, Integer statusCode, String error);
	}

	/**
	 * Runs in the background; an HTTP error status gives its body with an error, and a failed
	 * connection a null body and status.
	 */
	public static void request(String url, HashMap<String, String> params, NSURLConnection.RequestType type, InterfaceFunctionHttp callback) {
		new Thread(() -> {
			try {
				NSURLConnection connection = new NSURLConnection(url, params, type);
				// A status of 404, for example, gives the body, 404 and the error "HTTP 404". The
				// callback runs on this background thread.
				callback.ready(new String(connection.data, StandardCharsets.UTF_8), connection.statusCode,
						connection.statusCode >= 400 ? "HTTP " + connection.statusCode : null);
			} catch (IOException e) {
				callback.ready(null, null, e.toString());
			}
		}).start();
	}
}
