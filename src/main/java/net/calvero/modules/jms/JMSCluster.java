/*
 * Loads JMS router settings from a classpath properties file, optionally overlaid by an external
 * file, and builds the list of routers from them. Callers get a shared instance from getInstance
 * or a separate one from getPrivateInstance, and both run init before returning. Requests for
 * naming contexts and topic configs walk the routers in an order that puts those whose site name
 * matches this cluster's sitename first. The first router that succeeds is used, and if all fail
 * the last failure is rethrown. getTopicConfig keeps one topic config per topic name in a cache,
 * and invalTopicConfig removes and closes entries.
 */
package net.calvero.modules.jms;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class JMSCluster
{

    /**
     *  log4j logging facility
     */
    private static final Logger			log				    = Logger.getLogger(JMSCluster.class);

	public static final String			PAE_JMS_PROPERTIES_FILE	= "pae_jms.properties";
	/**
	 * Cache key used in place of a null topic name, since a Hashtable rejects null keys.
	 */
	public static final String			CACHE_NN	            = "_NO NAME_";

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	protected static JMSCluster			pool					= null;
	protected Vector					routers					= null;

	/**
	 * Maps a topic name, or CACHE_NN for a null name, to its TopicConfig.
	 */
	protected Map						topicConfigCache		= null;

	protected String					siteName				= null;

	protected JMSCluster() {
	}

	/**
	 * The class-level lock means only one shared instance is built even when several threads call
	 * at once.
	 */
	public static synchronized JMSCluster getInstance() throws Exception {
		if (pool == null) {
			pool = new JMSCluster();
			pool.init();
		}
		return pool;
	}

	/**
	 * Builds and initialises a new instance on each call, with its own routers and cache, apart
	 * from the shared one.
	 */
	public static synchronized JMSCluster getPrivateInstance() throws Exception {
		JMSCluster cluster = new JMSCluster();
		cluster.init();
		return cluster;
	}

	/**
	 * Steps run in this order: reset routers, close and drop cached configs, load properties, then
	 * build routers and read sitename. Errors while reading files are logged and init carries on
	 * with whatever was loaded. A missing classpath file leaves env empty, which leads to the
	 * single default router.
	 */
	protected synchronized void init() throws Exception {
		// Build JMSRouter list from initial env
		routers = new Vector();

		// Close any existing TopicConfig objects
		if (topicConfigCache != null && topicConfigCache.size() > 0)
			for (Iterator iter = topicConfigCache.values().iterator(); iter.hasNext();) {
				try {
					((TopicConfig) iter.next()).close();
				} catch (Exception ignored) {
				}
			}

		// Initialise a blank topic config cache
		topicConfigCache = new Hashtable();
		Properties env = new Properties();
		// Read config from file
		try {
			BufferedInputStream bis = null;
			InputStream is = null;
			ClassLoader l = this.getClass().getClassLoader();
			is = l.getResourceAsStream(PAE_JMS_PROPERTIES_FILE);
			if (is == null) {
				log.debug("Could not find: " + PAE_JMS_PROPERTIES_FILE + ", using defaults.");
			} else {
				try {
					// The stream is closed in finally so it is released even if load throws.
					env.load(is);
				} finally {
					is.close();
				}
				// conf.file names an external file whose entries are copied over the classpath
				// ones with putAll, so a key present in both takes the external value.
				String fileName = env.getProperty("conf.file");
				if (fileName != null) {
					File propfile = new File(fileName);
					if (propfile.exists() && !propfile.isDirectory()) {
						FileInputStream instream = null;
						try {
							instream = new FileInputStream(propfile);
							bis = new BufferedInputStream(instream);
							Properties env2 = new Properties();
							env2.load(bis);
							env.putAll(env2);
						} catch (Exception ex) {
							log.error("Error reading " + fileName, ex);
						} finally {
							if (instream != null) {
								try {
									instream.close();
								} catch (Exception ignored) {
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("Error initialising JMS", ex);
		}

		if (log.isDebugEnabled()) {
			log.debug("JMS env: " + env);
		}

		// Router ids are the distinct key prefixes before the first dot, e.g. router1 from
		// router1.swiftmq_host.
		List routerIds = JMSRouter.getRouterIds(env);
		if (routerIds == null || routerIds.size() == 0) {
			// No Router specified - add a default one
			JMSRouter router = JMSRouter.getDefaultRouter();
			routers.add(router);
		} else {
			for (Iterator i = routerIds.iterator(); i.hasNext();) {
				String routerId = (String) i.next();
				JMSRouter router = new JMSRouter(env, routerId);
				routers.add(router);
			}
		}
		// Compared with each router's own site name in getOrderedRouterList.
		siteName = env.getProperty("sitename");
	}

	public String getSiteName() {
		return siteName;
	}

	/**
	 * Returns the live Vector, not a copy.
	 */
	public List getRouters() {
		return routers;
	}

	public JMSRouter getRouter(final String routerId) {
		if (routerId == null)
			return null;
		if (routers == null || routers.size() <= 0)
			return null;
		for (Iterator i = routers.iterator(); i.hasNext();) {
			JMSRouter router = (JMSRouter) i.next();
			if (routerId.equals(router.getRouterId()))
				return router;
		}
		return null;
	}

	/**
	 * Shuffles a copy so that load spreads over the routers, then moves every router whose site
	 * name equals this cluster's to the front. Example: shuffled [A(x), B(y), C(y)] with sitename
	 * y; B moves to 0 giving [B, A, C], then C at index 2 moves to 0 giving [C, B, A]. Index 0 is
	 * skipped because it is already at the front. After a move the later elements keep their
	 * indices, so none are missed.
	 */
	public List getOrderedRouterList(List routers) {
		if (routers == null)
			return null;
		List orderedList = new ArrayList();
		orderedList.addAll(routers);
		Collections.shuffle(orderedList);

		if (siteName == null || siteName.length() == 0) {
			// No preferred site - use random ordering
			return orderedList;
		}

		for (int i = 1; i < orderedList.size(); ++i) {
			JMSRouter router = (JMSRouter) orderedList.get(i);
			if (router.getSiteName() == null) {
				continue;
			}
			if (siteName.equals(router.getSiteName())) {
				// Move entry to top of list
				orderedList.remove(i);
				orderedList.add(0, router);
			}
		}
		return orderedList;
	}

	/**
	 * Tries routers in the preferred order and returns the first context created; if all fail, the
	 * last NamingException is thrown.
	 */
	public Context getInitialContext() throws NamingException {
		if (this.routers == null || routers.size() == 0) {
			throw new NamingException("No JMS router defined");
		}

		// Give site-local routers priority over routers from other sites
		List orderedList = getOrderedRouterList(routers);

		NamingException lastEx = null;
		for (Iterator iter = orderedList.iterator(); iter.hasNext();) {
			JMSRouter router = (JMSRouter) iter.next();
			try {
				return router.getInitialContext();
			} catch (NamingException ex) {
				lastEx = ex;
			}
		}

		if (lastEx != null)
			throw lastEx;
		throw new NamingException("Failed creating new JMS topic config");
	}

	/**
	 * Uses exactly the router with this id, with no fallback to other routers.
	 */
	public Context getInitialContext(final String routerId) throws NamingException {
		JMSRouter router = getRouter(routerId);
		if (router == null) {
			throw new NamingException("No such JMS router: " + routerId);
		}
		return router.getInitialContext();
	}

	public TopicConfig createTopicConfig(String topicName) throws Exception {
		return createTopicConfig(topicName, null);
	}

	public TopicConfig createTopicConfig(String topicName, String clientId) throws Exception {
		return createTopicConfig(topicName, clientId, null);
	}

	/**
	 * A null socketKeepAliveInterval lets each router use its configured keep-alive. The loop
	 * stops at the first config created, and each router's failure replaces the previous one, so
	 * only the last exception is rethrown.
	 */
	public TopicConfig createTopicConfig(String topicName, String clientId, Integer socketKeepAliveInterval) throws Exception {
		if (this.routers == null || routers.size() == 0) {
			throw new Exception("No JMS router defined");
		}

		TopicConfig topicConfig = null;
		// Give site-local routers priority over routers from other sites
        List orderedList = getOrderedRouterList(routers);

		Exception lastEx = null;
        Iterator iter = orderedList.iterator();
		while (topicConfig == null && iter.hasNext()) {
			JMSRouter router = (JMSRouter) iter.next();
			try {
				topicConfig = router.createTopicConfig(topicName, clientId, socketKeepAliveInterval);
			} catch (Exception ex) {
				lastEx = ex;
			}
		}
		if (topicConfig == null && lastEx != null)
			throw lastEx;

		if (topicConfig == null)
			throw new Exception("Failed creating new JMS topic config");

		return topicConfig;
	}

	/**
	 * Synchronized so the lookup, create and put happen as one step, and two threads asking for
	 * the same topic do not both create a config. A cached entry whose connection field is null is
	 * treated as missing and replaced with a new one.
	 */
	public synchronized TopicConfig getTopicConfig(String topicName) throws Exception {
		TopicConfig tc = null;
		String topicCacheName = (topicName == null) ? CACHE_NN : topicName;
		if (topicConfigCache != null && topicConfigCache.size() > 0) {
			tc = (TopicConfig) topicConfigCache.get(topicCacheName);
		}
		if (tc == null || tc.connection == null) {
			tc = createTopicConfig(topicName);
			if (topicConfigCache == null) {
				topicConfigCache = new Hashtable();
			}
			topicConfigCache.put(topicCacheName, tc);
		}
		return tc;
	}

	/**
	 * Removes the entry stored under tc's topicName (CACHE_NN when null), then closes tc whether
	 * or not an entry was found. This method is not synchronized.
	 */
	public void invalTopicConfig(TopicConfig tc) {
		String topicCacheName = (tc.topicName == null) ? CACHE_NN : tc.topicName;
		if (topicConfigCache != null && topicConfigCache.size() > 0) {
			topicConfigCache.remove(topicCacheName);
		}
		tc.close();
	}

	/**
	 * Getting the shared instance forces init, so this prints the sitename read from the
	 * configured files.
	 */
	public static void main(String[] args) {
		System.out.println("JMSCluster");
		try {
			JMSCluster jmsc = JMSCluster.getInstance();
			System.out.println("site name: " + jmsc.getSiteName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
