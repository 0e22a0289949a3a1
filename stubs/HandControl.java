/*
 * Stand-in for the hand control, a device these machines lack. stubs/hand-control runs it behind a
 * pseudo-terminal that PureJavaComm lists as a serial port: it reads requests on standard input,
 * answers on standard output and notes each request on standard error. It holds a memory image
 * that reads return and programming writes. Frames are the project's own cfm.message classes.
 *
 * Options: --platform plus|ss|sl  --boot HEX  --poke ADDR=HEXBYTES (repeatable)
 */
import cfm.message.PlusMessage;
import cfm.message.PlusMessageBuilder;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

/**
 * Command-line options set the platform code, boot version and poked memory bytes, then main
 * appends each standard-input byte to a PlusMessage and hands handle the bytes between the frame's
 * first two and last two, which it dispatches on their first byte. A READ frame stores the address
 * and length that a later Data request returns. A PROGRAM frame stores the range that ERASE fills
 * with 0xFF and that following DATA frames fill at the running written offset, so these frames
 * must come in that order. Each built reply is kept in lastReply, so a retransmission request
 * resends it unchanged.
 */
public class HandControl {

    static final byte[] memory = new byte[1 << 24];
    static final OutputStream out = new FileOutputStream(FileDescriptor.out);
    static int platform = 0x11;
    static int boot = 0x02000000;
    static byte[] lastReply = new byte[0];
    static byte crcErrors = 0;
    static int readAddress, readLength = -1;
    static int programAddress, programLength, written;

    public static void main(String[] args) throws IOException {
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--platform":
                    platform = Map.of("plus", 0x11, "ss", 0x13, "sl", 0x12).get(args[i + 1]);
                    break;
                case "--boot":
                    boot = (int) Long.parseLong(args[i + 1], 16);
                    break;
                case "--poke":
                    String[] poke = args[i + 1].split("=");
                    byte[] bytes = new byte[poke[1].length() / 2];
                    for (int j = 0; j < bytes.length; j++) {
                        bytes[j] = (byte) Integer.parseInt(poke[1].substring(2 * j, 2 * j + 2), 16);
                    }
                    System.arraycopy(bytes, 0, memory, Integer.parseInt(poke[0], 16), bytes.length);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        System.err.printf("hand control stand-in: platform %02X, boot %08X%n", platform, boot);

        InputStream in = new BufferedInputStream(new FileInputStream(FileDescriptor.in));
        // Bytes are appended one at a time, so a frame ends where the message becomes valid. A
        // lone byte is dropped by the message's timeout when the next one comes later.
        PlusMessage message = new PlusMessage();
        for (int b = in.read(); b != -1; b = in.read()) {
            message.appendData(new byte[] {(byte) b});
            if (message.isValid) {
                try {
                    handle(Arrays.copyOfRange(message.getData(), 2, message.length - 2));
                } catch (IndexOutOfBoundsException ex) {
                    note("out of range: " + ex.getMessage());
                    reply(8, 1);
                }
                message = new PlusMessage();
            } else if (PlusMessage.INVALID_CRC.equals(message.error)) {
                note("bad CRC");
                reply(8, 0, ++crcErrors);
            }
        }
    }

    static void handle(byte[] payload) throws IOException {
        ByteBuffer request = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer data = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        switch (request.get()) {
            case 2:
                int subtype = request.get();
                switch (subtype) {
                    case 1:
                        note("REQUEST Data " + readLength + " bytes at " + Integer.toHexString(readAddress));
                        send((byte) 1, Arrays.copyOfRange(memory, readAddress, readAddress + readLength));
                        break;
                    case 2:
                        note("REQUEST Version");
                        send((byte) 1, data.putInt(boot).array(), 0, 4);
                        break;
                    case 3:
                        note("REQUEST BlockInfo");
                        send((byte) 1, data.putShort((short) 8).putInt(0x1000).putShort((short) 256).array(), 0, 8);
                        break;
                    case 7:
                        note("REQUEST Execute at " + Integer.toHexString(request.getInt()) + ", status " + request.get());
                        reply(6);
                        break;
                    case 9:
                        note("REQUEST BootInfo");
                        data.put(12, (byte) platform);
                        send((byte) 1, data.array());
                        break;
                    default:
                        note("REQUEST " + subtype + " not served");
                        reply(8, 3);
                }
                break;
            case 4:
                readAddress = request.getInt();
                readLength = request.getShort() & 0xffff;
                note("READ " + readLength + " bytes at " + Integer.toHexString(readAddress));
                send(payload);
                break;
            case 5:
                programAddress = request.getInt();
                programLength = request.getInt();
                written = 0;
                note("PROGRAM " + programLength + " bytes at " + Integer.toHexString(programAddress));
                send(payload);
                break;
            case 6:
                note("ERASE");
                Arrays.fill(memory, programAddress, programAddress + programLength, (byte) 0xFF);
                reply(2, 1);
                break;
            case 1:
                int count = request.remaining();
                note("DATA " + count + " bytes at " + Integer.toHexString(programAddress + written));
                request.get(memory, programAddress + written, count);
                written += count;
                if (written < programLength) {
                    reply(2, 1);
                } else {
                    reply(6);
                }
                break;
            case 9:
                note("RESET " + request.get());
                break;
            case 8:
                note("request for retransmission");
                out.write(lastReply);
                out.flush();
                break;
            default:
                note("type " + payload[0] + " not served");
                reply(8, 3);
        }
    }

    static void reply(int... payload) throws IOException {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        send(bytes);
    }

    static void send(byte type, byte[] params) throws IOException {
        send(type, params, 0, params.length);
    }

    static void send(byte type, byte[] params, int offset, int length) throws IOException {
        byte[] payload = new byte[length + 1];
        payload[0] = type;
        System.arraycopy(params, offset, payload, 1, length);
        send(payload);
    }

    static void send(byte[] payload) throws IOException {
        lastReply = new PlusMessageBuilder().build(payload);
        out.write(lastReply);
        out.flush();
    }

    static void note(String s) {
        System.err.println("hand control: " + s);
    }
}
