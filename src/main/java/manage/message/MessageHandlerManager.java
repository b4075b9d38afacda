/*
 * One shared registry maps message names to their receivers. listenToMessage adds a receiver, and
 * sendMessage calls every receiver of that name in the order they were added.
 */
package manage.message;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers a named message to every listener of that name, on the sender's thread.
 */
public class MessageHandlerManager {

	private static final MessageHandlerManager sharedManager = new MessageHandlerManager();

	public static MessageHandlerManager sharedManager() {
		return sharedManager;
	}

	/**
	 * Copy-on-write lists let receivers be added from any thread, even while a send is looping,
	 * and one added mid-send misses that send. A receiver added twice is called twice.
	 */
	private final Map<String, List<MessageReceiver>> listeners = new ConcurrentHashMap<String, List<MessageReceiver>>();

	public void listenToMessage(String name, MessageReceiver receiver) {
		listeners.computeIfAbsent(name, key -> new CopyOnWriteArrayList<MessageReceiver>()).add(receiver);
	}

	public void sendMessage(String name, Object param, Object sender) {
		// A name nobody listens to loops over an empty list, so sending it does nothing.
		for (MessageReceiver receiver : listeners.getOrDefault(name, Collections.<MessageReceiver>emptyList())) {
			receiver.messageReceived(sender, name, param);
		}
	}
}
