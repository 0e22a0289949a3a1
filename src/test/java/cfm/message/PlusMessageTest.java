/*
 * Builds one frame from the payload 2, 9, 5 and feeds it to a PlusMessage whole, cut short,
 * padded, corrupted or in timed pieces. Each case checks the parsed fields or the error that the
 * bad input gets.
 */
package cfm.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlusMessageTest
{
    private static final byte[] FRAME = new PlusMessageBuilder().build(new byte[] {2, 9, 5});

    private static PlusMessage received(byte[]... pieces)
    {
        PlusMessage message = new PlusMessage();
        for (byte[] piece : pieces)
        {
            message.appendData(piece);
        }
        return message;
    }

    @Test
    public void builtFrameParsesBack()
    {
        // The first two bytes, 7 then 0, hold the frame's total length: 2 bytes of length, 3 of
        // payload and 2 of CRC.
        assertEquals(7, FRAME[0]);
        assertEquals(0, FRAME[1]);
        PlusMessage message = received(FRAME.clone());
        assertTrue(message.isValid);
        assertEquals(2, message.type);
        assertEquals(7, message.length);
        assertArrayEquals(new byte[] {9, 5}, message.params);
        assertArrayEquals("type and params, no CRC byte", new byte[] {2, 9, 5}, message.rawData);
        assertEquals("CRC bytes F2 85, read unsigned", 0xF285, message.checksum);
        assertTrue(message.equals(new PlusMessage(new byte[] {2, 9, 5})));
    }

    @Test
    public void eachParseErrorIsNamed()
    {
        assertEquals(Message.INSUFFICIENT_DATA, received(new byte[] {7}).error);
        assertEquals(Message.INSUFFICIENT_DATA, received(Arrays.copyOf(FRAME, 6)).error);
        // Both the declared 4 and the byte pair 8E 13 are refused as lengths.
        assertEquals(Message.INVALID_INTERNAL_LENGTH, received(new byte[] {4, 0, 1, 2}).error);
        assertEquals(Message.INVALID_INTERNAL_LENGTH, received(new byte[] {(byte) 0x8E, 0x13}).error);
        // Arrays.copyOf pads the 7-byte frame with one zero byte, so 8 bytes arrive for a stated
        // 7.
        assertEquals(Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH, received(Arrays.copyOf(FRAME, 8)).error);
        byte[] corrupt = FRAME.clone();
        // Flipping the low bit of byte 4 turns the param 5 into 4, and the CRC check catches it.
        corrupt[4] ^= 1;
        PlusMessage message = received(corrupt);
        assertFalse(message.isValid);
        assertEquals(Message.INVALID_CRC, message.error);
    }

    @Test
    public void frameArrivingInPiecesIsWholeAtItsLastPiece()
    {
        PlusMessage message = received(Arrays.copyOf(FRAME, 3));
        assertFalse(message.isValid);
        message.appendData(Arrays.copyOfRange(FRAME, 3, 7));
        assertTrue(message.isValid);
    }

    @Test
    public void pieceAfterTheTimeoutStartsOver() throws Exception
    {
        PlusMessage message = received(Arrays.copyOf(FRAME, 3));
        // The 250 ms sleep must outlast the message's timeout, so the second piece starts a new
        // frame and the first three bytes move to oldData.
        Thread.sleep(250);
        message.appendData(Arrays.copyOfRange(FRAME, 3, 7));
        assertFalse(message.isValid);
        assertArrayEquals(Arrays.copyOf(FRAME, 3), message.oldData);
        assertArrayEquals(Arrays.copyOfRange(FRAME, 3, 7), message.getData());

        message = received(new byte[] {(byte) 0x8A});
        Thread.sleep(250);
        // The whole frame arrives after the pause, so the stray 0x8A does not join it.
        message.appendData(FRAME.clone());
        assertTrue("a lone byte is dropped", message.isValid);
    }
}
