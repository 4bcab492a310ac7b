package net.calvero.pae.security.crypto;

/**
 * An encryption system, as handed out by EncryptionSystemFactory. Text is exchanged as Base64,
 * and a failure gives null rather than a throw.
 */
public interface EncryptionSystem {
    byte[] decrypt(Key key, byte[] input);

    String decrypt(Key key, String input);

    byte[] encrypt(Key key, byte[] input);

    String encrypt(Key key, String input);

    /**
     * Reads back a data item stored by putData.
     */
    byte[] getData(Key key, String ref);

    /**
     * Stores a data item and returns the reference to read it back with.
     */
    String putData(Key key, byte[] data);
}
