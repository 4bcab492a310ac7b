package net.calvero.pae.security.crypto;

/**
 * A key for an encryption system: a password, or a marker such as
 * LSEKKeyStore.LSEK_MARKER_ENCIPHER, with the generation of the stored item it refers to.
 */
public class Key {
    private final char[] value;
    private int generation;

    /**
     * @param value the key value; kept as the very array given, since markers are compared by
     *            identity
     */
    public Key(char[] value) {
        this.value = value;
    }

    public char[] getValue() {
        return value;
    }

    /**
     * @return the generation, 0 until set
     */
    public int getGeneration() {
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }
}
