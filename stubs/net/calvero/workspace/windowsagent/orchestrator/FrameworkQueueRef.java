/*
 * Stand-in for the agent framework's queue reference, which the product reaches through JNI and
 * which is absent here: it sends through the in-process MessageHandler bus, the message named
 * after the queue.
 */
package net.calvero.workspace.windowsagent.orchestrator;

public class FrameworkQueueRef {

	private final String queueName;

	/**
	 * @param timeoutMillis
	 *            how long a reply may take; the in-process bus answers at once
	 */
	public FrameworkQueueRef(String queueName, long timeoutMillis) {
		this.queueName = queueName;
	}

	/**
	 * @return the code of the service at url, nonzero when there is none
	 */
	public int SendMsg(String url, PropertyBag in, PropertyBag out) {
		return MessageHandler.SendMsg(url, queueName, in, out);
	}
}
