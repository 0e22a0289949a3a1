/*
 * Reads up to 4096 bytes of device memory in two exchanges. First a seven-byte READ request is
 * sent, which the device must echo. Then REQUEST Data is sent, and the params of the single DATA
 * message that answers it are returned. Any failure closes the link, prints the reason with the
 * start address and returns null. DeviceTask.done therefore sees no ErrorCode and sets no error.
 */
package cfm.device.task;

import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.message.PlusMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadPlusTask extends PlusTask<byte[], Integer> {

    private final int startAddress;
    private final int length;

    public ReadPlusTask(PlusDevice device, int startAddress, int length) {
        super();
        this.device = device;
        this.startAddress = startAddress;

        // Accepts 0 to 4096 inclusive; the length is later sent as two bytes.
        if (length < 0 || length > (1<<12)) {
            throw new IllegalArgumentException("length = " + length);
        }
        this.length = length;
        this.display = device.getDisplay();
        this.link = device.getLink();
        this.link.addMessageListener(this);
    }

    @Override
    protected byte[] doInBackground() {

        byte[] message = new byte[7]; // code, start address and length of the read
        ByteBuffer mb = ByteBuffer.wrap(message);
        try {
            // An open failure is only logged; the exchange is still attempted.
            device.open();
        } catch (IOException ex) {
            display.println("Error on opening a device ... trying to continue");
            Logger.getLogger(ReadPlusTask.class.getName()).log(Level.SEVERE, null, ex);
        }

        mb.order(ByteOrder.LITTLE_ENDIAN);
        // Seven bytes, little-endian: code READ, the start address and the length. The device must
        // echo the request.
        mb.put(PlusConstants.MESS_TYPE_READ);
        mb.putInt(startAddress);
        mb.putShort((short) length);

        request = new PlusMessage(message);
        link.sendMessage(request);

        // Three retries allow up to four 250 ms waits before the request is given up.
        waitForReply(250, 3);// 250 millis
        if (reply == null) {
            return error("ReadPlusTask: No response to READ request.");
        }
        if (!reply.equals(request)) {
            return error("Invalid reply to READ request.");
        }

        // clear() resets the position, so the two request bytes overwrite the READ message's first
        // bytes; only those two are sent.
        mb.clear();
        mb.put(PlusConstants.MESS_TYPE_REQUEST);
        mb.put(PlusConstants.MESS_REQUEST_DATA);

        request = new PlusMessage(message, 0, 2);
        link.sendMessage(request);
        // No retries; the wait grows with size, e.g. 4096 bytes gives 909 ms.
        waitForReply((length / 10) + 500, 0);

        // Removed before the checks so no later message is queued; finish removes it again.
        link.removeMessageListener(this);

        if (reply == null) {
            return error("ReadPlusTask:  No reply to REQUEST Data.");
        }
        if (reply.type != PlusConstants.MESS_TYPE_DATA) {
            return error("ReadPlusTask: Response to REQUEST Data not DATA.");
        }
        // The DATA reply must report exactly length + 5, e.g. 261 for a 256-byte read.
        if (reply.length != length + 5) {
            return error("ReadPlusTask: Repsonse has invalid length.");
        }

        link.close();

        return reply.params;
    }

    /**
     * Every failure path goes through here: close the link, print the reason, and yield null as
     * the task result.
     */
    private byte[] error(String s) {
        link.close();
        display.println(s + "  StartAddress: " + startAddress);
        return null;
    }
    
    @Override
    public void finish() {
        link.removeMessageListener(this);
    }
}
