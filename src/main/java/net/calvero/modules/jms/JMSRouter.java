/*
 * Holds one router's connection settings, read from properties whose keys start with the router id
 * and a dot, and turns them into JMS topic configs. When use_jndi is set, createTopicConfig gets
 * the connection factory and topic from a naming context built by getInitialContext. Otherwise it
 * builds a SwiftMQ connection factory directly from host, port, socket factory and keep-alive.
 * Topic names are rewritten first: a leading topic/ becomes cn= for LDAP-style lookups or is
 * stripped for direct connections. getRouterIds and getDefaultRouter let a caller find router ids
 * in properties or fall back to one router on localhost.
 */
package net.calvero.modules.jms;

import com.swiftmq.jms.SwiftMQConnectionFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.Topic;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import net.calvero.pae.security.crypto.Manager;

import org.apache.log4j.Logger;

public class JMSRouter
{

    /**
     *  log4j logging facility
     */
    private static final Logger	log          = Logger.getLogger(JMSRouter.class);

	/**
	 * A topic connection factory name that starts with this prefix, in any case, turns on
	 * usingLdapJndi.
	 */
	private static final String			LDAP_CN_PREFIX = "cn=";
	private static final String			TOPIC_PREFIX = "topic/";

	/**
	 * Chooses the naming-context path over the direct SwiftMQ path in createTopicConfig and
	 * getInitialContext's callers.
	 */
	protected boolean					useJNDI		 = false;

	protected String					name					= null;

	protected String					initialContextFactory	= null;
	protected String					providerUrl				= null;
	protected String					urlPkgPrefixes			= null;
	protected String					username				= null;
	protected String					password				= null;
	protected String					topicConnectionFactory		= null;
	protected String					securityAuthentication		= null;
	protected String					securityPrincipal			= null;
	/**
	 * Stored as read; decrypt is applied only when the context environment is built.
	 */
	protected String					securityCredentialsEnc	= null;

	/**
	 * Derived in readEnv from topicConnectionFactory rather than read from a key. It gates the
	 * security entries in getInitialContext and the cn= topic name rewrite.
	 */
	protected boolean					usingLdapJndi				= false;
	/*
	 *  Set this to true to strip the topic/ prefix from topic names
	 *  on direct connections.
	 */
	protected boolean					usingJNDINames				= true;
	protected String					siteName					= null;
	protected String					jbossPartitionName			= null;
	/*
	 *  If noAutoDiscovery is true, discovery is disabled and providerUrl is used.
	 *  If noAutoDiscovery is false, jbossPartitionName is used when specified,
	 *  otherwise providerUrl.
	 */
	protected boolean					noAutoDiscovery				= false;

	/**
	 * Defaults used when the matching key is absent. swiftMQKeepAlive is used whenever no positive
	 * keep-alive is passed to createTopicConfig.
	 */
	protected String					swiftMQHost				= "localhost";
	protected String					swiftMQPort				= "4001";
	protected String					swiftMQSocketFactory	= "com.swiftmq.net.PlainSocketFactory";
	protected String					swiftMQKeepAlive		= "60000";

	/**
	 * The name is set before readEnv because readEnv builds its key prefix from it.
	 */
	public JMSRouter(Properties properties, String routerId){
		name = routerId;
		readEnv(properties);
	}

	public String getHost() {
		return swiftMQHost;
	}

	@Override
	public String toString() {
		// Never expose the password itself, this string is logged
		String maskedPassword = (password != null) ? "****" : null;
		if(useJNDI)
			return "[ name=" + name + ", initialContextFactory=" + initialContextFactory
				+ ", providerUrl=" + providerUrl
				+ ", username=" + username
				+ ", urlPkgPrefixes=" + urlPkgPrefixes
				+ ", password=" + maskedPassword
				+ ", topicConnectionFactory=" + topicConnectionFactory
				+ ", securityAuthentication=" + securityAuthentication
				+ ", securityPrincipal=" + securityPrincipal
				+ ", usingLdapJndi=" + usingLdapJndi
				+ ", siteName=" + siteName
				+ ", jbossPartitionName=" + jbossPartitionName
				+ ", noAutoDiscovery=" + noAutoDiscovery
					+ " ]";
		return "[ name=" + name
			+ ", username=" + username
			+ ", password=" + maskedPassword
			+ ", siteName=" + siteName
			+ ", swiftMQHost = " + swiftMQHost
			+ ", swiftMQPort = " + swiftMQPort
			+ ", swiftMQSocketFactory = " + swiftMQSocketFactory
			+ ", swiftMQKeepAlive = " + swiftMQKeepAlive
			+ ", usingJNDINames = " + usingJNDINames
				+ " ]";
	}

	public String getRouterId() {
		return name;
	}

	public String getSiteName() {
		return siteName;
	}

	/**
	 * Builds a router named router1 at localhost:4001 on the direct path, used when no router keys
	 * are configured.
	 */
	public static JMSRouter getDefaultRouter(){
		Properties props = new Properties();
		props.setProperty("router1.swiftmq_host", "localhost");
		props.setProperty("router1.swiftmq_port", "4001");
		return new JMSRouter(props, "router1");
	}

	// Read this router's settings from the given properties
	public void readEnv(Properties env){
		// Null properties leave every field at its default.
		if(env == null)
			return;
		// Only keys starting with the id and a dot are read; for router1 the key
		// router1.swiftmq_port gives the suffix swiftmq_port. Suffixes match ignoring case and
		// unknown ones are skipped. Boolean values go through Boolean.valueOf, so anything other
		// than true, in any case, gives false.
		String pre = this.name + ".";
		int preLength = pre.length();
		Enumeration keys = env.propertyNames();
		while(keys.hasMoreElements()){
			String keyName = (String)keys.nextElement();
			if(!keyName.startsWith(pre))
				continue;

			String valName = env.getProperty(keyName);
			String k = keyName.substring(preLength);
			if(k.equalsIgnoreCase("initial_context_factory")){
				initialContextFactory = valName;
			} else if(k.equalsIgnoreCase("use_jndi")){
				useJNDI = Boolean.valueOf(valName).booleanValue();
			} else if(k.equalsIgnoreCase("provider_url")){
				providerUrl = valName;
			} else if(k.equalsIgnoreCase("url_pkg_prefixes")){
				urlPkgPrefixes = valName;
			} else if(k.equalsIgnoreCase("username")){
				username = valName;
			} else if(k.equalsIgnoreCase("password")){
				password = valName;
			} else if(k.equalsIgnoreCase("topic_connection_factory")){
				topicConnectionFactory = valName;
			} else if(k.equalsIgnoreCase("security_authentication")){
				securityAuthentication = valName;
			} else if(k.equalsIgnoreCase("security_principal")){
				securityPrincipal = valName;
			} else if(k.equalsIgnoreCase("security_credentials")){
				securityCredentialsEnc = valName;
			} else if(k.equalsIgnoreCase("sitename")){
				siteName = valName;
			} else if(k.equalsIgnoreCase("jboss_partition_name")){
				jbossPartitionName = valName;
			} else if(k.equalsIgnoreCase("jboss_disable_discovery")){
				noAutoDiscovery = Boolean.valueOf(valName).booleanValue();
			} else if(k.equalsIgnoreCase("swiftmq_host")){
				swiftMQHost = valName;
			} else if(k.equalsIgnoreCase("swiftmq_port")){
				swiftMQPort = valName;
			} else if(k.equalsIgnoreCase("swiftmq_socket_factory")){
				swiftMQSocketFactory = valName;
			} else if(k.equalsIgnoreCase("swiftmq_jndi_names")){
				usingJNDINames = Boolean.valueOf(valName).booleanValue();
			}
		}

		// Checked after the loop so it sees the final factory name whatever the key order.
		if(this.topicConnectionFactory != null && this.topicConnectionFactory.toLowerCase().startsWith(LDAP_CN_PREFIX))
			this.usingLdapJndi = true;
	}

	/**
	 * Any key that starts with router and contains a dot contributes the text before its first
	 * dot, so router1.a and router1.b give the one id router1. The order comes from a HashSet and
	 * is not fixed. An empty list, not null, is returned when env is null or has no such keys.
	 */
	public static List getRouterIds(Properties env){
		Set routerIdSet = new HashSet();
		if(env != null){
			Enumeration keys = env.propertyNames();
			while(keys.hasMoreElements()){
				String keyName = (String)keys.nextElement();
				if(keyName.startsWith("router")){
					int i = keyName.indexOf(".");
					if(i != -1){
						routerIdSet.add(keyName.substring(0, i));
					}
				}
			}
		}

		return new ArrayList(routerIdSet);
	}

	/**
	 * Adds only the settings that are set. With discovery disabled, jnp.disableDiscovery is set
	 * and providerUrl is used. Otherwise a non-empty partition name is used, with providerUrl only
	 * as the fallback. Security entries are added only for LDAP-style factory names, and the
	 * credentials are decrypted first.
	 */
	public Context getInitialContext() throws NamingException {
		Hashtable env = new Hashtable();
		if (initialContextFactory != null)
			env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		// Don't use discovery
		if (noAutoDiscovery) {
			env.put("jnp.disableDiscovery", "true");
			if (providerUrl != null)
				env.put(Context.PROVIDER_URL, providerUrl);
		} else {
			// Use partition name if specified
			if (jbossPartitionName != null && jbossPartitionName.length() != 0)
				env.put("jnp.partitionName", jbossPartitionName);
			// Fallback to providerUrl
			else if (providerUrl != null)
				env.put(Context.PROVIDER_URL, providerUrl);
		}
		if (urlPkgPrefixes != null)
			env.put(Context.URL_PKG_PREFIXES, urlPkgPrefixes);


		if (usingLdapJndi && securityAuthentication != null)
			env.put("java.naming.security.authentication", securityAuthentication);
		if (usingLdapJndi && securityPrincipal != null)
			env.put("java.naming.security.principal", securityPrincipal);
		if (usingLdapJndi && securityCredentialsEnc != null)
			env.put("java.naming.security.credentials", decrypt(securityCredentialsEnc));

		return new InitialContext(env);
	}

	public TopicConfig createTopicConfig(String topicName) throws Exception {
		return createTopicConfig(topicName, null);
	}

	public TopicConfig createTopicConfig(String topicName, String clientId) throws Exception {
		return createTopicConfig(topicName, clientId, null);
	}

	public TopicConfig createTopicConfig(String topicName, String clientId,
			Integer socketKeepAliveInterval) throws Exception {
		// routerId is recorded so the config carries the id of the router that made it.
		TopicConfig topicConfig = new TopicConfig();
		topicConfig.routerId = name;
		try {
			TopicConnectionFactory cf = null;

			if (useJNDI) {
				if (log.isDebugEnabled())
					log.debug("JNDI JMS connect: " + this);
				// In JNDI mode with usingLdapJndi, topic/Orders becomes cn=Orders before lookup.
				topicConfig.topicName = toLdapTopicName(topicName);
				Context ctx = null;
				try {
					ctx = getInitialContext();
					cf = (TopicConnectionFactory) ctx.lookup(topicConnectionFactory);
					// The topic lookup is skipped for a null name, leaving topic unset.
					if (topicConfig.topicName != null)
						topicConfig.topic = (Topic) ctx.lookup(topicConfig.topicName);
				} finally {
					// The context is closed after the lookups whether or not they succeeded; close
					// failures are ignored so they do not replace the lookup result.
					if (ctx != null) {
						try {
							ctx.close();
						} catch (Exception ignored) {
						}
					}
				}
			} else {
				if (log.isDebugEnabled())
					log.debug("Direct JMS connect: " + this);
				// With usingJNDINames, true by default, topic/Orders becomes Orders.
				topicConfig.topicName = toJndiTopicName(topicName);
				Map connFactAttributes = new HashMap();
				connFactAttributes.put("socketfactory", swiftMQSocketFactory);
				connFactAttributes.put("hostname", swiftMQHost);
				connFactAttributes.put("port", swiftMQPort);
				// A positive argument overrides the configured keep-alive, so 30000 gives "30000";
				// null, zero or a negative value falls back to swiftMQKeepAlive.
				if (socketKeepAliveInterval != null && socketKeepAliveInterval.intValue() > 0)
					connFactAttributes.put("keepaliveinterval", socketKeepAliveInterval.toString());
				else
					connFactAttributes.put("keepaliveinterval", swiftMQKeepAlive);

				cf = (TopicConnectionFactory) SwiftMQConnectionFactory.create(connFactAttributes);
			}

			// Credentials are passed only when both username and password are set; otherwise the
			// no-argument form is used.
			if (username != null && password != null) {
				topicConfig.connection = cf.createTopicConnection(username, password);
			} else {
				topicConfig.connection = cf.createTopicConnection();
			}

			// JMS requires the client id to be set before the connection is used for anything
			// else, so this comes right after creation.
			if (clientId != null)
				topicConfig.connection.setClientID(clientId);

			// If we have created a Direct connection ourselves
			if (!useJNDI) {
				// In direct mode the topic object comes from a session on the new connection, and
				// that session is not closed here.
				TopicSession dummySession = topicConfig.connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
				topicConfig.topic = dummySession.createTopic(topicConfig.topicName);
				if (log.isTraceEnabled())
					log.trace("Created topic: " + topicConfig.topic.getTopicName());
			}
		} catch (Exception ex) {
			// Any failure closes the partly built config before rethrowing, so no open connection
			// is left behind by a failed call.
			log.debug("Error creating topic config for topic: " + topicConfig.topicName, ex);
			topicConfig.close();
			throw ex;
		}
		return topicConfig;
	}


	/**
	 * Returns the name unchanged unless LDAP-style names are in use and it starts with topic/ in
	 * any case.
	 */
	private String toLdapTopicName(final String topicName) {
		if(!this.usingLdapJndi){
			return topicName;
		}
		if(topicName != null && topicName.toLowerCase().startsWith(TOPIC_PREFIX)) {
			return LDAP_CN_PREFIX + topicName.substring(TOPIC_PREFIX.length());
		}
		return topicName;
	}

	/**
	 * Returns the name unchanged unless usingJNDINames is set and it starts with topic/ in any
	 * case.
	 */
	private String toJndiTopicName(final String topicName) {
		if(!this.usingJNDINames){
			return topicName;
		}
		if(topicName != null && topicName.toLowerCase().startsWith(TOPIC_PREFIX)) {
			return topicName.substring(TOPIC_PREFIX.length());
		}
		return topicName;
	}

	/**
	 * Creates a new Manager on each call.
	 */
	private String decrypt(final String encryptedText){
		Manager crypto = new Manager();
		return crypto.decrypt(encryptedText);
	}
}
