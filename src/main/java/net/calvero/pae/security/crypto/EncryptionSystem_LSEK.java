package net.calvero.pae.security.crypto;

import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.orchestratorj.keyvault.KeyName;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * EncryptionSystem implementation which relies on the native KeyVault.
 */
public class EncryptionSystem_LSEK implements EncryptionSystem { 
	private static final Logger log = Logger
				.getLogger(EncryptionSystem_LSEK.class);
	private static final Random RANDOM = new Random();
    private static final String CHARSET_NAME = "UTF-8";
    /** Prefix of the names used for per-ref data entries in the native KeyVault. */
    private static final String DATA_REF_PREFIX = "DataRef-";

    /**
     * Generates a data reference value (random string) to be used to access an entry in the
     * KeyVault. The purpose of the prefix is to ensure that internal (i.e. crypto key value)
     * and external (i.e. data ref values) KeyVault entries are kept in different namespaces.
     * 
     * @return a random data reference to be used to access an entry in the KeyVault
     */
    private static String generateDataRef() {
        // 6 random bytes, converted into 8 chars, with "DataRef-" prefix
        // means data ref strings are 16 chars long.
        final byte[] randomBytes = new byte[6];
        synchronized (RANDOM) {
            RANDOM.nextBytes(randomBytes);
        }
        return DATA_REF_PREFIX + Base64.encodeToString(randomBytes);
    }


	/**
	 * Decrypts the given data using the key provided
	 * 
	 * @param key
	 *            key (well, reference to a key) to use for the decryption
	 * @param input
	 *            raw input data
	 * @return decrypted data
	 */
	public byte[] decrypt(Key key, byte[] input) {
	    NativeKeyVault vault = LSEKKeyStore.getKeyVaultInstance();
        if (vault == null) {
            log.error("Unable to decrypt: KeyVault unavailable");
            return null;
        }
	    // Do the requested operation, if of a supported type (decipher requires LSEK Marker key)
        if (key.getValue() == LSEKKeyStore.LSEK_MARKER_ENCIPHER) {
            KeyName keyName = new KeyName("local storage cipher key");
            keyName.gen = key.getGeneration();
            try {
                return vault.decipher(keyName, input);
            } catch (KeyVaultException e) {
                log.error("Unable to decrypt: " + e.getMessage());
                return null;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Unsupported key value, caller was:", new Exception());
        }
        return null;
	}

    public String decrypt(Key key, String input) {
        try {
            byte[] decrypted = this.decrypt(key, Base64.decodeFromString(input));
            return (decrypted != null) ? new String(decrypted, CHARSET_NAME) : null;
        } catch (Exception e) {
            log.error("Decryption failed (" + e + ")");
            return null;
        }
    }

    /**
	 * Encrypts the given data using the key provided
	 * 
	 * @param key
	 *            key (well, reference to a key) to use for the encryption
	 * @param input
	 *            raw input data
	 * @return encrypted data
	 */
	public byte[] encrypt(Key key, byte[] input) {
        final NativeKeyVault vault = LSEKKeyStore.getKeyVaultInstance();
        if (vault == null) {
            log.error("Unable to encrypt: KeyVault unavailable");
            return null;
        }
        // Do the requested operation, if of a supported type
        if (key.getValue() == LSEKKeyStore.LSEK_MARKER_ENCIPHER) {
            try {
                return vault.encipher("local storage cipher key", input);
            } catch (KeyVaultException e) {
                log.error("Unable to encrypt: " + e.getMessage());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Unsupported key value, caller was:", new Exception());
        }
        return null;
	}

	public String encrypt(Key key, String input) {
		try {
			final byte[] encrypted = this.encrypt(key, input.getBytes(CHARSET_NAME));
			return (encrypted != null) ? Base64.encodeToString(encrypted) : null;
		} catch (Exception e) {
			log.error("Encryption failed (" + e + ")");
			return null;
		}
	}
	
	/**
	 * Retrieves and decrypts a data item from the KeyVault
	 * 
	 * @param key - The key whose generation identifies the data item
	 * @param ref - The index at which to try to retrieve the data item
	 * @return result - The decrypted data item (or null, if retrieval fails)
	 */
	public byte[] getData(Key key, String ref) {
		final NativeKeyVault vault = LSEKKeyStore.getKeyVaultInstance();
		if (vault == null) {
			log.error("Unable to decrypt: KeyVault unavailable");			
			return null;
		}
		
		return readVaultData(vault, key, ref);
	}

	/**
	 * Reads the data item stored under the given reference and key generation
	 * 
	 * @return the data item, or null if it could not be read
	 */
    private byte[] readVaultData(KeyVault vault, Key key, String ref) {
        try {
            final KeyName keyName = new KeyName(ref);
            keyName.gen = key.getGeneration();
            return vault.getData(keyName, true);
        } catch (KeyVaultException e) {
            log.error("Unable to get data: " + e.getMessage());
            return null;
        }
    }

	/**
	 * Encrypts a data item and stores it in the KeyVault
	 * 
	 * @param key - Receives the generation under which the data item was stored
	 * @param data - The data item to be encrypted
	 * @return ref - The index at which the data item was stored
	 */
	public String putData(Key key, byte[] data) {
		NativeKeyVault vault = LSEKKeyStore.getKeyVaultInstance();
		if (vault == null) {
			log.error("Unable to decrypt: KeyVault unavailable");
			return null;
		}
		
		return writeVaultData(vault, key, data);
	}

    private String writeVaultData(KeyVault vault, Key key, byte[] input) {
        try {
            // Store under a fresh data ref and remember the generation returned by the vault
            final String ref = generateDataRef();
            key.setGeneration(vault.putData(input, ref, "local storage cipher key"));
            return ref;
        } catch (KeyVaultException e) {
            log.error("Unable to put data: " + e);
        }
        return null;
    }
    
	/**
	 * Removes all 'expired' KeyVault data, i.e. all data refs in the KeyVault which 
	 * are not in the given set of active refs
	 * 
	 * @param activeRefs - The data refs to keep
	 * @return the number of removed KeyVault items
	 */
	public int clearData(Set<String> activeRefs) {
	    NativeKeyVault vault = LSEKKeyStore.getKeyVaultInstance();
        if (vault == null) {
            log.error("Unable to clear: KeyVault unavailable");
            return 0;
        }	    
        return removeUnkeptData(vault, activeRefs);
	}

    private int removeUnkeptData(KeyVault vault, Set<String> activeRefs) {
        final Set<String> retired = new HashSet<String>();
        for (String keyName : vault.list(null)) {
            if (keyName.startsWith(DATA_REF_PREFIX)) {
                // Strip the generation Id after the last '#', leaving the reference
                int lastHashIndex = keyName.lastIndexOf('#');
                String keyRef = keyName.substring(0, lastHashIndex);
                if (!activeRefs.contains(keyRef)) {
                    retired.add(keyRef);
                } else if (log.isTraceEnabled()) {
                    log.trace("Keeping KeyVault item: " + keyName);
                }
            }
        }
        int cleared = 0;
        for (String keyRef : retired) {
            if (log.isDebugEnabled()) {
                log.debug("Removing all generations of KeyVault item: " + keyRef);
            }
            cleared += vault.removeData(keyRef);
        }
        return cleared;
    }
}
