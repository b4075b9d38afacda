/*
 * Callback that sendMessage invokes with the sender, the message name and its parameter.
 */
package manage.message;

public interface MessageReceiver {

	void messageReceived(Object sender, String messageName, Object param);
}
