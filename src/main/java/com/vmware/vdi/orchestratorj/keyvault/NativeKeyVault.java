/*
 * Wraps a key vault service reached by local message passing, offering keys, contexts, application
 * data, encipher and decipher, and certificates. Each public method builds fresh input and output
 * PropertyBags, sends a named operation to the one vault address through MessageHandler.SendMsg,
 * and reads the reply bag or a binaryResp holding binary output. On a nonzero error code a method
 * either throws KeyVaultException with the formatted error, or logs through logFailure and returns
 * 0, false or an empty array. The class holds no instance state, and shorter overloads delegate
 * with null or false defaults. The only call that depends on another is putData, which may query
 * info for a key length before sending.
 */
package com.vmware.vdi.orchestratorj.keyvault;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Map;

import net.calvero.workspace.windowsagent.orchestrator.MessageHandler;
import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;
import net.calvero.workspace.windowsagent.orchestrator.binaryResp;

import org.apache.log4j.Logger;

public class NativeKeyVault implements KeyVault {
	private static final Logger log = Logger.getLogger(NativeKeyVault.class);
    //property names used in the messages
    private static final String ACTION_PERFORMED = "actionPerformed";
    private static final String CONTEXT = "context";
    private static final String COUNT = "count";
    private static final String COUNT_ONLY = "countOnly";
    private static final String DELETED = "Deleted";
    private static final String DERIVE_FROM_KEY = "deriveFromKey";
    private static final String ENCIPHER_NAME = "encipherName";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String GEN = "gen"; //generation number
    private static final String KEY_LENGTH = "keyLength";
    private static final String LENGTH = "length";
    private static final String LIFE_TIME = "lifeTime";
    private static final String NAME = "name";
    private static final String NAMES = "names";
    private static final String OVER_WRITTEN = "OverWritten";
    private static final String PERSIST = "persist";
    
    /**
     * Every operation in this class is sent to this one address; only the operation name and the
     * bag contents differ between calls.
     */
    private static final String KEY_VAULT_ADDRESS = "[local]KeyVault";
    private static final String REKEY = "rekey";
    private static final String REMOVE_CERT = "removeCert";
    private static final String STORE_NAME = "storeName";
    private static final String TRANSFORM = "transform";
    /**
     * Compared only in getCertificateKey against the reply's "ErrorCode" entry, where a match is
     * turned into UnrecoverableKeyException instead of KeyVaultException.
     */
    private static final int ERROR_NOT_EXPORTABLE = 0x8009000B;

    
    /**
     * Reporting path for the methods that signal failure by return value instead of an exception.
     * The short message is always logged at error level, for example op "clear" gives "Failed to
     * clear". The native error text from output.formatError is added only when debug logging is
     * on.
     */
    private static void logFailure(int errorCode, PropertyBag output, String op) {
        StringBuilder sb = new StringBuilder("Failed to ");
        sb.append(op);
        final String msg = sb.toString();
        log.error(msg);
        if (log.isDebugEnabled()) {
            log.debug(msg + ": " + output.formatError(errorCode));
        }
    }
	
    /**
     * Sends the requested length and context name, and returns the generation number from the
     * reply's "gen" entry. It returns 0 if the reply has no such entry, and throws on any nonzero
     * error.
     */
    public int addContext(int addLength, String context)
            throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.addInt(LENGTH, addLength);
        input.add(NAME, context);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "addContext", input,
                output);
        if (err != 0) {
            throw new KeyVaultException("add operational context: " +
                    output.formatError(err));
        }
        return output.getInt(GEN, 0);
    }

    public int addKey(int length, String name)
            throws KeyVaultException {
        // Same as the full overload with no enciphering key name and persist set to false.
        return addKey(length, name, null, false);
    }

    /**
     * Creates a key of the given length under name and returns its generation from the reply, 0 if
     * absent. The persist flag is always sent, even when false.
     */
    public int addKey(int addLength, String name, String encipherName,
            boolean persist) throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.addInt(LENGTH, addLength);
        input.add(NAME, name);
        // A null encipherName is omitted from the message entirely.
        if (encipherName != null)
        	input.add(ENCIPHER_NAME, encipherName);
        input.addBool(PERSIST, persist);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "addKey", input,
                output);
        if (err != 0) {
            throw new KeyVaultException("add key: " +
                    output.formatError(err));
        }
        return output.getInt(GEN, 0);
    }

    public int addKeyPair(int length, String name) throws KeyVaultException {
        // Same as the full overload with no enciphering key name and persist set to false.
        return addKeyPair(length, name, null, false);
    }

    /**
     * Same message layout as addKey but with operation "addKeyPair"; the generation is read from
     * "gen" the same way, and failures throw with a "add keypair" prefix.
     */
    public int addKeyPair(int addLength, String name, String encipherName,
            boolean persist) throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.addInt(LENGTH, addLength);
        input.add(NAME, name);
        // A null encipherName is omitted from the message entirely.
        if (encipherName != null)
        	input.add(ENCIPHER_NAME, encipherName);
        input.addBool(PERSIST, persist);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "addKeyPair", input,
                output);
        if (err != 0) {
            throw new KeyVaultException("add keypair: " +
                    output.formatError(err));
        }
        return output.getInt(GEN, 0);
    }

    /**
     * The password travels under the NAME property. On failure this method logs and returns 0,
     * which is also what a successful reply without a "gen" entry yields, so the two cases look
     * the same to the caller.
     */
    public int addMaster(String password) {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, password);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "addMaster", input,
                output);
        if (err != 0) {
            logFailure(err, output, "add master key");
            return 0;
        }
        return output.getInt(GEN, 0);
    }

    public boolean addSelfSignedCertificate(String subjectName, int keyLength,
            int lifetime, String friendlyName) throws KeyVaultException {
        return addSelfSignedCertificate(subjectName, keyLength, lifetime,
                friendlyName, null);
    }

    /** Generate a new self-signed certificate and add it to the designated
     * certificate store.
     *
     * @param subjectName	subject name
     * @param keyLength		length of key bits
     * @param lifetime		certificate lifetime
     * @param friendlyName	friendlyName attribute
     * @param storeName		name of certificate store
     * @return				true if existing certificate was overwritten
     * @throws KeyVaultException on failure
     */
    public boolean addSelfSignedCertificate(String subjectName, int keyLength,
            int lifetime, String friendlyName, String storeName)
            throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        binaryResp outBin = new binaryResp();
        input.add(NAME, subjectName);
        input.addInt(KEY_LENGTH, keyLength);
        input.addInt(LIFE_TIME, lifetime);
        input.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            input.add(STORE_NAME, storeName);
        }

        // The binary form of SendMsg is used with no input buffer, but the result below is read
        // only from the output bag.
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS,
                "AddSelfSignedCertificate", input, output, (ByteBuffer)null,
                outBin);

        if (err != 0) {
            throw new KeyVaultException("add self-signed certificate: " +
                    output.formatError(err));
        }
        // True only when the reply's actionPerformed equals "OverWritten"; a missing entry yields
        // null and therefore false.
        return (OVER_WRITTEN.equals(output.get(ACTION_PERFORMED, null)));
    }

    /**
     * Returns the count the vault reports. Failure is logged and returns 0, the same as a reply
     * with no count.
     */
    public int clear() {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "clear", input, output);
        if (err != 0) {
            logFailure(err, output, "clear");
            return 0;
        }
        return output.getInt(COUNT, 0);
    }

    public byte [] decipher(KeyName name, byte [] ciphertext)
            throws KeyVaultException {
        // Delegates with no transform, so no TRANSFORM bag is sent.
        return decipher(name, null, ciphertext);
    }

    public byte [] decipher(KeyName name, KeyVaultTransform transform,
            byte [] ciphertext) throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        // The ciphertext is turned into the ByteBuffer form that SendMsg takes as binary input;
        // the plaintext comes back in outBin.
        ByteBuffer inBin = KeyVaultBinaryUtils.getDirectByteBuffer(ciphertext);
        binaryResp outBin = new binaryResp();
        // Both the name and the generation of the KeyName are sent, so a specific key version is
        // addressed; a null KeyName throws NullPointerException here.
        input.add(NAME, name.name);
        input.addInt(GEN, name.gen);
        // An optional transform is nested as its own bag under TRANSFORM.
        if (transform != null) {
            input.addBag(TRANSFORM, transform.toPropertyBag());
        }
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "decipher", input, output,
                inBin, outBin);
        if (err != 0) {
            throw new KeyVaultException("decipher: " +
                    output.formatError(err));
        }
        return KeyVaultBinaryUtils.getBytesFromBinaryResp(outBin);
    }

    /**
     * Sends the new key name, the base key name under deriveFromKey, and the context. It returns
     * the new generation, or 0 if the reply has none.
     */
    public int deriveKey(String keyName, String baseKeyName, String context)
            throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME,keyName);
        input.add(DERIVE_FROM_KEY, baseKeyName);
        input.add(CONTEXT, context);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "deriveKey", input, output);
        if (err != 0) {
            throw new KeyVaultException("derive operational key: " +
                    output.formatError(err));
        }
        return output.getInt(GEN, 0);
    }

    public byte [] encipher(String keyEncipherName, byte [] plaintext)
            throws KeyVaultException {
        // Delegates with no transform.
        return encipher(keyEncipherName, null, plaintext);
    }

    public byte [] encipher(String keyEncipherName, KeyVaultTransform transform,
            byte [] plaintext) throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        ByteBuffer inBin = KeyVaultBinaryUtils.getDirectByteBuffer(plaintext);
        binaryResp outBin = new binaryResp();
        // Unlike decipher, only a name is sent here, with no generation.
        input.add(NAME, keyEncipherName);
        if (transform != null) {
            input.addBag(TRANSFORM, transform.toPropertyBag());
        }
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "encipher", input, output,
                inBin, outBin);
        if (err != 0) {
            throw new KeyVaultException("encipher: " +
                    output.formatError(err));
        }
        return KeyVaultBinaryUtils.getBytesFromBinaryResp(outBin);
    }

    /**
     * Any nonzero result from SendMsg, whatever its cause, is reported as false; the operation
     * name sent is "exist".
     */
    public boolean exists(KeyName name) {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name.name);
        input.addInt(GEN, name.gen);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "exist", input, output);
        return err == 0;
    }

    /**
     * Failure is only logged; the caller gets no signal.
     */
    public void finish() {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "finish", input,
                output);
        if (err != 0) {
            logFailure(err, output, "finish");
        }
    }

    public Certificate [] getCertificateChain(String friendlyName)
            throws KeyVaultException {
        // Delegates with no store name, so STORE_NAME is left out of the message.
        return getCertificateChain(friendlyName, null);
    }

    public Certificate [] getCertificateChain(String friendlyName,
            String storeName)
            throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        binaryResp outBin = new binaryResp();
        input.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            input.add(STORE_NAME, storeName);
        }

        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS,
                "getCertificateChain", input, output, (ByteBuffer)null,
                outBin);

        if (err != 0) {
            throw new KeyVaultException("get certificate chain: " +
                    output.formatError(err));
        }

        // The raw bytes in outBin.bin are passed unchanged to KeyVaultBinaryUtils, which builds
        // the Certificate array.
        return KeyVaultBinaryUtils.bytesToCertificateChain(outBin.bin) ;
    }

    /**
     * Reuses the getCertificateChain operation with countOnly set to "true" and no binary
     * response, then reads three counters from the reply, each defaulting to 0. No store name is
     * sent.
     */
    public CertificateStoreCounts getCertificateCounts(String friendlyName)
            throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(FRIENDLY_NAME, friendlyName);
        input.add(COUNT_ONLY, "true");
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS,
                "getCertificateChain", input, output);
        if (err != 0) {
            throw new KeyVaultException("get certificate counts: " +
                    output.formatError(err));
        }
        return new CertificateStoreCounts(
        		output.getInt("certsChecked",0),
        		output.getInt("certsValid",0),
        		output.getInt("certsTimeInvalid", 0));
    }
    
    public PrivateKey getCertificateKey(String friendlyName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException  {
        // Delegates with no store name.
        return getCertificateKey(friendlyName, null);
    }

    public PrivateKey getCertificateKey(String friendlyName, String storeName)
            throws KeyVaultException, NoSuchAlgorithmException, UnrecoverableKeyException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        binaryResp outBin = new binaryResp();
        input.add(FRIENDLY_NAME, friendlyName);
        if (null != storeName) {
            input.add(STORE_NAME, storeName);
        }

        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS,
                "getCertificateKey", input, output, (ByteBuffer) null,
                outBin);

        if (err != 0) {
        	// Before the generic failure, the reply's ErrorCode entry is checked so that a key the
        	// vault will not export surfaces as UnrecoverableKeyException.
        	if (ERROR_NOT_EXPORTABLE == output.getInt("ErrorCode", 0)) {
        		throw new UnrecoverableKeyException("Private key is not exportable");
        	}
            throw new KeyVaultException("get certificate private key: " +
                    output.formatError(err));
        }

        // The returned key bytes are turned into a PrivateKey by KeyVaultBinaryUtils, whose
        // declared NoSuchAlgorithmException passes through to the caller.
        return KeyVaultBinaryUtils.bytesToPrivateKey(outBin.bin);
    }
    
    public byte[] getData(KeyName name, boolean bDecrypt)
            throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name.name);
        input.addInt(GEN, name.gen);
        // The caller's bDecrypt flag is sent under the property name "decipher".
        input.addBool("decipher", bDecrypt);

        binaryResp outBin = new binaryResp();
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "getData", input, output,
                (ByteBuffer)null, outBin);

        if (err != 0) {
            throw new KeyVaultException("get application data: " +
                    output.formatError(err));
        }

        return KeyVaultBinaryUtils.getBytesFromBinaryResp(outBin);
    }

    /**
     * forceRekey is sent as "rekey"; returns true only when SendMsg returns 0, and gives no error
     * detail otherwise.
     */
    public boolean init(boolean forceRekey) {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.addBool(REKEY, forceRekey);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "init", input, output);
        return err == 0;
    }
    
    /**
     * Returns the newest generation for the name, with 0 both on error and when the reply lacks
     * "gen".
     */
    public int latest(String name) {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "latest", input, output);
        if (err != 0) {
            return 0;
        }
        return output.getInt(GEN, 0);
    }

    /**
     * The reply carries all names as one string joined by ", ", which is split back into an array.
     * For example "a, b" with count 2 gives ["a","b"]. An empty reply splits into [""], length 1
     * against a count of 0. Any mismatch between length and count is only logged at debug level,
     * and the split array is returned as is.
     */
    public String[] list(String name) {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "list", input, output);
        if (err != 0) {
            // On error the caller gets an empty array, not null.
            return new String[0];
        }
        int count = output.getInt(COUNT, 0);
        String [] names = output.get(NAMES,"").split(", ");
        if (names.length != count) {
        	log.debug("list mismatch due to splitter usage");
        }
        return names;
    }

    /**
     * Returns the whole reply bag as a String map; putData reads its keyLength entry from this
     * map.
     */
    public Map<String,String> info(KeyName name) throws Exception {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name.name);
        input.addInt(GEN, name.gen);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "info", input, output);
        if (err != 0) {
            throw new KeyVaultException("info: " +
                    output.formatError(err));
        }
        return output.toStringMap(true);
    }

    public int putData(byte[] data, String name, String encipherName)
            throws KeyVaultException {
        // Delegates with no transform, so no IV or salt lookup happens.
        return putData(data, name, encipherName, null);
    }

    /**
     * Stores data under name, enciphered with the key named encipherName, and returns the new
     * generation. A caller-supplied transform is changed in place when its IV or salt is missing,
     * so the caller's object keeps the generated values afterwards.
     */
    public int putData(byte[] data, String name, String encipherName,
            KeyVaultTransform transform) throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        ByteBuffer inBin = KeyVaultBinaryUtils.getDirectByteBuffer(data);
        input.add(NAME, name);
        input.add(ENCIPHER_NAME, encipherName);
        // Missing IV or salt are filled in, sized by the operational key
        // length, which is looked up first
        if (transform != null &&
                (transform.getIV() == null || transform.getSalt() == null)) {
            // Any failure here becomes a KeyVaultException. That includes a failed info call and a
            // missing or non-numeric keyLength entry, since new Integer(null) throws
            // NumberFormatException. The length is read for the encipherName key.
            int keyLength = 0;
            try {
                Map<String,String> info = info(new KeyName(encipherName));
                keyLength = new Integer(info.get(KEY_LENGTH));
            } catch (Exception e) {
                throw new KeyVaultException(
                        "Failed to get operational key length: " +
                        e.getMessage());
            }
            // Each missing value is filled using the same keyLength; one already set is left
            // untouched.
            if (transform.getIV() == null) {
                transform.setIV(keyLength);
            }
            if (transform.getSalt() == null) {
                transform.setSalt(keyLength);
            }
        }
        // Placed after the fill step so the bag sent reflects the IV and salt just set.
        if (transform != null) {
            input.addBag(TRANSFORM, transform.toPropertyBag());
        }
        // No binary response object is passed; the result comes only from the output bag.
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "putData", input, output,
                inBin, null);

        if (err != 0) {
            throw new KeyVaultException("put application data: " +
                    output.formatError(err));
        }
        return output.getInt(GEN, 0);
    }

    /**
     * Sends the shared "remove" operation without checkDependents. Failure is logged and returns
     * 0, the same as a reply that carries no count.
     */
    public int removeData(String name) {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "remove", input, output);
        if (err != 0) {
            logFailure(err, output, "remove application data");
            return 0;
        }
        return output.getInt(COUNT, 0);
    }

    /**
     * Uses the same "remove" operation as removeData but sets checkDependents to true, and throws
     * on failure instead of returning 0.
     */
    public int removeKey(String name) throws KeyVaultException {
        PropertyBag input = new PropertyBag();
        PropertyBag output = new PropertyBag();
        input.add(NAME, name);
        input.addBool("checkDependents", true);
        int err = MessageHandler.SendMsg(KEY_VAULT_ADDRESS, "remove", input, output);
        if (err != 0) {
            throw new KeyVaultException("remove key: " +
                    output.formatError(err));
        }
        return output.getInt(COUNT, 0);
    }
}
