package com.vmware.vdi.commonutils;

/**
 * Standard Base64 text for binary data.
 */
public class Base64 {
    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is not Base64
     */
    public static byte[] decodeFromString(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
