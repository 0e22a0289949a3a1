/*
 * Renders bytes as uppercase two-digit hex joined by single spaces, stopping at the array's end
 * even when offset plus length runs past it.
 */
package util;

public class Hex {

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length && i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString().trim();
    }
}
