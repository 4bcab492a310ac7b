package com.vmware.vdi.crypto;

import com.vmware.vdi.commonutils.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.calvero.workspace.windowsagent.orchestrator.FrameworkQueueRef;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.apache.log4j.Logger;

/**
 * Common support for J-PAKE.
 */
public class JPakeSupport {

  // Various labels...
  private static final String CONFIG_BLOB_LABEL = "00 Security Server to Connection Server Configuration Blob";
  /**
   * Labels are hashed as UTF-8 bytes. Changing any text changes every derived key, so both ends
   * must use identical labels.
   */
  private static final String TRANSPORT_LABEL = "01 Security Server to Connection Server Transport";
  private static final String FORWARD_PRIMARY_LABEL = "02 Security Server to Connection Server Forward Primary";
  private static final String FORWARD_SECONDARY_LABEL = "03 Security Server to Connection Server Forward Secondary";

  /** Runtime logging. */
  protected static final Logger log = Logger.getLogger(JPakeSupport.class);

  /** The Framework queue reference, for sending J-PAKE requests that use this queue. */
  private static final FrameworkQueueRef queue = new FrameworkQueueRef("jpake", 10000L);

  /**
   * Returns the domain parameters for J-PAKE for 128 bits of security.
   * 
   * @return An array containing the prime modulus (p), prime modulus order (q) and the generator/base (g).
   */
  public static BigInteger[] getDefaultDomain() {
    return getDomain(128);
  }

  /**
   * Returns the J-PAKE domain parameters for J-PAKE for 80 bits of security.
   * 
   * @return An array containing the prime modulus (p), prime modulus order (q) and the generator/base (g).
   */
  public static BigInteger[] getWeakProvingDomain() {
    return getDomain(80);
  }

  /**
   * Return the group to use based on the security level passed in.
   * Known levels are 80, 112 and 128.
   * @param security Security level to determine the group.
   * @return an array of BigIntegers that represent the prime modulus (p), 
   * prime modulus order (q) and the generator/base (g). Null if no matching group is found. 
   */
  public static BigInteger[] getDomain(final int security) {
    // Each call returns a new array. An unknown level gives null, so callers must check before
    // indexing.
    switch (security) {
      case 80:
        return new BigInteger[]{
            new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16),
            new BigInteger("9760508f15230bccb292b982a2eb840bf0581cf5", 16),
            new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16),
        };
      case 112:
        // These are the known values for 112 bits of security.
        return new BigInteger[]{
            new BigInteger("C196BA05AC29E1F9C3C72D56DFFC6154A033F1477AC88EC37F09BE6C5BB95F51C296DD20D1A28A067CCC4D4316A4BD1DCA55ED1066D438C35AEBAABF57E7DAE428782A95ECA1C143DB701FD48533A3C18F0FE23557EA7AE619ECACC7E0B51652A8776D02A425567DED36EABD90CA33A1E8D988F0BBB92D02D1D20290113BB562CE1FC856EEB7CDD92D33EEA6F410859B179E7E789A8F75F645FAE2E136D252BFFAFF89528945C1ABE705A38DBC2D364AADE99BE0D0AAD82E5320121496DC65B3930E38047294FF877831A16D5228418DE8AB275D7D75651CEFED65F78AFC3EA7FE4D79B35F62A0402A1117599ADAC7B269A59F353CF450E6982D3B1702D9CA83", 16),
            new BigInteger("90EAF4D1AF0708B1B612FF35E0A2997EB9E9D263C9CE659528945C0D", 16),
            new BigInteger("A59A749A11242C58C894E9E5A91804E8FA0AC64B56288F8D47D51B1EDC4D65444FECA0111D78F35FC9FDD4CB1F1B79A3BA9CBEE83A3F811012503C8117F98E5048B089E387AF6949BF8784EBD9EF45876F2E6A5A495BE64B6E770409494B7FEE1DBB1E4B2BC2A53D4F893D418B7159592E4FFFDF6969E91D770DAEBD0B5CB14C00AD68EC7DC1E5745EA55C706C4A1C5C88964E34D09DEB753AD418C1AD0F4FDFD049A955E5D78491C0B7A2F1575A008CCD727AB376DB6E695515B05BD412F5B8C2F4C77EE10DA48ABD53F5DD498927EE7B692BBBCDA2FB23A516C5B4533D73980B2A3B60E384ED200AE21B40D273651AD6060C13D97FD69AA13C5611A51B9085", 16),
        };
      case 128:
        // These are the known values for 128 bits of security.
        return new BigInteger[]{
            new BigInteger("90066455B5CFC38F9CAA4A48B4281F292C260FEEF01FD61037E56258A7795A1C7AD46076982CE6BB956936C6AB4DCFE05E6784586940CA544B9B2140E1EB523F009D20A7E7880E4E5BFA690F1B9004A27811CD9904AF70420EEFD6EA11EF7DA129F58835FF56B89FAA637BC9AC2EFAAB903402229F491D8D3485261CD068699B6BA58A1DDBBEF6DB51E8FE34E8A78E542D7BA351C21EA8D8F1D29F5D5D15939487E27F4416B0CA632C59EFD1B1EB66511A5A0FBF615B766C5862D0BD8A3FE7A0E0DA0FB2FE1FCB19E8F9996A8EA0FCCDE538175238FC8B0EE6F29AF7F642773EBE8CD5402415A01451A840476B2FCEB0E388D30D4B376C37FE401C2A2C2F941DAD179C540C1C8CE030D460C4D983BE9AB0B20F69144C1AE13F9383EA1C08504FB0BF321503EFE43488310DD8DC77EC5B8349B8BFE97C2C560EA878DE87C11E3D597F1FEA742D73EEC7F37BE43949EF1A0D15C3F3E3FC0A8335617055AC91328EC22B50FC15B941D3D1624CD88BC25F3E941FDDC6200689581BFEC416B4B2CB73", 16),
            new BigInteger("CFA0478A54717B08CE64805B76E5B14249A77A4838469DF7F7DC987EFCCFB11D", 16),
            new BigInteger("5E5CBA992E0A680D885EB903AEA78E4A45A469103D448EDE3B7ACCC54D521E37F84A4BDD5B06B0970CC2D2BBB715F7B82846F9A0C393914C792E6A923E2117AB805276A975AADB5261D91673EA9AAFFEECBFA6183DFCB5D3B7332AA19275AFA1F8EC0B60FB6F66CC23AE4870791D5982AAD1AA9485FD8F4A60126FEB2CF05DB8A7F0F09B3397F3937F2E90B9E5B9C9B6EFEF642BC48351C46FB171B9BFA9EF17A961CE96C7E7A7CC3D3D03DFAD1078BA21DA425198F07D2481622BCE45969D9C4D6063D72AB7A0F08B2F49A7CC6AF335E08C4720E31476B67299E231F8BD90B39AC3AE3BE0C6B6CACEF8289A2E2873D58E51E029CAFBD55E6841489AB66B5B4B9BA6E2F784660896AFF387D92844CCB8B69475496DE19DA2E58259B090489AC8E62363CDF82CFD8EF2A427ABCD65750B506F56DDE3B988567A88126B914D7828E2B63A6D7ED0747EC59E0E0A23CE7D8A74C1D2C2A7AFB6A29799620F00E11C33787F7DED3B30E1A22D09F1FBDA1ABBBFBF25CAE05A13F812E34563F99410E73B", 16),
        };
      default:
        break;
    }
    // Reached for any level other than 80, 112 or 128.
    return null;
  } // getDomain

  /**
   * Passes straight through to the shared queue. The return value is the queue's result unchanged.
   */
  public static int SendJPakeMsg(final String url, final PropertyBag parms, final PropertyBag results) {
    return queue.SendMsg(url, parms, results);
  } // SendJPakeMsg

  /**
   * Build the round 3 hash and return it as a Base64 encoded string.
   * @param initiator True if the caller initiated the connection.
   * @param name my name, hashed in when initiator.
   * @param peer the peer's name, hashed in when not initiator.
   * @param secret The secret key material.
   * @param gv First factor of the mixed-in product.
   * @param round3p Second factor of the mixed-in product.
   * @return A base64 string of the hash.
   */
  public static String buildRound3Hash(final boolean initiator, final String name, final String peer, final BigInteger secret, final BigInteger gv, final BigInteger round3p) throws Exception {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    byte[] combinedHash;
    if (initiator) {
      // Hash the secret first.
      byte[] myHash = sha.digest(secret.toByteArray());
      // digest() has already reset the object, so the updates below start a fresh hash.
      sha.reset();

      // Remix the combined hash...
      sha.update(gv.multiply(round3p).toByteArray());
      // The update order is product bytes, then name, then the secret part. The verifier must feed
      // the same bytes in the same order or the hashes will differ.
      sha.update(name.getBytes("UTF-8"));
      combinedHash = sha.digest(myHash);
    } else {
      // The non-initiator uses the raw secret bytes instead of their hash.
      byte[] myHash = secret.toByteArray();

      // Remix the combined hash...
      sha.update(gv.multiply(round3p).toByteArray());
      sha.update(peer.getBytes("UTF-8"));
      combinedHash = sha.digest(myHash);
    }
    return Base64.encodeToString(combinedHash);
  } // buildRound3Hash

  /**
   * Verify the round 3 hash matches. 
   * 
   * @param initiator True if the caller initiated the connection. 
   * @param my My name.
   * @param peer My peer's name.
   * @param mysecret The secret key material.
   * @param gv First factor of the mixed-in product.
   * @param r Second factor of the mixed-in product.
   * @param h The received hash to check.
   */
  public static void verifyRound3Hash(final boolean initiator, final String my, final String peer, final BigInteger mysecret, final BigInteger gv, final BigInteger r, final BigInteger h) throws Exception {

    MessageDigest sha = MessageDigest.getInstance("SHA-256");

    BigInteger combinedHash;

    // The initiator rebuilds what a non-initiator peer sent: raw secret bytes, plus the name that
    // peer calls its peer, which is our own name.
    if (initiator) {
      byte[] myHash = mysecret.toByteArray();

      // Mirrors the peer's non-initiator side of buildRound3Hash.
      sha.update(gv.multiply(r).toByteArray());
      sha.update(my.getBytes("UTF-8"));
      combinedHash = new BigInteger(1, sha.digest(myHash));
    } else {
      // The non-initiator rebuilds the initiator's form: SHA-256 of the secret, mixed with the
      // initiator's own name, here called peer.
      byte[] myHash = sha.digest(mysecret.toByteArray());
      sha.reset();

      // Mirrors the peer's initiator side of buildRound3Hash.
      sha.update(gv.multiply(r).toByteArray());
      sha.update(peer.getBytes("UTF-8"));
      combinedHash = new BigInteger(1, sha.digest(myHash));
    }

    // Now just see if they match.
    if (!combinedHash.equals(h)) {
      throw new Exception("No match");
    }
  } // verifyRound3Hash

  /**
   * Build the first SHA-512 hash used to derive all our session keys.
   * 
   * @param jname The J-PAKE name.
   * @param key The J-PAKE key material.
   * @throws NoSuchAlgorithmException if the VM does not support the algorithm (rare).
   * @throws UnsupportedEncodingException if UTF-8 is not supported (rare).
   */
  private static byte[] hashKeyMaterial(final String jname, final BigInteger key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    // Grab the hash for now.
    MessageDigest sha512 = MessageDigest.getInstance("SHA-512");

    // Hash the name, then the label, then the key.
    sha512.update(jname.getBytes("UTF-8"));
    sha512.update(CONFIG_BLOB_LABEL.getBytes("UTF-8"));
    // The result is 64 bytes. Bytes 0 to 15 and 16 to 31 are the message keys, and bytes 32 to 47
    // are the IV, so the three never overlap. Both sides must hash name, label and key in this
    // order.
    return sha512.digest(key.toByteArray());
  } // hashKeyMaterial

  /**
   * Build the IV to use for encrypting and decrypting config material.
   * 
   * @param jname The J-PAKE name.
   * @param key The J-PAKE key material. See also getKeyMaterial.
   * @return An IV parameter spec.
   * @throws Exception If anything goes wrong. Treat this as fatal.
   */
  public static IvParameterSpec getIvParameterSpec(final String jname, final BigInteger key) throws Exception {
    // The peers derive the same IV from the same name and key material, so it never has to be
    // sent.
    byte[] hash1 = hashKeyMaterial(jname, key);

    // The IV is bytes 32..47 of the hash.
    return new IvParameterSpec(hash1, 32, 16);
  } // getIvParameterSpec

  /**
   * Build the AES keys to use for encrypting and decrypting messages.
   * 
   * @param jname The J-PAKE name.
   * @param key The J-PAKE key material. See also getKeyMaterial.
   * @return An array of two SecretKeys.
   * @throws Exception If anything goes wrong. Treat this as fatal.
   */
  public static SecretKey[] getMessageKeys(final String jname, final BigInteger key) throws Exception {
    // Two AES-128 keys taken from one SHA-512 output, 16 bytes each.
    SecretKey[] aesKeys = new SecretKey[2];
    byte[] hash1 = hashKeyMaterial(jname, key);

    // Use bytes 0..15 and 16..31 as AES-128 keys.
    aesKeys[0] = new SecretKeySpec(hash1, 0, 16, "AES");
    aesKeys[1] = new SecretKeySpec(hash1, 16, 16, "AES");
    return aesKeys;
  } // getMessageKeys

  /**
   * Build the IPsec key text.
   * 
   * @param jname The J-PAKE name.
   * @param key The J-PAKE key material. See also getKeyMaterial.
   * @return An array of two base 36 encoded values: the transport key and the forward key.
   * @throws Exception If anything goes wrong. Treat this as fatal.
   */
  public static String[] getIpsecKeys(final String jname, final BigInteger key) throws Exception {
    // This is an array of all the keys to create. 
    String[] ipsecKeys = new String[2];

    // Used all over.
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    BigInteger hash1;

    // Hash the name and the key.
    sha256.update(jname.getBytes("UTF-8"));
    // toByteArray is the two's complement form and may start with a 0x00 sign byte. Both sides
    // must encode the key the same way.
    byte[] baseDigest = sha256.digest(key.toByteArray());
    hash1 = new BigInteger(1, baseDigest);

    // Now hash each label with the base hash to get the other keys.
    // Store as base 36 strings.
    sha256.reset();
    sha256.update(TRANSPORT_LABEL.getBytes("UTF-8"));
    // Each salt hashes a label followed by the base digest bytes, not by the bytes of hash1.
    BigInteger salt1 = new BigInteger(1, sha256.digest(baseDigest));
    // This is the product of two 256-bit values, so up to 512 bits. In base 36 that is at most 100
    // digits, since 512 / 5.17 is about 99.
    ipsecKeys[0] = hash1.multiply(salt1).toString(36);

    sha256.reset();
    sha256.update(FORWARD_PRIMARY_LABEL.getBytes("UTF-8"));
    salt1 = new BigInteger(1, sha256.digest(baseDigest));
    sha256.reset();
    sha256.update(FORWARD_SECONDARY_LABEL.getBytes("UTF-8"));
    BigInteger salt2 = new BigInteger(1, sha256.digest(baseDigest));
    // The forward key depends on the key material only through baseDigest. It does not depend on
    // hash1 directly.
    ipsecKeys[1] = salt1.multiply(salt2).toString(36);

    // All done, return what we have.
    return ipsecKeys;
  } // getIpsecKeys

} // JPakeSupport
