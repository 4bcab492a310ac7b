package com.vmware.vdi.crypto;

import java.math.BigInteger;

import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

/**
 * Native J-PAKE responder.
 * 
 * (1) respondAuth1 verifies the peer's round 1 values and returns ours.
 * (2) respondAuth2 verifies the peer's round 2 values and returns ours.
 * (3) respondAuth3 verifies the peer's round 3 hash and returns ours.
 * (4) The key material can then be fetched.
 */
public class JPakeResponderNative implements JPakeResponderProvider {
  // Runtime logging.
  private static final Logger log = Logger.getLogger(JPakeResponderNative.class);
  /**
   * A fixed label passed to setDomain together with our own name. Only identity, not this label,
   * feeds the session key derivation below.
   */
  private static final String BROKER = "broker";

  // The common J-PAKE protocol driver.
  private final JPakeProtocolNative protocol = new JPakeProtocolNative();

  // Our name, also used in session key derivation.
  private final String identity;

  // The state variable.
  // 0 - expecting auth 1
  // 1 - expecting auth 2
  // 2 - expecting auth 3
  // 3 - done (we should just get the key)
  private int state = 0;

  /**
   * Constructor. Initializes the J-PAKE state machine with its passphrase, and sets the initial state.
   * 
   * @param name The name to use in J-PAKE (our identity...).
   * @param passphrase Our passphrase.
   */
  public JPakeResponderNative(final String name, final byte[] passphrase) throws Exception {
    // Get the common domain parameters.
    final BigInteger[] domain = JPakeSupport.getDefaultDomain();
    // getDomain returns null for an unknown security level. The indexing below needs exactly p, q
    // and g at positions 0 to 2.
    if ((null == domain) || (domain.length != 3)) {
      throw new Exception("Bad domain");
    }

    // Make a note of our name, used to add variety in session key derivation.
    this.identity = name;

    // Set up our protocol machinery.
    this.protocol.setDomain(false, BROKER, name, passphrase, domain[0], domain[1], domain[2]);
  } // JPakeResponderNative

  @Override
  public String respondAuth1(final BigInteger gp1, final BigInteger b1, 
                             final BigInteger v1, final BigInteger gp2,
                             final BigInteger b2, final BigInteger v2) {
    // Every argument must be non-null. toString(16) runs before the state check, so a null
    // argument throws a NullPointerException instead of returning null.
    log.debug("Responding:\n\tgx1=" + gp1.toString(16)
              + "\n\tgv1=" + b1.toString(16) 
              + "\n\tr1=" + v1.toString(16) 
              + "\n\tgx2=" + gp2.toString(16)
              + "\n\tgv2=" + b2.toString(16)
              + "\n\tr2=" + v2.toString(16));

    // Don't have much state, so just check this is the right place.
    if (0 != this.state) {
      log.error("Bad state: " + this.state);
      return null;
    }

    // Verify the peer's round 1 values.
    BigInteger[] p1 = {b1, v1}, p2 = {b2, v2};
    // The peer's values are checked before ours are built, so a rejected peer never receives our
    // round 1 values. On failure the state stays 0.
    if (!this.protocol.processParamsStep1(gp1, p1, gp2, p2)) {
      log.error("Verification failed: " + this.state);
      return null;
    }

    // Call J-PAKE to build our round 1 values.
    BigInteger[] params = this.protocol.buildParams(1);
    // Six values are expected: gx, gv and r for the first term at 0 to 2, then for the second term
    // at 3 to 5. Any other count is treated as a failure.
    if ((null == params) || (6 != params.length)) {
      // Something must be wrong, log and give up.
      log.error("Failed to build step 1 params");
      return null;
    }

    // Advance the state.
    this.state = 1;

    // Construct and return the round 1 xml: two terms, each with gx, gv and r in hex.
    StringBuilder data = new StringBuilder();
    data.append("            <pake-exchange round=\"1\">\n");
    data.append("                <term ");
    // toString(16) gives lowercase hex with no leading zeros, so field widths vary between runs.
    data.append("gx=\"").append(params[0].toString(16)).append("\" ");
    data.append("gv=\"").append(params[1].toString(16)).append("\" ");
    data.append("r=\"").append(params[2].toString(16)).append("\" />\n");
    data.append("                <term ");
    data.append("gx=\"").append(params[3].toString(16)).append("\" ");
    data.append("gv=\"").append(params[4].toString(16)).append("\" ");
    data.append("r=\"").append(params[5].toString(16)).append("\" />\n");
    data.append("            </pake-exchange>\n");
    return data.toString();
  } // respondAuth1

  @Override
  public String respondAuth2(final BigInteger gp, final BigInteger b,
                             final BigInteger v1, final BigInteger v2) {
    // Don't have much state, so just check this is the right place.
    if (1 != this.state) {
      log.error("Bad state: " + this.state);
      return null;
    }

    // Double check this is all good from the client, this is where an attack would fail.
    BigInteger[] p2 = {v1, v2};
    // Round 2 values are built only after the peer's round 2 proof passes. On failure the state
    // stays 1.
    if (!this.protocol.processParamsStep2(gp, b, p2)) {
      log.error("Verification failed: " + this.state);
      return null;
    }

    // Use the common logic to get the response for round 2.
    BigInteger[] params = this.protocol.buildParams(2);
    // Four values are expected, in the order B, gB, gv, r.
    if ((null == params) || (4 != params.length)) {
      // Something must be wrong, log and give up.
      log.error("Failed to build step 2 params");
      return null;
    }

    // Advance the state.
    this.state = 2;

    // Construct and return the round 2 xml: one term with B, gB, gv and r in hex.
    StringBuilder data = new StringBuilder();
    data.append("            <pake-exchange round=\"2\">\n");
    data.append("                <term ");
    data.append("B=\"").append(params[0].toString(16)).append("\" ");
    data.append("gB=\"").append(params[1].toString(16)).append("\" ");
    data.append("gv=\"").append(params[2].toString(16)).append("\" ");
    data.append("r=\"").append(params[3].toString(16)).append("\" />\n");
    data.append("            </pake-exchange>\n");
    return data.toString();
  } // respondAuth2

  /**
   * The state must be 2. The raw round 3 text goes to processParamsStep3 unparsed.
   */
  @Override
  public String respondAuth3(final String data) {
    // Don't have much state, so just check this is the right place.
    if (2 != this.state) {
      log.error("Bad state: " + this.state);
      return null;
    }

    // As elsewhere parse the inputs.
    if (!this.protocol.processParamsStep3(data)) {
      log.error("Verification failed: " + this.state);
      return null;
    }

    // For responder build the final params.
    String h = this.protocol.buildParamsStep3();
    // A null hash means the round failed. The state stays 2.
    if (null == h) {
      // Something must be wrong, log and give up.
      log.error("Failed to build step 3 params");
      return null;
    }

    // All done, pump the state.
    this.state = 3;

    // Construct and return the round 3 xml: one term with the hash h.
    StringBuilder out = new StringBuilder();
    out.append("            <pake-exchange round=\"3\">\n");
    out.append("                <term ");
    // h is already a string from buildParamsStep3 and is written as it is, with no hex conversion.
    out.append("h=\"").append(h).append("\" />\n");
    out.append("            </pake-exchange>\n");
    return out.toString();
  } // respondAuth3

  @Override
  public BigInteger getKeyMaterial() {
    // Key material is handed out only once all three rounds have passed. Otherwise null is
    // returned.
    if (3 != this.state) {
      log.error("Bad state: " + this.state);
      return null;
    }

    // This is just pulling things back out of the library.
    return this.protocol.getKey();
  } // getKeyMaterial

  @Override
  public SecretKey[] getMessageKeys() throws Exception {
    // Call only after respondAuth3 has succeeded. Before that, getKeyMaterial returns null and the
    // hashing in JPakeSupport throws a NullPointerException on key.toByteArray().
    return JPakeSupport.getMessageKeys(this.identity, getKeyMaterial());
  } // getMessageKeys

  @Override
  public String[] getIpsecKeys() throws Exception {
    // Same rule as getMessageKeys: before state 3 the null key material makes the derivation
    // throw.
    return JPakeSupport.getIpsecKeys(this.identity, getKeyMaterial());
  } // getIpsecKeys

} // JPakeResponderNative
