package net.calvero.pae.security.crypto;

import com.vmware.vdi.orchestratorj.keyvault.KeyName;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;

import org.apache.log4j.Logger;

/**
 * Holds the KeyVault that the LSEK encryption system works on, and its local storage key.
 */
public class LSEKKeyStore {
    private static final Logger log = Logger.getLogger(LSEKKeyStore.class);
    private static final String LSEK_KEY_NAME = "local storage cipher key";
    private static final int LSEK_KEY_LENGTH = 256;

    /** A Key made with this very array selects the local storage cipher key. */
    public static final char[] LSEK_MARKER_ENCIPHER = "LSEK_MARKER_ENCIPHER".toCharArray();

    private static NativeKeyVault keyVault = null;

    /**
     * Returns the shared KeyVault, initialised on first use, with the local storage cipher key
     * added when it is missing.
     * 
     * @return the KeyVault, or null if it could not be initialised
     */
    public static synchronized NativeKeyVault getKeyVaultInstance() {
        if (keyVault == null) {
            NativeKeyVault vault = new NativeKeyVault();
            if (!vault.init(false)) {
                log.error("KeyVault initialisation failed");
                return null;
            }
            try {
                if (!vault.exists(new KeyName(LSEK_KEY_NAME))) {
                    vault.addKey(LSEK_KEY_LENGTH, LSEK_KEY_NAME);
                }
            } catch (KeyVaultException e) {
                log.error("Unable to add the local storage cipher key: " + e.getMessage());
                return null;
            }
            keyVault = vault;
        }
        return keyVault;
    }
}
