/*
 * Frames and checks PlusMessage packets. build puts a little-endian total length before the
 * payload and appends a big-endian CRC-16 of everything before it. parse does the reverse on a
 * message's data. It stops at the first failed check with an error string, or else fills in
 * length, type, checksum, params and rawData and marks the message valid. validate just runs
 * parse.
 */
package cfm.message;

import cfm.constant.PlusConstants;

import crc.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import util.unsigned;

/*
 * A Plus Message Builder
 */
public final class PlusMessageBuilder implements MessageBuilder {

    public static final int MIN_PACKET_LENGTH = 5;
    public static final int MAX_INTERNAL_LENGTH = 5005;
    public static final int MAX_BUFFER_SIZE = 5010;
    private final Crc16 crc = new Crc16();

    @Override
    public byte[] build(byte[] src, int offset, int length) {

        // Total size is the payload plus two length bytes and two CRC bytes; a 2-byte payload
        // gives a 6-byte packet whose length field reads 06 00.
        byte[] retValue = new byte[length + 4];
        ByteBuffer bb = ByteBuffer.wrap(retValue);

        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) (length + 4));
        bb.put(src, offset, length);

        bb.order(ByteOrder.BIG_ENDIAN);
        // The CRC covers the length field and the payload; parse accepts a packet only if the CRC
        // over all of its bytes, including this big-endian trailer, is zero.
        bb.putShort(crc.computeCrc(retValue, 0, length + 2));

        return retValue;
    }

    @Override
    public byte[] build(byte[] src) {
        return build(src, 0, src.length);
    }

    @Override
    public Boolean validate(Message message) {
        parse(message);
        return message.isValid;
    }

    @Override
    public void parse(Message message) {
        message.isValid = false; // assume failure

        /*
         * Validate method needs to know whether msg is valid, msg error tells us
         * how.
         */

        //plus-specific validation checks
        int dataCount = message.data == null ? 0 : message.data.length;
        if (dataCount < 2) {
            message.error = PlusMessage.INSUFFICIENT_DATA;
            return;
        }
        // Little-endian length from the first two bytes; for example 06 00 gives 6.
        int internalLength = unsigned.toInt(message.data[0]) + 256 * unsigned.toInt(message.data[1]);
        if ((internalLength < PlusMessageBuilder.MIN_PACKET_LENGTH) || (internalLength > PlusMessageBuilder.MAX_INTERNAL_LENGTH)) {
            message.error = PlusMessage.INVALID_INTERNAL_LENGTH;
            message.length = internalLength;
            return;
        }
        // Too few bytes keeps INSUFFICIENT_DATA, which lets Message.appendData keep adding to the
        // buffer; any other error makes its next append replace the data.
        if (dataCount < internalLength) {
            message.error = PlusMessage.INSUFFICIENT_DATA;
            return;
        }
        if (dataCount > internalLength) {
            message.error = PlusMessage.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
            return;
        }
        if (dataCount > PlusMessageBuilder.MAX_BUFFER_SIZE) {
            message.error = PlusMessage.TOO_MUCH_DATA;
            return;
        }
        if (crc.computeCrc(message.data) != 0) {
            message.error = PlusMessage.INVALID_CRC;
            return;
        }

        //If the Message has gotten this far, presumably the Message is valid. Parse the data into its components.
        message.length = dataCount;
        message.type = message.data[PlusConstants.MESS_TYPE];
        // Read big-endian, in the same byte order build uses to write the CRC.
        message.checksum = unsigned.toInt(message.data[dataCount - 1]) + 256 * unsigned.toInt(message.data[dataCount - 2]);
        message.params = Arrays.copyOfRange(message.data, PlusConstants.MESS_PARAM0, (dataCount - 2));
        message.rawData = Arrays.copyOfRange(message.data, PlusConstants.MESS_TYPE, (dataCount - 2));
        message.isValid = true;
        message.error = null;

        return;

    }

}
