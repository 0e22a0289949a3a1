/*
 * Drives a PLUS device over a HardwareLink, partly by starting background DeviceTasks for seeking,
 * package loads and reads, and partly by sending short execute and reset messages directly. One
 * task is tracked in the task field, and seek, loadPackage, loadCollection and read return null
 * rather than start another while it is not done. Incoming bytes arrive through recieveLinkData,
 * which builds them into reply and keeps the last complete packet in lastValidReply. The device
 * listens to every task it starts, so propertyChange reports how each one ended.
 */
package cfm.device;

import cfm.constant.PlusConstants;
import cfm.device.task.CollectionTask;
import cfm.device.task.CorePlusTask;
import cfm.device.task.DeviceTask;
import cfm.device.task.ProgramPlusTask;
import cfm.device.task.ReadPlusTask;
import cfm.device.task.SeekPlusTask;
import cfm.memory.MemoryLayout;
import cfm.memory.PlusEepromLayout;
import cfm.memory.PlusExternalLayout;
import cfm.memory.PlusInternalLayout;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.portal.HardwareLink;
import cfm.viewer.NullViewer;
import cfm.viewer.TextViewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import util.ErrorCode;
import util.Hex;

/**
 * This class represents a PLUS device.
 */
public final class PlusDevice extends Device implements PropertyChangeListener {

    final static int INPUT_BUFFER_SIZE = 4096;
    final TextViewer linkDisplay;
    DeviceTask task;
    long lastLinkDataTime = 0;
    Boolean messageWaiting = false;

    public PlusDevice(HardwareLink lnk, TextViewer dsp) {
        display = dsp;
        link = lnk;
        link.setMessage(new PlusMessage());
        linkDisplay = new NullViewer();//displays raw packet information
        request = new PlusMessage();
        reply = new PlusMessage();
        layout = new MemoryLayout[3];
        layout[0] = new PlusInternalLayout();
        layout[1] = new PlusExternalLayout();
        layout[2] = new PlusEepromLayout();


        version = new PlusVersion(0);
    }

    @Override
    public void close() {
        // The listener is removed first so no more incoming bytes are appended to reply while the
        // device shuts down.
        link.removeDataListener(this);

        // cancel(false) does not interrupt the background thread; the following get() then throws
        // CancellationException, which is expected here, and close goes on to shut the link.
        if (task != null && !task.isDone()) {
            //there is a task currently running
            //kill task
            task.cancel(false);
            try {
                task.get();
            } catch (InterruptedException ex) {
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ExecutionException ex) {
                Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            } catch (CancellationException ex) {
                // the task was cancelled just above
            }
            //fall Through
        }
        // The result is kept in the error field: null means the link closed without error;
        // anything else is only reported on the display.
        error = link.close();
        if (error == null) {
            //clean up succesfull
            return;
        }
        //clean up failed
        display.println("Error Closing Link Portal" + error);
    }

    @Override
    public DeviceTask seek() {

        if (task != null && !task.isDone()) {
            //there is a task currently running
            display.println("task already in progress.");

            return null;
        }

        display.println("seeking PlusDevice on " + link);
        task = new SeekPlusTask(link, this);
        task.addPropertyChangeListener(this); //scans for device;

        task.execute();
        return task;
    }

    @Override
    public DeviceTask loadPackage(File packageFile) {

        if (task != null && !task.isDone()) {
            //there is a task currently running
            display.println("task already in progress. load package ignored");

            return null;
        }

        task = new ProgramPlusTask(this, packageFile);
        task.addPropertyChangeListener(this);
        task.execute();
        return task;
    }

    @Override
    public CollectionTask loadCollection(File[] collection) {
        if (collection.length == 0) {
            display.println("collection is empty.  Collection Task aborted");
            return null;
        }
        if (task != null && !task.isDone()) {
            //there is a task currently running
            display.println("task already in progress. load collection ignored");

            return null;
        }

        // The collection task is held only in this local variable, not in task, so the busy checks
        // in the other methods do not see it.
        CollectionTask collectionTask = new CollectionTask(this, collection);
        collectionTask.addPropertyChangeListener(this);

        collectionTask.execute();
        return collectionTask;
    }

    @Override
    public byte[] read(int startAddress, int length) {
        byte[] retValue = null;

        if (task != null && !task.isDone()) {
            //there is a task currently running
            display.println("task already in progress. read operation returns null");
            return null;
        }
        task = new ReadPlusTask(this, startAddress, length);
        task.addPropertyChangeListener(this);
        task.execute();
        try {
            // The timeout is length/10 + 3000 ms with integer division: the 32-byte readAppInfo
            // read waits up to 3003 ms, a 10,000-byte read up to 4000 ms. On interrupt, failure or
            // timeout retValue stays null.
            retValue = (byte[]) task.get((length / 10) + 3000,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            display.println("PlusDevice.read() terminated by exception. StartAddress: " + startAddress + " length: " + length);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TimeoutException ex) {
            display.println("A read Operation timed out.  Device: " + this + " StartAddress: " + startAddress + " length: " + length);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        }

        // wait for the background task to finish before returning a failed read
        if (retValue == null) {
            // Polls every 30 ms until the task reports it has finished, so a failed read returns
            // only after the background work stops; an interrupt during the sleep is logged and
            // polling continues.
            while (!task.isFinished()) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ex) {
                    Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return retValue;
    }

    @Override
    public byte[] readAppInfo() {
        // Application info is the 32 (0x20) bytes starting at address 0x8000.
        return read(0x8000, 0x20);
    }

    @Override
    public byte[] readCore(int startAddress, int length) {
        byte[] retValue = null;

        // Unlike read, this neither checks nor replaces the task field, so it can start while
        // another task is running.
        DeviceTask coreTask = new CorePlusTask(this, startAddress, length);
        coreTask.addPropertyChangeListener(this);
        coreTask.execute();
        try {
            // The timeout is length + 10000 ms, e.g. 256 bytes wait up to 10256 ms; on timeout the
            // task is cancelled without interruption and null is returned.
            retValue = (byte[]) coreTask.get(length + 10000,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ExecutionException ex) {
            display.println("PlusDevice.readCore() terminated by exception. StartAddress: " + startAddress + " length: " + length);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TimeoutException ex) {
            display.println("A CorePlusTask "
                    + " timed out.  Device: " + this + " StartAddress: " + startAddress + " length: " + length + "\n"
                    + "Cancelling background CoreTask");
            coreTask.cancel(false);
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
        }

        return retValue;
    }

    @Override
    void programFile(File file) {
        throw new UnsupportedOperationException("Program Operation Not supported yet.");
    }

    @Override
    void read(File file) {
        throw new UnsupportedOperationException("Read Operation Not supported yet.");
    }

    /*
     * returns true if there exists a valid portal which 
     * is currently open.
     */
    @Override
    Boolean isConnected() {
        return link.isConnected();
    }

    @Override
    public void recieveLinkData(byte[] newData) {
        int length = newData.length;
        final Date date = new Date();
        SimpleDateFormat displayTime = new SimpleDateFormat("HH:mm:ss.SSS");

        //append incoming data to a partial message
        reply.appendData(newData);
        // A complete packet is kept as lastValidReply and a fresh PlusMessage replaces reply, so
        // the next bytes begin a new packet.
        if (reply.isValid) {
            lastValidReply = reply;
            if (!linkDisplay.isPaused()) {
                final String outString = "PD " + displayTime.format(date) + "  Valid Packet: length = " + reply.length
                        + " " + reply.toString(150);
                linkDisplay.println(outString);
            }
            //throw out and create a new Message
            reply = new PlusMessage();


        } else if (reply.error.equals(Message.INSUFFICIENT_DATA)) {
            // The partial packet stays in reply so the next call appends to it.
            return;
        } else {
            linkDisplay.println(reply.error);
            if (reply.error.equals(Message.INVALID_INTERNAL_LENGTH)) {
                linkDisplay.println("INVALID internal packet Length: " + Integer.toHexString(reply.length));
            }

            // The dump shows the first min(length, 60) bytes of the discarded reply, where length
            // is the size of this call's chunk, not of the whole reply.
            String outString = displayTime.format(date) + " INVALID packet.   numBytes = " + length + " "
                    + Hex.toHexString(reply.getData(), 0, length > 60 ? 60 : length);
            linkDisplay.println(outString);
            //throw out and create a new Message
            reply = new PlusMessage();
        }
    }

    /**
     * check to see if this action is from a background thread that has finished.  
     *
     * @param e
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {

        // Reacts only to the state change to DONE; calling get() on the finished task is what
        // brings out an exception from its background work or its cancellation.
        if ("state".equals(e.getPropertyName()) && e.getNewValue().equals(SwingWorker.StateValue.DONE)) {
            DeviceTask source = ((DeviceTask) e.getSource());
            try {
                source.get();

            } catch (ExecutionException ex) {
                display.println("redundant statement: " + source.getClass().getSimpleName() + " created an exception during execution.  "
                        + ex.getCause().toString());
            } catch (InterruptedException ex) {
                display.println("possibly redundant statement: " + this.toString() + " interrupted while waiting for " + source.getClass());
            } catch (CancellationException ex) {
                display.println(source.getClass().getSimpleName() + " was cancelled");
            }
        }
    }

    @Override
    public boolean executeCode(int address, byte bootStatus) {

        byte[] message = new byte[10];

        try {
            open();
        } catch (IOException ex) {

            // Nothing is sent when open fails, even after the second attempt that open makes.
            return false;
        }
        display.println("telling bootloader to exit to application");
        // Of the 10-byte array only 7 bytes are sent: index 0 the REQUEST type, 1 the EXECUTE
        // subtype, 2 to 5 the address low byte first, 6 the boot status; address 0x8000 becomes 00
        // 80 00 00.
        final ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);

        mb.put(PlusConstants.MESS_TYPE_REQUEST);
        mb.put(PlusConstants.MESS_REQUEST_EXECUTE);
        mb.putInt(address);
        mb.put(bootStatus);

        request = new PlusMessage(message, 0, 7);
        link.sendMessage(request);

        try {
            // The 200 ms pause gives the message time to go out before the finally block closes
            // the link, which it does on interrupt as well as on success.
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        } finally {
            close();
        }
        return true;
    }

    @Override
    public void setProgrammer(Programmer programmer) {
        this.programmer = programmer;
    }

    /**
     * Resets the busy latch and runs the programming strategy.
     */
    @Override
    public ErrorCode programDevice() {
        // A fresh latch with count 1 is made before each run, so the run starts with a latch that
        // no earlier run has released.
        busy = new CountDownLatch(1);

        return programmer.program();
    }

    @Override
    public void reset(byte value) {
        //not Supported before bootloader version 2.0
        if (version.getVersion() < 0x02000000) {

            // The major number is the top byte of the version, so any 1.x version (1.5 build 3 is
            // 0x01050003) falls below 0x02000000 and jumps to address 0 instead; value is not sent
            // on this path.
            executeCode(0, (byte) 0);

        } else {

            boolean requiresDisconnection;

            // The link is opened only if it was not connected, and only then closed afterwards, so
            // a link the caller already had open stays open.
            if (link.isConnected()) {

                requiresDisconnection = false;
            } else {

                requiresDisconnection = true;

                try {
                    open();
                } catch (IOException ex) {
                    Logger.getLogger(PlusDevice.class.getName()).log(Level.SEVERE, null, ex);
                    display.println("could not open Link to device to send reset");
                    display.println("trying to send anyway");
                }
            }

            // Even when the open failed, the two-byte message [MESS_TYPE_RESET, value] is still
            // sent.
            byte[] resetMessage = new byte[2];
            resetMessage[0] = PlusConstants.MESS_TYPE_RESET;
            resetMessage[1] = value;

            request = new PlusMessage(resetMessage);
            link.sendMessage(request);

            if (requiresDisconnection) {
                close();
            }
        }
    }
}
