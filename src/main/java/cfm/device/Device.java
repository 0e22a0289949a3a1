package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.memory.MemoryLayout;
import cfm.message.Message;
import cfm.message.MessageBuilder;
import cfm.portal.DataListener;
import cfm.portal.HardwareLink;
import cfm.portal.Portal;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import util.ErrorCode;

/**
 * This class represents an abstraction
 * of a type of Device, and toolkit for
 * working with them
 *
 */
public abstract class Device implements DataListener {

    /**
     * Package-private fields are filled in by subclasses; link, display and version must be set
     * before open(), getVersion() or any display output.
     */
    HardwareLink link;
    TextViewer display;
    ErrorCode error;
    public Version version;
    /**
     * Replaced with a fresh latch each time PlusDevice.programDevice() runs.
     */
    public CountDownLatch busy;
    public Message request;
    public Message reply;
    /**
     * Keeps the last complete reply after the incoming buffer is replaced.
     */
    public Message lastValidReply;
    MessageBuilder analyzer;
    Programmer programmer;
    int busAddres;
    public SystemInfo systemInfo;
    MemoryLayout[] layout;
    public Portal portal;

    /**
     * Cancel any running task and safely close the associated HardwareLink.
     */
    public abstract void close();

    /**
     * Attempts to program a HEX file to the device target
     * @param file an intel hex file formatted for the device target.
     */
    abstract void programFile(File file);

    /**
     * reads the entirety of the program space of the target into a HEX file
     * @param file the destination HEX file
     */
    abstract void read(File file);

    /**
     * Attempts to program a package FIle to the device target
     * @param packageFile a package for the device target.
     */
    public abstract DeviceTask loadPackage(File packageFile);

    /**
     * Attempts to program a group of package files to the device target
     */
    public abstract CollectionTask loadCollection(File[] collection);

    /**
     * Requests a block of data from the device.
     * @param startAddress start location
     * @param length number of bytes to return
     * @return a byte array when data is complete.
     */
    public abstract byte[] read(int startAddress, int length);

    /**
     * Reads this device's application information.
     * Call this function to obtain relevant packaging, code and board version
     * information.  Assumes that system has been initialized.
     * The Exact format of the return byte array depends on the Device on which
     * you are performing the read operation.
     */
    public abstract byte[] readAppInfo();

    /**
     * Sets the programming strategy used by programDevice().
     * @param programmer
     */
    public abstract void setProgrammer(Programmer programmer);

    /**
     * A null ErrorCode means success, matching link.open() and link.close().
     */
    public ErrorCode programDevice() {
        if (programmer != null) {
            return programmer.program();
        }

        return new ErrorCode(this.toString() + "finds Programming Strategy is null");
    }

    /**
     * Performs a Jump to the specified Address.
     * WARNING Callers of this method MUST confirm that the corresponding 
     * application has been properly loaded in the target device.  Failure
     * to do so may result in a hang condition.
     * @param bootStatus a bootloader-specific status code.
     * @return true if device goes to application
     */
    public abstract boolean executeCode(int address, byte bootStatus);

    /**
     * Attempts to read a segment of Memory directly from CoreMemory via
     * Coeportal
     * @param startAddress the address to start reading
     * @param length number of bytes to read
     * @return either a properly sized array of bytes, if the operation was a
     * success, or null, if failure.
     */
    public abstract byte[] readCore(int startAddress, int length);

    /**
     * Attempt to enter programming mode on the device.  A successful Handshake
     * Indicates that the device has correctly entered its programming mode and
     * is awaiting implementation specific instructions.
     */
    public abstract cfm.device.task.DeviceTask seek();

    /**
     * Returns a boxed Boolean, not a primitive.
     */
    abstract Boolean isConnected();

    public HardwareLink getLink() {
        return link;
    }

    public TextViewer getDisplay() {
        return display;
    }

    public int getVersion() {
        return version.getVersion();
    }

    /**
     * Needs a non-null portal and display; the portal is re-applied before each open attempt.
     */
    public void open() throws IOException {
        if (portal == null) {
            display.println("Call made to open when portal is null");
            throw new NullPointerException("Portal is null in call to Device.open()");
        }
        link.setActivePortal(portal);
        ErrorCode error = link.open();

        // A failed first open gets one retry after closing the link; an IOException carrying both
        // errors follows only if the retry fails as well.
        if (error != null) {
            display.println("first try fail" + error);
            link.close();
            link.setActivePortal(portal);
            ErrorCode error2 = link.open();
            if (error2 != null) {
                display.println("Couldn't open portal " + portal + " on " + link);
                display.println("Error was" + error + " AND " + error2);
                throw new IOException("Could not open Device's Portal.  " + error + error2);
            }
        }
    }

    /**
     * Requires setProgrammer() to have run first.
     */
    public String getName() {
        return programmer.getName();
    }

    /**
     * immediately reboot the device.
     * @param value a device-specific reset code.
     */
    public abstract void reset(byte value);
}
