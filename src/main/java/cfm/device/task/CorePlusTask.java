/*
 * Dumps a range of device memory by reading it in chunks of at most maxBytes through the device.
 * Each chunk is copied into one array sized to the requested length, and percent progress is
 * reported as it goes. A failed read is retried from the same address. Three failed reads in a
 * row, or cancellation, end the dump with null. Before reading, the GUI is sent a progress change
 * back to 0 on the event thread.
 */
package cfm.device.task;

import cfm.MasterTask;
import cfm.device.PlusDevice;

import java.beans.PropertyChangeEvent;
import java.nio.ByteBuffer;

import javax.swing.SwingUtilities;

public class CorePlusTask extends PlusTask<byte[], Integer> {

    private static int maxBytes = 256;

    private int retryCount;
    private final int startAddress;
    private final int length;

    public CorePlusTask(PlusDevice device, int startAddress, int length) {
        this.device = device;
        this.startAddress = startAddress;
        this.length = length;
        this.display = device.getDisplay();
        this.link = device.getLink();
        addPropertyChangeListener(MasterTask.getGui());
        setProgress(0);
    }

    @Override
    protected byte[] doInBackground() throws Exception {
        byte[] data = new byte[length];
        ByteBuffer dataBuffer = ByteBuffer.wrap(data);

        // Exclusive end: the loop runs while address is below it.
        int endAddress = startAddress + length;
        int address = startAddress;

        SwingUtilities.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                MasterTask.getGui().propertyChange(new PropertyChangeEvent(this, "progress", 100, 0));
            }
        });
        display.println("Core Dump in progress...");

        retryCount = 0;
        do {
            if (isCancelled()) {
                display.println("corePlusTask was cancelled and returns null");
                return null;
            }

            // Example: start 0, length 600 gives chunks of 256, 256 and 88 bytes.
            int count = endAddress - address;
            if (count > maxBytes) {
                count = maxBytes;
            }

            byte newData[] = device.read(address, count);

            if (newData == null) {
                // retryCount is reset after every good chunk, so the limit of two retries applies
                // to each chunk separately.
                if (retryCount >= 2) {
                    display.println("Retries exhaused!  Core Dump aborted");
                    return null;
                }
                retryCount++;
                display.println("Retry of ReadOperation #" + retryCount + ". StartAddress: " + address);
            } else {
                retryCount = 0;
                dataBuffer.put(newData);
                address += count;
                // Example with length 600: after the second chunk, 100 * 512 / 600 = 85.
                setProgress(100 * (address - startAddress) / length);
            }
        } while (address < endAddress);
        setProgress(100);
        return data;
    }
}
