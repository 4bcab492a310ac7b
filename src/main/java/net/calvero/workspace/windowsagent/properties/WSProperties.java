package net.calvero.workspace.windowsagent.properties;

/**
 * This class wraps a Windows registry hive as a simple config file
 * 
 */
public class WSProperties {

	/** Where the registry hive is located */
	String path;
	/** Flag passed to the native lookup */
	boolean enabled;

	public static final String NO_VAL = "---NOVAL---";

	/**
	 * Delegate constructor if enabled is not specified, we set it to true
	 * 
	 * @param path
	 *            current path to the hive
	 */
	public WSProperties(String path) {
		// Only this constructor appends the Configuration subkey; the two-argument one uses path
		// exactly as given.
		this(path + "\\Configuration", true);
	}

	/**
	 * Constructor
	 * 
	 * @param path
	 *            current path to the hive
	 * @param enabled
	 *            flag passed to the native lookup
	 */
	public WSProperties(String path, boolean enabled) {
		this.path = path;
		this.enabled = enabled;
	}

	/**
	 * Try to writes stored properties to the disk
	 * 
	 * @return true if it is ok or false in the other case
	 */
	public boolean flushToDisk() {
		return WSPropertiesNative.flushToDisk(path);
	}

	/**
	 * Gets a full property
	 * 
	 * @param key
	 *            key name to look for
	 * @return key value
	 */
	public String getProperty(String key) {
		return WSPropertiesNative.getProperty(path, key, null, enabled);
	}

	/**
	 * Finds a key and return it value if it fails then try using a default
	 * value return given parameter
	 * 
	 * @param key
	 *            key name to look for
	 * @param defaultValue
	 *            default value to use if it cannot load the value in the
	 *            registry
	 * @return correct value
	 */
	public String getProperty(String key, String defaultValue) {
		return WSPropertiesNative.getProperty(path, key, defaultValue, enabled);
	}

	/**
	 * Finds a integer key and returns a int value with the entry
	 * 
	 * @param key
	 *            key name to look for
	 * @param defaultValue
	 *            default value to use if it cannot load the value in the
	 *            registry or cannot be converted into numeric
	 * @return correct value
	 */
	public int getProperty(String key, int defaultValue) {

		// A null default lets an absent value be detected and replaced by the int default.
		String property = getProperty(key, null);

		if (property == null) {
			return defaultValue;
		} else {
			try {
				// Decimal only: "42" gives 42, while " 42", "4.2" or anything outside the int
				// range throws and falls back to defaultValue.
				return Integer.parseInt(property);
			} catch (NumberFormatException e) {
				// nothing to do here
			}

		}
		return defaultValue;
	}

	/**
	 * Finds a boolean key and returns a boolean value with the entry
	 * 
	 * @param key
	 *            key name to look for
	 * @param defaultValue
	 *            default value to use if it cannot load the value in the
	 *            registry
	 * @return correct value
	 */
	public boolean getProperty(String key, boolean defaultValue) {

		String property = getProperty(key, null);
		if (property == null) {
			return defaultValue;
		} else {
			// try with text values true, yes or on
			if ("true".equalsIgnoreCase(property)
					|| "yes".equalsIgnoreCase(property)
					|| "on".equalsIgnoreCase(property)) {
				return true;
			}
			// try as integer (any nonzero value is true)
			try {
				// "0" gives false; any other integer, such as "-1" or "2", gives true.
				int integerValue = Integer.parseInt(property);
				return (integerValue != 0);
			} catch (NumberFormatException e) {
				// nothing to do here
			}

		}
		// Text that is neither true, yes or on nor an integer, such as "off" or "maybe", yields
		// false here rather than defaultValue; defaultValue is used only when the value is absent.
		return false;
	}

	/**
	 * Gives a new value to a key
	 * 
	 * @param key
	 *            key name to look for
	 * @param value
	 *            value to use as the property
	 * @return if it can set the key
	 */
	public boolean setProperty(String key, String value) {
		return WSPropertiesNative.setProperty(path, key, value);
	}
}
