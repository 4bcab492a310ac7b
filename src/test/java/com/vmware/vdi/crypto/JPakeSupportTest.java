/*
 * Checks JPakeSupport's fixed group domains, its round-three hash check, its key, IV and IPsec key
 * derivations, and its message sending through MessageHandler. The domain, hash and key tests only
 * compute values. The last test registers a handler under the peer's JPake queue name, and
 * SendJPakeMsg reaches the peer through it.
 */
package com.vmware.vdi.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.junit.Test;

public class JPakeSupportTest {
  /**
   * Fixed inputs, so that both sides of the hash check and every repeated derivation see identical
   * values.
   */
  private static final BigInteger SECRET = new BigInteger("123456789abcdef", 16);
  private static final BigInteger GV = BigInteger.valueOf(7919);
  private static final BigInteger R = BigInteger.valueOf(104729);

  @Test
  public void domainsForKnownSecurityLevels() {
    for (int bits : new int[] { 80, 112, 128 }) {
      // A domain is the array {p, q, g}: index 0 is the modulus, 1 the order and 2 the generator.
      // For a valid domain, (p - 1) mod q is 0 and g^q mod p is 1.
      BigInteger[] domain = JPakeSupport.getDomain(bits);
      // q divides p - 1 and g has order q
      assertEquals(BigInteger.ZERO, domain[0].subtract(BigInteger.ONE).mod(domain[1]));
      assertEquals(BigInteger.ONE, domain[2].modPow(domain[1], domain[0]));
    }
    // The default domain is the 128-bit one and the weak proving domain is the 80-bit one. An
    // unsupported level such as 64 gives null rather than a throw.
    assertArrayEquals(JPakeSupport.getDomain(128), JPakeSupport.getDefaultDomain());
    assertArrayEquals(JPakeSupport.getDomain(80), JPakeSupport.getWeakProvingDomain());
    assertNull(JPakeSupport.getDomain(64));
  }

  @Test
  public void round3HashVerifiesOnTheOtherSideOnly() throws Exception {
    // The initiator (true) builds the hash with its own name first. The responder (false) verifies
    // it with the names swapped, and the responder's hash is checked the other way round.
    String initiatorHash = JPakeSupport.buildRound3Hash(true, "client", "broker", SECRET, GV, R);
    JPakeSupport.verifyRound3Hash(false, "broker", "client", SECRET, GV, R, hash(initiatorHash));
    String responderHash = JPakeSupport.buildRound3Hash(false, "broker", "client", SECRET, GV, R);
    JPakeSupport.verifyRound3Hash(true, "client", "broker", SECRET, GV, R, hash(responderHash));
    try {
      // A secret one larger must fail with the message "No match".
      JPakeSupport.verifyRound3Hash(false, "broker", "client", SECRET.add(BigInteger.ONE), GV, R, hash(initiatorHash));
      fail("another secret verified");
    } catch (Exception e) {
      assertEquals("No match", e.getMessage());
    }
  }

  private static BigInteger hash(String base64) {
    // Signum 1 keeps the decoded digest positive even when its top bit is set.
    return new BigInteger(1, java.util.Base64.getDecoder().decode(base64));
  }

  @Test
  public void sessionKeysDependOnNameAndKeyOnly() throws Exception {
    BigInteger other = SECRET.add(BigInteger.ONE);
    // Derivations are deterministic for the same name and secret, change when the secret changes,
    // and the two message keys differ from each other.
    assertArrayEquals(JPakeSupport.getMessageKeys("n", SECRET), JPakeSupport.getMessageKeys("n", SECRET));
    assertNotEquals(JPakeSupport.getMessageKeys("n", SECRET)[0], JPakeSupport.getMessageKeys("n", other)[0]);
    assertNotEquals(JPakeSupport.getMessageKeys("n", SECRET)[0], JPakeSupport.getMessageKeys("n", SECRET)[1]);
    assertArrayEquals(JPakeSupport.getIvParameterSpec("n", SECRET).getIV(), JPakeSupport.getIvParameterSpec("n", SECRET).getIV());
    assertFalse(java.util.Arrays.equals(JPakeSupport.getIvParameterSpec("n", SECRET).getIV(),
        JPakeSupport.getIvParameterSpec("n", other).getIV()));
    assertArrayEquals(JPakeSupport.getIpsecKeys("n", SECRET), JPakeSupport.getIpsecKeys("n", SECRET));
    assertNotEquals(JPakeSupport.getIpsecKeys("n", SECRET)[0], JPakeSupport.getIpsecKeys("n", other)[0]);
    assertNotEquals(JPakeSupport.getIpsecKeys("n", SECRET)[1], JPakeSupport.getIpsecKeys("n", other)[1]);
  }

  @Test
  public void sendJPakeMsgReachesThePeerThroughTheJPakeQueue() {
    // The handler echoes the message name and the "round" entry and returns 5. The expected reply
    // "jpake:1" shows that the handler is given the name jpake, not the queue name.
    MessageHandler.register("[peer]JPake", (msgName, in, out, inBin, outBin) -> {
      out.add("reply", msgName + ":" + in.get("round", null));
      return 5;
    });
    PropertyBag parms = new PropertyBag();
    parms.addInt("round", 1);
    PropertyBag results = new PropertyBag();
    // SendJPakeMsg passes the handler's return value back unchanged.
    assertEquals(5, JPakeSupport.SendJPakeMsg("[peer]JPake", parms, results));
    assertEquals("jpake:1", results.get("reply", null));
    // No handler is registered for this queue, so the send gives a nonzero result.
    assertNotEquals(0, JPakeSupport.SendJPakeMsg("[nobody]JPake", parms, new PropertyBag()));
  }
}
