package net.calvero.pae.security.crypto;

import com.vmware.vdi.commonutils.Base64;

import org.apache.log4j.Logger;

/**
 * Abstract base class for concrete encryption systems, which implements the differences
 * between password-based and key-based methods.
 */
public abstract class AbstractEncryptionSystem implements EncryptionSystem {
    private static final Logger log = Logger.getLogger(AbstractEncryptionSystem.class);
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Decrypts the given data using the password provided
     * 
     * @param password password to use for the decryption
     * @param input raw input data
     * @return decrypted data
     */
    public abstract byte[] decrypt(char[] password, byte[] input);

    public String decrypt(char[] password, String input) {
        try {
            byte[] decrypted = this.decrypt(password, Base64.decodeFromString(input));
            return (decrypted != null) ? new String(decrypted, CHARSET_NAME) : null;
        } catch (Exception e) {
            log.error("Decryption failed (" + e + ")");
            return null;
        }
    }

    @Override
    public byte[] decrypt(Key key, byte[] input) {
        return decrypt(key.getValue(), input);
    }

    @Override
    public String decrypt(Key key, String input) {
        return decrypt(key.getValue(), input);
    }

    /**
     * Encrypts the given data using the password provided
     * 
     * @param password password to use for the encryption
     * @param input raw input data
     * @return encrypted data
     */
    public abstract byte[] encrypt(char[] password, byte[] input);

    public String encrypt(char[] password, String input) {
        try {
            byte[] encrypted = this.encrypt(password, input.getBytes(CHARSET_NAME));
            return (encrypted != null) ? Base64.encodeToString(encrypted) : null;
        } catch (Exception e) {
            log.error("Encryption failed (" + e + ")");
            return null;
        }
    }

    @Override
    public byte[] encrypt(Key key, byte[] input) {
        return this.encrypt(key.getValue(), input);
    }

    @Override
    public String encrypt(Key key, String input) {
        return this.encrypt(key.getValue(), input);
    }

    @Override
    public byte[] getData(Key key, String ref) {
        try {
            return this.decrypt(key, Base64.decodeFromString(ref));
        } catch (Exception e) {
            log.error("Get data failed (" + e + ")");
            return null;
        }
    }

    @Override
    public String putData(Key key, byte[] data) {
        try {
            byte[] ref = this.encrypt(key, data);
            return (ref != null) ? Base64.encodeToString(ref) : null;
        } catch (Exception e) {
            log.error("Put data failed (" + e + ")");
            return null;
        }
    }
}
