package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;

/**
 * The binary part of a message reply.
 */
public class binaryResp {

	/** The binary reply; null when there is none. */
	public ByteBuffer bin;

	/**
	 * Drops the binary reply.
	 */
	public void free() {
		bin = null;
	}
}
