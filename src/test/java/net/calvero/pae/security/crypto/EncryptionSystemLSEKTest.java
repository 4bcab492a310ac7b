/*
 * Checks the LSEK system with keys made on the array LSEKKeyStore.LSEK_MARKER_ENCIPHER: text and
 * byte round trips, data items stored in the KeyVault, and clearData keeping only the references
 * passed to it. A key built on any other array gives null.
 */
package net.calvero.pae.security.crypto;

import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

public class EncryptionSystemLSEKTest {
    private final EncryptionSystem lsek = EncryptionSystemFactory.GetEncryptionSystem("LSEK");
    private final Key key = new Key(LSEKKeyStore.LSEK_MARKER_ENCIPHER);
    private final byte[] bytes = { 9, 8, 7, 6, 5 };

    @Test
    public void encryptsAndDecryptsWithTheLocalStorageKey() {
        String cipherText = lsek.encrypt(key, "secret");
        assertNotEquals("secret", cipherText);
        assertEquals("secret", lsek.decrypt(key, cipherText));
        assertArrayEquals(bytes, lsek.decrypt(key, lsek.encrypt(key, bytes)));
    }

    @Test
    public void storesDataItemsInTheVaultAndClearsThoseNotKept() {
        String ref1 = lsek.putData(key, bytes);
        // A reference is "DataRef-" followed by 8 more characters, 16 in all.
        assertEquals(16, ref1.length());
        assertTrue(ref1.startsWith("DataRef-"));
        // putData records the stored item's generation in the key, here 1.
        assertEquals(1, key.getGeneration());
        Key other = new Key(LSEKKeyStore.LSEK_MARKER_ENCIPHER);
        String ref2 = lsek.putData(other, new byte[] { 1 });
        assertArrayEquals(bytes, lsek.getData(key, ref1));

        // clearData returns how many items it removed: here 1, for ref2, which was not kept. ref1
        // can still be read.
        assertEquals(1, ((EncryptionSystem_LSEK) lsek).clearData(Set.of(ref1)));
        assertNull(lsek.getData(other, ref2));
        assertArrayEquals(bytes, lsek.getData(key, ref1));
    }

    @Test
    public void anyOtherKeyValueGivesNull() {
        // Same characters but a new array. Markers are compared by identity, so this key gives
        // null.
        Key lookalike = new Key(new String(LSEKKeyStore.LSEK_MARKER_ENCIPHER).toCharArray());
        assertNull(lsek.encrypt(lookalike, "secret"));
        assertNull(lsek.decrypt(lookalike, lsek.encrypt(key, "secret")));
    }
}
