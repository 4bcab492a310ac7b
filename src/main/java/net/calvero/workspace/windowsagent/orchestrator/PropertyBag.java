package net.calvero.workspace.windowsagent.orchestrator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ordered set of named entries, as carried by agent framework messages: text (numbers and
 * booleans are held as text), binary data and nested bags.
 */
public class PropertyBag {

	/** The entry of a failed reply that holds its error text. */
	public static final String ERROR_TEXT = "ErrorText";

	private final Map<String, Object> entries = new LinkedHashMap<String, Object>();

	public void add(String name, String value) {
		entries.put(name, value);
	}

	public void addInt(String name, int value) {
		add(name, Integer.toString(value));
	}

	public void addBool(String name, boolean value) {
		add(name, Boolean.toString(value));
	}

	public void addBag(String name, PropertyBag bag) {
		entries.put(name, bag);
	}

	public void addBinary(String name, byte[] data) {
		entries.put(name, data);
	}

	/**
	 * @return the text entry, or dflt when there is none
	 */
	public String get(String name, String dflt) {
		Object value = entries.get(name);
		return (value instanceof String) ? (String) value : dflt;
	}

	/**
	 * @return the entry as a decimal int, or dflt when it is absent or not a number
	 */
	public int getInt(String name, int dflt) {
		try {
			return Integer.parseInt(get(name, null));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/**
	 * @return the nested bag, or null when there is none
	 */
	public PropertyBag getBag(String name) {
		Object value = entries.get(name);
		return (value instanceof PropertyBag) ? (PropertyBag) value : null;
	}

	/**
	 * @return the binary entry, or null when there is none
	 */
	public byte[] getBinary(String name) {
		Object value = entries.get(name);
		return (value instanceof byte[]) ? (byte[]) value : null;
	}

	/**
	 * @param textOnly
	 *            true for the text entries alone, false for every entry as text
	 * @return the entries, in their order
	 */
	public Map<String, String> toStringMap(boolean textOnly) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> entry : entries.entrySet()) {
			if (!textOnly || entry.getValue() instanceof String) {
				result.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return result;
	}

	/**
	 * @return the error text of a failed reply, with its error code in hex
	 */
	public String formatError(int err) {
		return get(ERROR_TEXT, "no error text") + " (error 0x" + Integer.toHexString(err) + ")";
	}
}
