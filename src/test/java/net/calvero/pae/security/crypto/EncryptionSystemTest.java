/*
 * Round-trips text, bytes and data items through the AES, 3DES and DES systems from
 * EncryptionSystemFactory. It also checks null results on bad input, salting, the DES
 * stored-length check, short ciphertext, the throw for an unknown name, and Manager.
 */
package net.calvero.pae.security.crypto;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class EncryptionSystemTest {
    /**
     * One password for every case. The DES system gives the same result without it, as the salting
     * test shows.
     */
    private static final Key PASSWORD = new Key("correct horse".toCharArray());
    private static final byte[] BYTES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    /**
     * 16 zero bytes: one AES block or two DES blocks.
     */
    private static final byte[] ZEROS = new byte[16];

    @Test
    public void eachPasswordSystemRoundTripsTextBytesAndData() {
        for (String name : new String[] { "AES", "3DES", "DES" }) {
            EncryptionSystem system = EncryptionSystemFactory.GetEncryptionSystem(name);
            String cipherText = system.encrypt(PASSWORD, "secret text");
            assertNotEquals(name, "secret text", cipherText);
            assertEquals(name, "secret text", system.decrypt(PASSWORD, cipherText));
            assertEquals(name, "", system.decrypt(PASSWORD, system.encrypt(PASSWORD, "")));
            assertArrayEquals(name, BYTES, system.decrypt(PASSWORD, system.encrypt(PASSWORD, BYTES)));
            // whole blocks holding a zero byte come back whole
            assertArrayEquals(name, ZEROS, system.decrypt(PASSWORD, system.encrypt(PASSWORD, ZEROS)));
            assertArrayEquals(name, BYTES, system.getData(PASSWORD, system.putData(PASSWORD, BYTES)));
            // malformed input gives null, not a throw
            assertNull(name, system.decrypt(PASSWORD, cipherText.substring(0, cipherText.length() - 4)));
            assertNull(name, system.decrypt(PASSWORD, "not Base64!"));
            assertNull(name, system.getData(PASSWORD, "not Base64!"));
        }
    }

    @Test
    public void anotherPasswordDoesNotGiveTheTextBack() {
        for (String name : new String[] { "AES", "3DES" }) {
            EncryptionSystem system = EncryptionSystemFactory.GetEncryptionSystem(name);
            String cipherText = system.encrypt(PASSWORD, "secret text");
            // DES is left out because its key does not depend on the password.
            assertNotEquals(name, "secret text", system.decrypt(new Key("wrong".toCharArray()), cipherText));
        }
    }

    @Test
    public void passwordCiphertextsAreSaltedButFixedKeyOnesAreNot() {
        EncryptionSystem aes = EncryptionSystemFactory.GetEncryptionSystem("AES");
        // The same text encrypts differently on each call, because of the salt.
        assertNotEquals(aes.encrypt(PASSWORD, "same"), aes.encrypt(PASSWORD, "same"));
        EncryptionSystem des = EncryptionSystemFactory.GetEncryptionSystem("DES");
        // DES gives identical output for a different password, since its key is fixed.
        assertEquals(des.encrypt(PASSWORD, "same"), des.encrypt(new Key(new char[0]), "same"));
    }

    @Test
    public void desChecksTheStoredLength() {
        // The class is used directly, so its byte methods throw instead of returning null.
        EncryptionSystem_DES_FIXED_CBC des = new EncryptionSystem_DES_FIXED_CBC();
        // the first block of a 14-byte message holds length MSB 0 and, as its last byte, input[6]
        byte[] input = new byte[14];
        input[6] = 100;
        // Only the first 8-byte block is decrypted, which must fail the stored-length check.
        byte[] firstBlock = Arrays.copyOf(des.encrypt(PASSWORD, input), 8);
        try {
            des.decrypt(PASSWORD, firstBlock);
            fail("corrupted data accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Corrupted data", e.getMessage());
        }
        try {
            // 12 bytes is not a whole number of 8-byte DES blocks.
            des.decrypt(PASSWORD, new byte[12]);
            fail("wrong size accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Encrypted data wrong size!", e.getMessage());
        }
    }

    @Test
    public void shortOrUnalignedCiphertextGivesNull() {
        EncryptionSystem_AES_256_CBC aes = new EncryptionSystem_AES_256_CBC();
        // A single 16-byte block is rejected.
        assertNull(aes.decrypt(PASSWORD.getValue(), new byte[16]));
        // An 8-byte prefix plus 20 bytes, and 20 is not a whole number of 16-byte blocks.
        assertNull(aes.decrypt(PASSWORD.getValue(), new byte[8 + 20]));
        EncryptionSystem_DES_EDE_CBC tripleDes = new EncryptionSystem_DES_EDE_CBC();
        // 8 bytes alone is rejected.
        assertNull(tripleDes.decrypt(PASSWORD.getValue(), new byte[8]));
        // An 8-byte prefix plus 12 bytes, and 12 is not a whole number of 8-byte blocks.
        assertNull(tripleDes.decrypt(PASSWORD.getValue(), new byte[8 + 12]));
    }

    @Test(expected = RuntimeException.class)
    public void unknownSystemThrows() {
        // An unsupported name throws rather than giving null.
        EncryptionSystemFactory.GetEncryptionSystem("RC4");
    }

    @Test
    public void managerDecryptsADesCredential() {
        // Manager uses the fixed-key DES system, so text encrypted under any password decrypts,
        // and text that is not Base64 gives null.
        String stored = EncryptionSystemFactory.GetEncryptionSystem("DES").encrypt(PASSWORD, "s3cret");
        assertEquals("s3cret", new Manager().decrypt(stored));
        assertNull(new Manager().decrypt("not Base64!"));
    }
}
