package net.calvero.pae.security.crypto;

/**
 * Reads back stored credentials, such as JMS router security credentials, made by the fixed-key
 * DES encryption system.
 */
public class Manager {
    private final EncryptionSystem system = EncryptionSystemFactory.GetEncryptionSystem("DES");

    /**
     * @param encryptedText Base64 text made by the DES encryption system
     * @return the plain text, or null if it cannot be decrypted
     */
    public String decrypt(String encryptedText) {
        // The fixed-key system takes no password
        return system.decrypt(new Key(new char[0]), encryptedText);
    }
}
