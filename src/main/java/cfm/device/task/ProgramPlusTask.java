/*
 * Programs a .cfm package file into a PlusDevice in a fixed exchange. It requests block geometry,
 * sends PROGRAM start with address and padded length and checks the echo, then sends erase. The
 * package body follows in DATA packets, each answering a REQUEST Data, and the task waits for the
 * device to ACKNOWLEDGE its CRC check. For a bootloader image it then tells the device to execute
 * the new code and reads the new version into the device. Protocol and file problems mostly throw,
 * which DeviceTask.done turns into an error and a closed link. Cancellation or termination returns
 * an ErrorCode, and success closes the link and returns null.
 */
package cfm.device.task;

import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.device.PlusVersion;
import cfm.message.PlusMessage;

import crc.Crc16;

import java.beans.PropertyChangeEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.SwingUtilities;

import util.ErrorCode;

public class ProgramPlusTask extends PlusTask<ErrorCode, Integer> {

    private final File file;
    short minWriteSize;
    int eraseBlockSize;
    int maxDataSize;
    /**
     * A field so closeFiles can close it from every error path.
     */
    BufferedInputStream inBuffer;

    /**
     * @param device - the device to program.
     * @param file - the .cfm package file to load.
     */
    public ProgramPlusTask(PlusDevice device, File file) {
        super();
        if (device == null || file == null) {
            throw new IllegalArgumentException();
        }

        this.device = device;
        this.file = file;
        this.display = device.getDisplay();
        this.link = device.getLink();
        // Registered here and removed in finish, so replies are queued from construction until
        // done() runs.
        this.link.addMessageListener(this);
        addPropertyChangeListener(MasterTask.getGui());
    }

    @Override
    
    @SuppressWarnings("fallthrough")
    protected ErrorCode doInBackground() throws Exception {

        // Two bytes for the block-info request; replaced by a packet-sized array before program
        // start.
        byte[] message = new byte[2]; 
        byte data1, data2;
        ErrorCode retValue = new ErrorCode();

        Crc16 crc = new Crc16();

        // Runs on the event thread and blocks until the GUI has seen progress drop back to 0.
        SwingUtilities.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                MasterTask.getGui().propertyChange(new PropertyChangeEvent(this, "progress", 100, 0));
            }
        });

        device.open();

//**RequestWriteBlockInfo
//=================
        message[0] = PlusConstants.MESS_TYPE_REQUEST;
        message[1] = PlusConstants.MESS_REQUEST_BLOCKINFO;
        request = new PlusMessage(message);
        link.sendMessage(request);

        // Only reply is checked: null means every wait and retry timed out, while a CRC report
        // left in reply fails the DATA test and throws.
        waitForReply(250);
        if (reply == null) {
            display.println("Could not acquire write block info");
            return new ErrorCode("No response to REQUEST BlockInfo");
        } else if (reply.type != PlusConstants.MESS_TYPE_DATA) {
            display.println("Repsonse to REQUEST BlockInfo was not DATA");
            throw new IllegalStateException("Repsonse to REQUEST BlockInfo was not DATA");
        } else if (reply.length != 13) {
            display.println("Response to REQUEST BlockInfo was not BlockInfo");
            throw new IllegalStateException("Response to REQUEST BlockInfo was not BlockInfo");
        }

        // Little-endian params: 2-byte minimum write, 4-byte erase block, 2-byte maximum data
        // size.
        ByteBuffer replyBB = ByteBuffer.wrap(reply.params);
        replyBB.order(ByteOrder.LITTLE_ENDIAN);

        minWriteSize = replyBB.getShort();
        eraseBlockSize = replyBB.getInt();
        maxDataSize = replyBB.getShort();
        // Any nonzero aux device value caps packets at 128 bytes whatever the device reported.
        if (MasterTask.getInstance().getAuxDevice() != 0) {
            maxDataSize = 8 * 16;
        }

        // maxDataSize must be evenly divisable by minWriteSize and 8 (a Hand controller Block)
        while (maxDataSize % minWriteSize + maxDataSize % 8 != 0) {
            maxDataSize -= maxDataSize % 8;
            maxDataSize -= maxDataSize % minWriteSize;
        }

        try {
            inBuffer = new BufferedInputStream(new FileInputStream(file));

        } catch (FileNotFoundException ex) {
            display.println("File not found" + file.getPath());
            throw new IllegalArgumentException(ex);
        }

        final int fileLength = (int) file.length();
        // Files shorter than 34 bytes are rejected before anything is read.
        if (fileLength < 0x22) {
            display.println("file is not a valid .cfm file");
            closeFiles();
            throw new IllegalArgumentException("file is not a valid .cfm file");
        }

        // The body is the file minus its 16 header bytes, rounded up to whole writes: 1001 bytes
        // with minWriteSize 8 gives 985, padded to 992.
        int pkgLength = fileLength - 16;
        int overage = pkgLength % minWriteSize;
        if (overage != 0) {
            pkgLength += minWriteSize - overage;
        }

        // The header's 16 bytes are added back. Bytes past the file's end stay zero, so the last
        // packet carries zero padding.
        byte[] pkgData = new byte[pkgLength + 16];
        int numBytes = -1;
        try {
            // read the entire input file 
            if (fileLength != inBuffer.read(pkgData)) {
                display.println("error reading file: " + file.getPath());
                closeFiles();
                throw new IllegalArgumentException("error reading file: " + file.getPath());
            }

        } catch (IOException ex) {
            display.println("can't read file contents: " + file.getPath());
            retValue.add("can't read from file called " + file.getPath());
            closeFiles();
            throw new IllegalArgumentException(ex);
        }
        closeFiles();

        ByteBuffer fb = ByteBuffer.wrap(pkgData);
        fb.order(ByteOrder.LITTLE_ENDIAN);

        //CheckFile
        //=========
        // Skip the padding
        fb.rewind();
        data1 = fb.get();
        data2 = fb.get();
        // Scans to the first 0xFF 0xFF pair; the header fields follow it directly. A buffer
        // without the pair ends the scan with an exception from get().
        while (data1 != (byte) 0xFF || data2 != (byte) 0xFF) {
            data1 = data2;
            data2 = fb.get();
        }

        final short fileCRC = fb.getShort();
        final PlusVersion minCFMVersion = new PlusVersion(fb.getInt());
        final int fileStartAddress = fb.getInt();
        int imageType = fb.getShort();
        final short reserveBits = fb.getShort();
        int executableStartAddress; // only used if package is a new bootloader

        if (minCFMVersion.greaterThan(MasterTask.getCfmVersion())) {
            display.println("CFM Version Violation.  This file requires " + minCFMVersion);
            throw new IllegalStateException("CFM Version Violation");
        } else if (minCFMVersion.version == 0) {
            display.println("WARNING: .CFM file created before April 30.  Converting file.");
            if (imageType == 1) {
                imageType = 0xFF;
            }
        }
        executableStartAddress = 0;
        // For a bootloader image, bit 0 of the reserve bits means the executable address is stored
        // at file offset 532. Otherwise it is the start address plus 16.
        if (imageType == 1) {
            if ((reserveBits & 0x0001) == 1) {
                fb.position(532);
                executableStartAddress = fb.getInt();
                fb.position(16);
            } else {
                executableStartAddress = fileStartAddress + 16;
            }
        }

        // Computed over the file as read and compared with the header CRC; a mismatch throws
        // before any program command is sent.
        int computedCrc = crc.computeCrc(pkgData, 4, fileLength - 4);
        if (computedCrc != fileCRC) {
            display.println("ERROR: file's CRC does not match file Image info");
            throw new IllegalStateException("ERROR: file's CRC does not match file Image info");
        }
        display.println("Loading Pacakge type: " + imageType);

//**Start_Program
//===============
        // program start: target address and package length
        message = new byte[maxDataSize + 1];
        ByteBuffer mb = ByteBuffer.wrap(message);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put(PlusConstants.MESS_TYPE_PROGRAM);
        mb.putInt(fileStartAddress);
        mb.putInt(pkgLength);

        // Nine bytes, little-endian: code PROGRAM, the start address and the padded length. The
        // device must echo them back.
        request = new PlusMessage(message, 0, 9);
        link.sendMessage(request);

        // The reply must equal the request, so the device echoes type, address and padded length.
        waitForReply(250);
        if (reply == null) {
            display.println("did not get reply to Program Start");
            throw new IllegalStateException("did not get reply to program start");
        } else if (!request.equals(reply)) {
            display.println("Returned parameters on Program Op request did not match");
            throw new IllegalStateException("Returned parameters on Program Op request did not match");
        }

//**Erase Memory
//===============
        display.println("Erasing Memory...");

        // the erase packet
        message[0] = 6;
        request = new PlusMessage(message, 0,1);
        link.sendMessage(request);
       
//**Write Memory
//===============

        fb.position(16);

        boolean morePackets = true;
        int packetCount = 0;
        // The first wait gets an extra second because erase precedes the first REQUEST Data: 1500
        // ms, then 500 ms for each later packet.
        int eraseDelay = 1000;
        // Each packet is sent only after the device sends REQUEST Data.
        // The loop ends with the packet that takes all remaining bytes; for example, 992 bytes at
        // 248 per packet is four packets.
        while (morePackets) {

            packetCount++;
            setProgress(100 * (fb.position() - 16) / pkgLength);
            error = waitForReply(500 + eraseDelay);
            eraseDelay = 0;
            // Checked after each wait, so cancellation takes effect at the next packet boundary
            // and returns an ErrorCode rather than throwing.
            if (isCancelled() || isTerminated) {
                String exitString = isTerminated ? "terminated." : "cancelled.";
                exitString = "Programming " + exitString + " ...Memory is corruptted!";
                display.println(exitString);
                retValue.add(error);
                retValue.add(exitString);
                return retValue;
            }

            if (reply == null) {
                display.println("No message recieved within timeout for packet #" + packetCount);
                throw new IllegalStateException("No message recieved within 2 seconds for packet #" + packetCount);
            } else if (!(reply.type == PlusConstants.MESS_TYPE_REQUEST && reply.params != null && reply.params[0] == PlusConstants.MESS_REQUEST_DATA)) {
                display.println("Message recieved for packet #" + packetCount + " was not REQUEST Data");
                throw new IllegalStateException("Message recieved for packet #" + packetCount + " was not REQUEST Data");
            }

            if (packetCount == 1) {
                display.println("Programming...");
            }
            // numBytes first takes the remaining count; a remainder that fits in one packet marks
            // this packet as the last.
            if ((numBytes = fb.remaining()) <= maxDataSize) {
                morePackets = false;
            }
            if (numBytes > maxDataSize) {
                numBytes = maxDataSize;
            }

            // the data packet
            message[0] = PlusConstants.MESS_TYPE_DATA;
            fb.get(message, 1, numBytes);
            // The packet is the type byte plus numBytes body bytes.
            request = new PlusMessage(message, 0, numBytes + 1);
            link.sendMessage(request);
        }

        // SUCCESSFULLY SENT ALL DATA
        display.println("Package sent.  Waiting for CRC validation.");
        // No retries for the final check; the wait grows with size, e.g. 992 bytes gives 1009 ms.
        waitForReply(1000 + (pkgLength / 100), 0);
        if (reply == null) {
            display.println("Didn't recieve CRC confirmation message");
            throw new IllegalStateException("Didn't receive CRC confirmation message");
        } else if (reply.type != PlusConstants.MESS_TYPE_ACKNOWLEDGE) {
            display.println("Reply to final DATA message was not ACKNOWLEDGE... Device memory is probably corrupted!");
            display.println("Reply:  " + reply);
            throw new IllegalStateException("Reply to FINAL DATA message was not ACKNOWLEDGE");
        }
        setProgress(100);
        display.println("Bootloader reports package is verified.");

//**Start New HandControllerBootloader		
        if (imageType == 1) {

            display.println("Attempting connection to new bootloader...");

            mb = ByteBuffer.wrap(message);
            mb.order(ByteOrder.LITTLE_ENDIAN);
            mb.put(PlusConstants.MESS_TYPE_REQUEST);
            mb.put(PlusConstants.MESS_REQUEST_EXECUTE);
            mb.putInt(executableStartAddress);
            // Seven bytes: REQUEST, EXECUTE, the 4-byte executable address and a final byte of 1.
            mb.put((byte) 1);


            request = new PlusMessage(message, 0, 7);
            link.sendMessage(request);
            // Any reply within three seconds counts as the new bootloader restarting.
            waitForReply(3000, 0);
            if (reply == null) {
                display.println("Bootloader did not restart... POWER CYCLE HAND CONTROL");
                throw new IllegalStateException("Bootloader did not restart...");
            }

            display.println("Receiving sync signal from new bootlaoder");
            final byte[] versionRequest = new byte[2];
            versionRequest[0] = PlusConstants.MESS_TYPE_REQUEST;
            versionRequest[1] = PlusConstants.MESS_REQUEST_VERSION;
            request = new PlusMessage(versionRequest);

            // Two attempts at REQUEST_VERSION; the display is paused only while each reply is
            // awaited.
            int retry = 2;
            while (retry != 0) {
                link.sendMessage(request);
                this.display.pause();
                error = waitForReply(150, 0);
                this.display.resume();
                if (error != null) {
                    retValue.add(error, "Error seeking Hand Control");
                    retry--;
                } else if (reply.type != PlusConstants.MESS_TYPE_DATA) {
                    retValue.add(": Response to REQUEST_VERSION was not DATA\nReply: " + reply);
                    retry--;
                } else {
                    break;
                }
            }
            // The returned ErrorCode reaches done(), which prints it and closes the link.
            if (retry == 0) {
                retValue.add("All retries exhausted on this portal.");
                display.println(retValue.toString());
                return retValue;
            } else {
                ByteBuffer bb = ByteBuffer.wrap(reply.params);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // The first four param bytes, little-endian, form the device's new version.
                device.version = new PlusVersion(bb.getInt(0));
                display.println("Device found. Booot Version: " + device.version);
            }
        }
        // Success path: the link is closed here, and the null result tells done() there was no
        // error.
        link.close();
        display.println("Package Installed");
        return null;
    }

    /**
     * Called on each file error path and once after the read. A failed close throws
     * IllegalStateException.
     */
    private void closeFiles() {
        try {
            if (inBuffer != null) {
                inBuffer.close();
            }
            display.println("Closed: " + file.getName());
        } catch (IOException ex) {
            display.println("Can't close the input package file" + file.getPath());
            throw new IllegalStateException(ex);
        }
    }
    
    @Override
    protected void finish() {
        // Runs from done() for every outcome, undoing the registration made in the constructor.
        link.removeMessageListener(this);
    }
}
