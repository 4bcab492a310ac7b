/*
 * Tests the agent's shipped logging settings and the WSProperties store that backs its
 * configuration. One test captures standard output while logging at three levels and expects only
 * the info line, prefixed by the thread name. Another writes strings and reads them back as text,
 * integers and booleans, with defaults for missing or unparsable values. A third flushes a value
 * and starts a second JVM that must read it back through main.
 */
package net.calvero.workspace.windowsagent;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.prefs.Preferences;

import net.calvero.workspace.windowsagent.properties.WSProperties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Test;

public class WindowsAgentTest {

	/**
	 * The nanoTime suffix gives each run its own key, so values left by earlier runs cannot
	 * satisfy the assertions.
	 */
	private static final String PATH = "SOFTWARE\\WindowsAgentTest" + System.nanoTime();

	@AfterClass
	public static void removeTestKey() throws Exception {
		// The registry-style path becomes a user-root preferences node with "\" read as "/", the
		// same mapping WSPropertiesNative uses, and removeNode drops it with its Configuration
		// subkey.
		Preferences.userRoot().node(PATH.replace('\\', '/')).removeNode();
	}

	@Test
	public void shippedSettingsLogThroughWSAppenderToStdout() {
		Logger logger = Logger.getLogger(WindowsAgentTest.class);
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			logger.info("hello");
			logger.debug("not at the root level");
			logger.log(Level.OFF, "never");
		} finally {
			System.setOut(stdout);
		}
		// Dropping "\r" lets the check pass where the line separator is "\r\n".
		assertEquals(Thread.currentThread().getName() + " hello\n", out.toString().replace("\r", ""));
	}

	@Test
	public void propertiesReadTheirTypedForms() {
		WSProperties properties = new WSProperties(PATH);
		assertTrue(properties.setProperty("a", "x"));
		assertEquals("x", properties.getProperty("a"));
		assertEquals("d", properties.getProperty("none", "d"));
		assertNull(properties.getProperty("none"));
		properties.setProperty("n", "42");
		assertEquals(42, properties.getProperty("n", 7));
		properties.setProperty("n", "4.2");
		// "4.2" does not parse as an integer, so the default 7 comes back.
		assertEquals(7, properties.getProperty("n", 7));
		assertEquals(7, properties.getProperty("none", 7));
		for (String yes : new String[] { "yes", "TRUE", "on", "-1" }) {
			properties.setProperty("b", yes);
			assertTrue(yes, properties.getProperty("b", false));
		}
		for (String no : new String[] { "off", "0" }) {
			properties.setProperty("b", no);
			assertFalse(no, properties.getProperty("b", true));
		}
		assertTrue(properties.getProperty("none", true));
		// the one-argument form reads the Configuration subkey
		assertEquals("x", new WSProperties(PATH + "\\Configuration", true).getProperty("a"));
		assertNull(new WSProperties(PATH, true).getProperty("a"));
	}

	@Test
	public void flushedPropertiesSurviveARestart() throws Exception {
		WSProperties properties = new WSProperties(PATH);
		properties.setProperty("kept", "value");
		assertTrue(properties.flushToDisk());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child only prints the value if the flush reached the preferences store.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				WindowsAgentTest.class.getName(), PATH, "kept").start();
		// All output is read before waitFor, so a full pipe cannot stall the child.
		String printed = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		assertTrue(printed, printed.endsWith("value"));
	}

	/** Prints a property as a new process reads it. */
	public static void main(String[] args) {
		System.out.print(new WSProperties(args[0]).getProperty(args[1]));
	}
}
