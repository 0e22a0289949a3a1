/*
 * Widens a byte to its unsigned value, 0 to 255.
 */
package util;

public class unsigned {

    public static int toInt(byte b) {
        return b & 0xff;
    }
}
