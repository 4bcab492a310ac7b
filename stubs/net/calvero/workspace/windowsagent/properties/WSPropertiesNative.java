/*
 * Stand-in for the native Windows registry access of WSProperties, which is absent here: each
 * registry path is a java.util.prefs node of the user root ("\" read as "/").
 */
package net.calvero.workspace.windowsagent.properties;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class WSPropertiesNative {

	private static Preferences node(String path) {
		return Preferences.userRoot().node(path.replace('\\', '/'));
	}

	/**
	 * @param enabled
	 *            the native lookup flag; the stand-in has no use for it
	 */
	static String getProperty(String path, String key, String dflt, boolean enabled) {
		return node(path).get(key, dflt);
	}

	static boolean setProperty(String path, String key, String value) {
		node(path).put(key, value);
		return true;
	}

	static boolean flushToDisk(String path) {
		try {
			node(path).flush();
			return true;
		} catch (BackingStoreException e) {
			return false;
		}
	}
}
