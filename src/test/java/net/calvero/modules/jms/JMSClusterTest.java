/*
 * Runs JMSCluster against an in-memory ActiveMQ broker on a free port. Each case first writes its
 * settings to pae_jms_local.properties, then builds a cluster with getPrivateInstance. The cases
 * cover settings parsing, router order, direct and JNDI connections, failover across routers, the
 * TopicConfig cache, and security credentials stored with the DES system. The broker and its port
 * are shared by the whole class. The settings file is deleted after each test, so a test that
 * writes none sees only the shipped settings.
 */
package net.calvero.modules.jms;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;

import net.calvero.pae.security.crypto.EncryptionSystemFactory;
import net.calvero.pae.security.crypto.Key;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in the build directory, where the conf.file of the shipped pae_jms.properties is written.
 */
public class JMSClusterTest
{
	private static final File LOCAL_SETTINGS = new File("pae_jms_local.properties");
	private static BrokerService broker;
	private static int port;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system pick a free port, which is read back once the broker has started.
		broker.addConnector("tcp://localhost:0");
		broker.start();
		port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@After
	public void removeLocalSettings() {
		LOCAL_SETTINGS.delete();
	}

	/**
	 * Writes one setting per line, replacing any earlier file, before the cluster is built from
	 * it.
	 */
	private static JMSCluster cluster(String... settings) throws Exception {
		try (FileWriter writer = new FileWriter(LOCAL_SETTINGS)) {
			writer.write(String.join("\n", settings));
		}
		return JMSCluster.getPrivateInstance();
	}

	private static int closedPort() throws Exception {
		// Binding then closing a socket yields a port where nothing listens, so connecting there
		// fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void mainPrintsTheSiteNameOfTheLocalSettings() throws Exception {
		cluster("sitename=siteA");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures what main prints. The finally restores stdout even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			JMSCluster.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// Carriage returns are stripped so the check holds with either line ending.
		assertEquals("JMSCluster\nsite name: siteA\n", out.toString().replace("\r", ""));
	}

	@Test
	public void routerSettingsAndSiteOrder() throws Exception {
		JMSCluster shipped = JMSCluster.getPrivateInstance();
		assertEquals(1, shipped.getRouters().size());
		JMSRouter router1 = shipped.getRouter("router1");
		assertEquals("localhost", router1.getHost());
		// The port is held as text.
		assertEquals("4001", router1.swiftMQPort);

		// router1 from the shipped settings plus router2 and router4 make three. Router3 is
		// dropped, and use_jndi=yes is not read as true.
		JMSCluster cluster = cluster("sitename=siteA", "router2.SwiftMQ_Host=host2", "router2.sitename=siteA",
				"Router3.swiftmq_host=host3", "router4.use_jndi=yes");
		// router ids start with "router", case-sensitive; the setting names ignore case
		assertEquals(3, cluster.getRouters().size());
		assertEquals("host2", cluster.getRouter("router2").getHost());
		assertNull(cluster.getRouter("Router3"));
		assertFalse(cluster.getRouter("router4").useJNDI);
		assertNull(cluster.getRouter("router9"));
		// Only router2 shares the local site siteA, and it must head the ordered list on each of
		// ten calls.
		for (int i = 0; i < 10; i++) {
			assertEquals("router2", ((JMSRouter) cluster.getOrderedRouterList(cluster.getRouters()).get(0)).getRouterId());
		}
		// A null argument gives an empty id list.
		assertTrue(JMSRouter.getRouterIds(null).isEmpty());
		assertEquals("localhost", JMSRouter.getDefaultRouter().getHost());
	}

	@Test
	public void directConnectionCarriesMessages() throws Exception {
		// router1 connects straight to the broker's port.
		JMSCluster cluster = cluster("router1.swiftmq_port=" + port);
		// The "topic/" prefix is dropped, leaving the topic name "prices".
		TopicConfig config = cluster.createTopicConfig("topic/prices");
		try {
			assertEquals("prices", config.topic.getTopicName());
			TopicSession session = config.connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
			TopicSubscriber subscriber = session.createSubscriber(config.topic);
			// The subscriber exists before publishing, so the message reaches it. receive waits up
			// to ten seconds.
			config.connection.start();
			session.createPublisher(config.topic).publish(session.createTextMessage("42.5"));
			assertEquals("42.5", ((TextMessage) subscriber.receive(10000)).getText());
		} finally {
			config.close();
		}
	}

	@Test
	public void fallsOverToTheNextRouterAndThrowsWhenNoneAnswers() throws Exception {
		// router1 points at a closed port and router2 at the broker.
		JMSCluster cluster = cluster("router1.swiftmq_port=" + closedPort(), "router2.swiftmq_host=localhost",
				"router2.swiftmq_port=" + port);
		for (int i = 0; i < 3; i++) {
			// Each call, with its own client id and a 5000 timeout, fails on router1 and lands on
			// router2.
			TopicConfig config = cluster.createTopicConfig("prices", "client" + i, 5000);
			assertEquals("router2", config.routerId);
			config.close();
		}
		// Both routers point at closed ports.
		JMSCluster closed = cluster("router1.swiftmq_port=" + closedPort(), "router2.swiftmq_port=" + closedPort());
		try {
			closed.createTopicConfig("prices");
			fail("connected to a closed port");
		} catch (JMSException e) {
			// the connection failure of the last router tried
		}
	}

	@Test
	public void topicConfigsAreCachedUntilInvalidated() throws Exception {
		JMSCluster cluster = cluster("router1.swiftmq_port=" + port);
		TopicConfig config = cluster.getTopicConfig("prices");
		// getTopicConfig caches by topic name and returns the same object.
		assertSame(config, cluster.getTopicConfig("prices"));
		// Invalidating closes the entry, clearing its connection, and the next get builds a new
		// one.
		cluster.invalTopicConfig(config);
		assertNull(config.connection);
		TopicConfig renewed = cluster.getTopicConfig("prices");
		assertNotSame(config, renewed);
		renewed.close();
		// a closed entry is stale and replaced
		assertNotSame(renewed, cluster.getTopicConfig("prices"));
	}

	@Test
	public void jndiRoutersConnectThroughTheirContext() throws Exception {
		// With JNDI, the context factory, provider URL and connection factory name all come from
		// the router's settings.
		JMSCluster cluster = cluster("router1.use_jndi=true",
				"router1.initial_context_factory=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
				"router1.provider_url=tcp://localhost:" + port, "router1.topic_connection_factory=TopicConnectionFactory");
		// The "dynamicTopics/" prefix also resolves to the topic "prices".
		TopicConfig config = cluster.createTopicConfig("dynamicTopics/prices");
		assertEquals("prices", config.topic.getTopicName());
		assertNotNull(config.connection);
		config.close();
		// a null topic name gives a connection with no topic, cached under one slot
		TopicConfig noTopic = cluster.getTopicConfig(null);
		assertNull(noTopic.topicName);
		assertSame(noTopic, cluster.getTopicConfig(null));
		cluster.invalTopicConfig(noTopic);
		// The no-argument form gives a working context, which in this cluster can only come from
		// router1.
		assertNotNull(cluster.getInitialContext().lookup("TopicConnectionFactory"));
		try {
			// An unknown router id raises a NamingException.
			cluster.getInitialContext("router9");
			fail("context of an unknown router");
		} catch (javax.naming.NamingException e) {
			// expected
		}
	}

	@Test
	public void ldapStyleFactoryAddsDecryptedSecuritySettings() throws Exception {
		// The credential is stored as the fixed-key DES system's Base64 text, which Manager can
		// read back.
		String credentials = EncryptionSystemFactory.GetEncryptionSystem("DES").encrypt(new Key(new char[0]), "s3cret");
		List<String> security = List.of("router1.security_authentication=simple", "router1.security_principal=cn=admin",
				"router1.security_credentials=" + credentials);
		// The factory name in CN= form is the only difference from the plain cluster below. Only
		// this cluster's context receives the security settings.
		JMSCluster ldap = cluster("router1.use_jndi=true",
				"router1.initial_context_factory=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
				"router1.topic_connection_factory=CN=TopicConnectionFactory",
				"router1.provider_url=tcp://localhost:" + port, security.get(0), security.get(1), security.get(2));
		Context context = ldap.getInitialContext("router1");
		// The stored credential comes back decrypted to the plain text.
		assertEquals("s3cret", context.getEnvironment().get(Context.SECURITY_CREDENTIALS));
		assertEquals("cn=admin", context.getEnvironment().get(Context.SECURITY_PRINCIPAL));
		assertEquals("simple", context.getEnvironment().get(Context.SECURITY_AUTHENTICATION));
		// the topic is looked up under its LDAP name (see jndi.properties)
		TopicConfig config = ldap.createTopicConfig("topic/prices");
		// The topic is named in LDAP form, cn=prices, but the topic found is still "prices".
		assertEquals("cn=prices", config.topicName);
		assertEquals("prices", config.topic.getTopicName());
		config.close();

		JMSCluster plain = cluster("router1.use_jndi=true",
				"router1.initial_context_factory=org.apache.activemq.jndi.ActiveMQInitialContextFactory",
				"router1.topic_connection_factory=TopicConnectionFactory", security.get(0), security.get(1), security.get(2));
		// Without the CN= factory name, the configured credentials are not put into the context.
		assertNull(plain.getInitialContext("router1").getEnvironment().get(Context.SECURITY_CREDENTIALS));
	}
}
