package net.calvero.modules.jms;

import javax.jms.Topic;
import javax.jms.TopicConnection;

/**
 * A topic and the connection to the router that serves it.
 */
public class TopicConfig
{
	public String			routerId	= null;
	public String			topicName	= null;
	public Topic			topic		= null;
	public TopicConnection	connection	= null;

	/**
	 * Closes the connection, ignoring errors; a closed config has no connection.
	 */
	public void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ignored) {
			}
			connection = null;
		}
	}
}
