/*
 * Stand-in for the agent framework's message bus, which the product reaches through JNI and which
 * is absent here: an in-process bus that hands each message to the service registered at its
 * address. The KeyVault stand-in (KeyVaultService) is registered at [local]KeyVault.
 */
package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageHandler {

	/** The reply code when no service is registered at an address. */
	public static final int ERROR_NO_SERVICE = 0x80070490;

	/** A service on the bus. */
	public interface Service {
		/**
		 * @return 0 on success, else an error code, with the error text in out
		 */
		int handle(String msgName, PropertyBag in, PropertyBag out, ByteBuffer inBin, binaryResp outBin);
	}

	private static final Map<String, Service> services = new ConcurrentHashMap<String, Service>();

	static {
		register("[local]KeyVault", new KeyVaultService());
	}

	/**
	 * Puts a service at an address, in place of any there.
	 */
	public static void register(String address, Service service) {
		services.put(address, service);
	}

	public static int SendMsg(String address, String msgName, PropertyBag in, PropertyBag out) {
		return SendMsg(address, msgName, in, out, null, null);
	}

	public static int SendMsg(String address, String msgName, PropertyBag in, PropertyBag out,
			ByteBuffer inBin, binaryResp outBin) {
		Service service = services.get(address);
		if (service == null) {
			return fail(out, ERROR_NO_SERVICE, "No service at " + address);
		}
		return service.handle(msgName, in, out, inBin, outBin);
	}

	/**
	 * Writes a failed reply.
	 * 
	 * @return the error code
	 */
	static int fail(PropertyBag out, int code, String text) {
		out.addInt("ErrorCode", code);
		out.add(PropertyBag.ERROR_TEXT, text);
		return code;
	}
}
