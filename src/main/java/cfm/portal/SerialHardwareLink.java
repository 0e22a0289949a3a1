/*
 * Drives a device over a serial port through the purejavacomm library. A caller fills the portal
 * list with buildPortalList and picks one with setActivePortal. Then open sets the port to 8 data
 * bits, 1 stop bit and no parity, and registers this link as both its own DataListener and the
 * port's event listener. Incoming bytes reach serialEvent, go to every DataListener, and are then
 * appended to the shared reply message, which must already be set through setMessage. Each
 * complete message is cloned to every MessageListener. The device operations refuse to start while
 * the link is connected, and openLock turns open and close into no-ops while readCore holds the
 * port.
 */
package cfm.portal;

import cfm.device.Device;
import cfm.device.PlusDevice;
import cfm.device.PlusVersion;
import cfm.device.task.DeviceTask;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.NullViewer;
import cfm.viewer.TextViewer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

import util.ErrorCode;
import util.Hex;

public final class SerialHardwareLink extends HardwareLink implements SerialPortEventListener, DataListener {

    /**
     * Sets both the output buffer size and the read buffer per serial event, so one event delivers
     * at most this many bytes.
     */
    public static final short MAX_PACKET_LENGTH = 4096;

    public static final String newLine = "\n";
    
    SerialPortal activePortal; // the portal currently selected for this link
    
    CommPortIdentifier activePort;
    
    SerialPort activeSerialPort;

    InputStream serialInputStream;
    OutputStream serialOutputStream;
    BufferedOutputStream serialOutputBuffer;

    /**
     * Used by open and setBaudRate.
     */
    int baudRate = 115200;

    /**
     * Created on first use by loadPackage, read, readCore or buildDeviceList, then reused;
     * getDeviceList reads it.
     */
    Device device;

    // replies are recieved as packets, and added to from section to section
    //  until a checksum succeeds
    private Message tracedReply = new PlusMessage();

    /**
     * While true, open returns at once if already connected and close does nothing; readCore sets
     * it around a device read.
     */
    boolean openLock = false;

    /**
     * When false, postSerialData still feeds the DataListeners but assembles no messages.
     */
    private boolean messageParsingEnabled = true;

    public SerialHardwareLink(TextViewer display, TextViewer linkDisplay) {
        this.display = display;
        this.linkDisplay = linkDisplay;
    }
    
    public SerialHardwareLink() {
        display = new NullViewer();
        linkDisplay = new NullViewer();
    }

    // Allows the baud rate on the port to be changed on the fly
    public void setBaudRate(int baud) {
        // The rate is stored before the connected check, so a later open uses it even when no port
        // is open now.
        baudRate = baud;
        if (connected) {
            try {
                activeSerialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (UnsupportedCommOperationException e) {
                // The stored baudRate already holds the rejected value when this is thrown.
                throw new UnsupportedOperationException("Buad Rate change not accepted");
            }
        }
    }

    public void enableMessageParsing(boolean enabled) {
        this.messageParsingEnabled = enabled;
        linkDisplay.println("message parsing enabled: " + enabled);
    }

    @Override
    public Type getType () {
        return Type.Serial;        
    }

    @Override   
    public String toString() {
        return "Serial Hardware Link";
    }
    /**
     * Opens a connection to the device.
     */
    @Override
    public ErrorCode open() {

        // Returns null on success; only a busy port or one without streams yields an ErrorCode. A
        // locked, open link is left as it is.
        if ((connected) && (openLock)) {
            return null;
        }

        // Connected but not locked: the port is closed and then opened again from scratch.
        if (connected) 
        {
            display.println("Warning: open called when already connected and not locked.  closing");
            close();
        }

        display.println("opening port...");

        /* Request that the new port be opened
         * ("name_of_program", time out period in milliseconds)
         */

        try {
            // The first argument names the owner and the second is the wait in milliseconds; a
            // port still held after that raises PortInUseException.
            activeSerialPort = (SerialPort) activePort.open("Example Device Updater", 2000);
        } catch (PortInUseException e) {

            display.println("Owned by another process: " + activePort.getCurrentOwner());           
            return new ErrorCode("Owned by another process: " + activePort.getCurrentOwner());
            
        }

        display.println("opened.  setting parameters");

        connected = true; 
        
        // Every received chunk now also goes through recieveLinkData for the trace display; close
        // removes this listener again.
        this.addDataListener(this); 

        /*
         * Set the baud rate and other communication parameters:
         * SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE 
         */
        try {
            activeSerialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException e) {
            // A rejected parameter set closes the port and throws rather than returning an
            // ErrorCode.
            close();
            throw new UnsupportedOperationException("Buad Rate change not accepted");
        }

        display.println("opened.  creating buffered streams");
        
        // Create the in and out streams none-buffered and buffered, respectively 
        
        try {
            serialInputStream = activeSerialPort.getInputStream();
            serialOutputStream = activeSerialPort.getOutputStream();
        } catch (IOException e) {
            // SerialPort could be closed; the link is closed again and the open fails
            close();
            return new ErrorCode("Could not get the port's streams: " + e);
        }

        // Writes collect here until sendData flushes them.
        serialOutputBuffer = new BufferedOutputStream(serialOutputStream, MAX_PACKET_LENGTH);

        // add the listener for data on the serial port
        try {
            activeSerialPort.addEventListener(this);
        } catch (TooManyListenersException ex) {
            // we add only one ... we cannot error out
            display.println("TooManyListeners on serial port.  How did this happen?");
        }
        // Without this the port raises no DATA_AVAILABLE events, and serialEvent never reads.
        activeSerialPort.notifyOnDataAvailable(true);

        return null;
    }

    @Override
    public ErrorCode close() {
        // Under readCore's lock the port stays open; readCore clears the lock before its own call
        // to close.
        if (this.openLock) {
            return null;
        }

        display.println("serial port closing...", new Date());

        connected = false;
        
        this.removeDataListener(this);

        // The null check lets close run more than once, or before any open.
        if (activeSerialPort != null) {
            activeSerialPort.close();
            activeSerialPort = null;
        }
        serialOutputBuffer = null;
        serialOutputStream = null;
        serialInputStream = null;

        display.println("...serial port closed", new Date());

        return null;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public int sendData(byte[] data) {
        // Returns 1 when not connected or when the write fails, and 0 after the data has been
        // flushed.
        if (!connected) {
            return 1;
        }

        try {
            // put the data in the buffer and force the send
            linkDisplay.println("data queuing...");
            serialOutputBuffer.write(data);
            linkDisplay.println("data flushing...");
            this.serialOutputBuffer.flush();
            linkDisplay.println("data flushed...");

        } catch (IOException ex) {
            Logger.getLogger(SerialHardwareLink.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            
            if (this.display != null)
                this.display.println("Unable to write to the serial port");
            return 1;
        }
  
        linkDisplay.println("Serial data queued: " + data.length + " bytes: " + Hex.toHexString(data));

        return 0;
    }


    @Override
    public int sendData(byte[] data, int offset, int length) {
        // Example: for a 10-byte array, offset 8 with length 3 gives 11 > 10 and is rejected,
        // while offset 7 with length 3 copies indices 7 to 9.
        if ((data == null) || (length < 1) || (offset + length > data.length)) {
            throw new IllegalArgumentException("Bad argument sendData");
        }

        return this.sendData(Arrays.copyOfRange(data, offset, offset + length));

    }

    @Override
    public int sendMessage(Message message) {

        if (message == null) {
            throw new IllegalArgumentException("can't transmit a null message");
        }
        // The message bytes go through the single-array sendData, so the status codes are the
        // same.
        return sendData(message.getData());

    }


    @Override
    public DeviceTask loadPackage(File packageFile) {
        // Returns null instead of a task when the link is already open.
        if (this.connected) {
            display.println(this.getClass().getSimpleName() + " is already active. Command ignored");
            return null;
        }

        if (device == null) {
            device = new PlusDevice(this, display);
        }

        return device.loadPackage(packageFile);
    }

    public byte[] read(int startAddress, int length) {
        if (this.connected) {
            display.println(this.getClass().getSimpleName() + " is already active. Read operation aborted");
            return null;
        }

        // A newly created device seeks first; an existing one is read directly.
        if (device == null) {
            device = new PlusDevice(this, display);
            device.seek();
        }

        return device.read(startAddress, length);
    }

    /* *
     * readCore is sync only; the link is held open during the read and
     * closed afterwards.
     */
    public byte[] readCore(int startAddress, int length) {
        if (this.connected) {
            display.println(this.getClass().getSimpleName() + " is already active. ReadCore operation aborted");
            return null;
        }

        if (device == null) {
            device = new PlusDevice(this, display);
            device.seek();
        }

        // The lock keeps the link open across the device's own open and close calls during the
        // read. The finally block clears it and closes the link even if readCore throws.
        this.openLock = true;
        byte[] retValue;
        try {
            retValue = device.readCore(startAddress, length);
        } finally {
            this.openLock = false;
            this.close();
        }
        return retValue;
    }

    @Override
    public DeviceTask buildDeviceList() {
        if (this.connected) {
            display.println(this.getClass().getSimpleName() + " is already active. PortScan aborted");
            return null;
        }

        if (device == null) {
            device = new PlusDevice(this, display);
        }

        // The version is reset to 0 before seeking, and getDeviceList lists the device only if
        // seek leaves a nonzero version.
        device.version = new PlusVersion(0);

        return device.seek();

    }

    @Override
    public void buildPortalList() {
        CommPortIdentifier portID;
        Enumeration portEnum;
        portEnum = CommPortIdentifier.getPortIdentifiers();
        // A null enumeration leaves the previous list untouched; otherwise the list is rebuilt
        // from scratch.
        if (portEnum != null) {
            portalList.clear();
            while (portEnum.hasMoreElements()) {
                portID = (CommPortIdentifier) portEnum.nextElement();
                // Only serial-type ports are kept, and any whose name contains "Bluetooth" is
                // dropped.
                if (portID.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    // Bluetooth ports are skipped
                    if (!portID.getName().contains("Bluetooth")) {
                        SerialPortal portal = new SerialPortal(portID, portID.getName());
                        portalList.add(portal);
                    }
                }
            }
        }
 
    }

    @Override
    public void setActivePortal(Portal port) {

        // A portal of another type is only logged, and the previous selection stays in place.
        if (port == null) { /* clear */
            this.activePortal = null;
            this.activePort = null;
        } else if (port instanceof SerialPortal) {
            this.activePortal = (SerialPortal) port;
            this.activePort = (CommPortIdentifier) port.getPortal();
        } else {
            // log an error
            Logger.getLogger(SerialHardwareLink.class.getName()).log(Level.SEVERE, null,
                    new IllegalArgumentException("The owner of a SerialHardwareLink tried to set a portal that wasnt a SerialPortal"));
        }

    }

    @Override
    public Portal getActivePortal() {
        return this.activePortal;
    }

    /**
     *  Method receiving data from THIS link
     */
    @Override
    public void recieveLinkData(byte[] newData) {
        int length = newData.length;
        // Chunks go to tracedReply, a message apart from reply, so this trace never changes the
        // parsing in postSerialData.
        this.tracedReply.appendData(newData);
        // A non-null oldData holds a partial packet dropped by appendData; it is shown once and
        // then cleared.
        if (tracedReply.oldData != null) {
            this.linkDisplay.println("Serial Link discarding partial packet:  " + Hex.toHexString(tracedReply.oldData));
            this.tracedReply.oldData = null;
        }

        // The hex dump is capped at 60 bytes: a 100-byte chunk shows 60, and a 20-byte chunk shows
        // all 20.
        String outString = " rec'd Link data  length = " + length + " " + Hex.toHexString(newData, 0, ((length > 60) ? 60 : length))
                + "  __ Reply = " + tracedReply.toString(120);
        this.linkDisplay.println(outString);

        // A valid packet is printed unless the display is paused. It is then replaced by a fresh
        // message, so the next chunk starts a new packet.
        if (tracedReply.isValid) {
            if (!this.linkDisplay.isPaused()) {
                outString = "  Valid Packet: length = " + tracedReply.length + " " + tracedReply.toString(150);
                this.linkDisplay.println(outString);
            }
            tracedReply = reply.getNewMessage();  // get a fresh message

        } else {
            // Error texts are matched exactly. Only this one keeps accumulating; any other error
            // discards tracedReply below.
            if (tracedReply.error.equals(Message.INSUFFICIENT_DATA)) {
                return;  // wait for more data
            }
            /* *  generate an invalid packet response
             * tracedReply is reset when done
             */
            this.linkDisplay.println(tracedReply.error);
            // Length errors get an extra line, with the length in hex.
            if (tracedReply.error.equals(Message.INVALID_INTERNAL_LENGTH)) {
                this.linkDisplay.println("INVALID internal packet Length: " + Integer.toHexString(tracedReply.length));
            }
            outString = " INVALID packet." + "  length = " + tracedReply.getData().length + " " + tracedReply.toString(120);
            this.linkDisplay.println(outString);
            tracedReply = reply.getNewMessage();  // get a fresh message

        }

    }

    @Override
    public void serialEvent(SerialPortEvent event) {

        byte[] data;

        if (event.getEventType() == SerialPortEvent.DATA_AVAILABLE) {

            // A fresh buffer is used for each event, and copyOf trims it to the count actually
            // read.
            data = new byte[MAX_PACKET_LENGTH];

            try {
                // Nothing is read or posted when the stream reports no bytes waiting.
                if (serialInputStream.available() > 0) {
                    int numBytes = serialInputStream.read(data);
                    postSerialData(Arrays.copyOf(data, numBytes));
                }
            } catch (IOException ex) {
                System.out.println("Serial Underflow");
            }
        }

    }

    private void postSerialData(byte[] data) {
        // Each DataListener gets its own clone, so one listener changing its array cannot affect
        // the others or the message parsing below.
        if (listenerList.getListenerCount(DataListener.class) != 0) {
            DataListener[] dataList = listenerList.getListeners(DataListener.class);

            for (DataListener l : dataList) {
                l.recieveLinkData(data.clone());
            }
        }

        // append it to a pre-fabbed packet repeatedly;
        //   if the packet is ready, deliver the message to ALL listeners.

        if (!messageParsingEnabled) {
            return;
        }

        // A null result from appendData marks reply as a complete message, and only then are
        // MessageListeners notified.
        if (reply.appendData(data) == null) {
            // The packet is complete...
            // reporting
            linkDisplay.println("Serial Packet Rec'd. Length = " + reply.length + " : " + reply);

            if (listenerList.getListenerCount(MessageListener.class) != 0) {
                MessageListener[] messageList = listenerList.getListeners(MessageListener.class);

                for (MessageListener l : messageList) {
                    // Each listener gets a clone because reply is replaced right after the loop.
                    l.recieveLinkMessage(reply.clone());
                }

            }

            // Bytes after this point start a new packet.
            reply = reply.getNewMessage();  // get a fresh message

        }

    }

    @Override
    public List<Device> getDeviceList() {

        // The list is rebuilt on each call. It depends on device having been created by one of the
        // calls above.
        deviceList.clear();
        if (device.getVersion() != 0) {
            deviceList.add(device);
        }

        return deviceList;
    }

}
