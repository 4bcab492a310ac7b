/*
 * Stand-in for the SwiftMQ client's connection factory: the SwiftMQ router is served nowhere, so
 * this hands on to ActiveMQ, whose broker acts as the router at tcp://hostname:port.
 */
package com.swiftmq.jms;

import java.util.Map;

import javax.jms.TopicConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class SwiftMQConnectionFactory {

	/**
	 * @param attributes
	 *            "hostname", "port" and "keepaliveinterval" (milliseconds) of the router
	 */
	public static TopicConnectionFactory create(Map<?, ?> attributes) {
		return new ActiveMQConnectionFactory("tcp://" + attributes.get("hostname") + ":" + attributes.get("port")
				+ "?wireFormat.maxInactivityDuration=" + attributes.get("keepaliveinterval"));
	}
}
