/*
 * Maps a system name, matched without regard to case, to a new instance of one of four encryption
 * systems; any other name throws a RuntimeException.
 */
package net.calvero.pae.security.crypto;

public class EncryptionSystemFactory {
    /**
     * A null name throws NullPointerException, since the name is the receiver of each comparison.
     */
    public static EncryptionSystem GetEncryptionSystem(String systemName) {
        if (systemName.equalsIgnoreCase("3DES")) {
            return new EncryptionSystem_DES_EDE_CBC();
        } else if (systemName.equalsIgnoreCase("AES")) {
            return new EncryptionSystem_AES_256_CBC();
        } else if (systemName.equalsIgnoreCase("DES")) {
            return new EncryptionSystem_DES_FIXED_CBC();
        } else if (systemName.equalsIgnoreCase("LSEK")) {
            return new EncryptionSystem_LSEK();
        } else {
            throw new RuntimeException("Request for unknown encryption system " + systemName);
        }
    }
}
