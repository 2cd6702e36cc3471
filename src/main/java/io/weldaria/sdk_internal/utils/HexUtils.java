package io.weldaria.sdk_internal.utils;

public final class HexUtils {

    private HexUtils() {
    }

    /**
     * Decodes a string of hex digit pairs, upper or lower case: "6a82" gives 0x6A 0x82.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
