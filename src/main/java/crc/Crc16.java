package crc;

/**
 * CRC-16 with polynomial 0x1021, most significant bit first, initial value 0xFFFF and no final
 * XOR. Data followed by its big-endian CRC computes to 0.
 */
public class Crc16 {

    public short computeCrc(byte[] data) {
        return computeCrc(data, 0, data.length);
    }

    public short computeCrc(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
