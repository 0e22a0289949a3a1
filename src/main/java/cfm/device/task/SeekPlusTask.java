package cfm.device.task;

import cfm.MasterTask;
import cfm.PlusProgrammer;
import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.device.PlusVersion;
import cfm.device.SkyProdigyProgrammer;
import cfm.device.SsProgrammer;
import cfm.message.PlusMessage;
import cfm.portal.HardwareLink;
import cfm.portal.Portal;
import cfm.portal.SerialHardwareLink;
import cfm.viewer.MultiViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import util.ErrorCode;

/**
 * Searches for a hand control. It tries the last known portal first, then every portal the link
 * lists, and stops at the first one that answers both identification requests.
 */
public class SeekPlusTask extends PlusTask<ErrorCode, Integer> {

    public SeekPlusTask(HardwareLink link, PlusDevice device) {
        this.link = link;
        this.device = device;
        display = new MultiViewer(device.getDisplay());
        link.addMessageListener(this);
    }

    @Override
    protected ErrorCode doInBackground() throws Exception {

        // The last portal is tried before any scan, so a device that was found before is
        // reconnected without rebuilding the portal list.
        Portal lastPortal = device.portal;

        // testPortal opens the link itself, so it must not already be open.
        if (link.isConnected()) {
            return new ErrorCode("Link is previously connected. Aborting operation.");
        }

        if (lastPortal != null) {
            error = testPortal(lastPortal);
            if (error == null) { // test succeeded when opening the old portal
                return null; // no error to report
            }
            // test failed on old portal. Print error and continue...
            display.println(error.toString());
        }

        // The list is rebuilt only after the last portal failed or when there was none.
        link.buildPortalList();

        List<Portal> portalList = link.getPortals();

        if (portalList.isEmpty()) {
            String retValue = "No Portals found on:" + link;
            display.println(retValue);
            return new ErrorCode(retValue);
        }

        display.println("Found " + portalList.size() + " Portals.");

        // Each failure is printed and the scan goes on; the first portal that returns null ends
        // the search.
        for (Portal p : portalList) {
            error = testPortal(p);
            if (error == null) {
                return null;
            }
            display.println(error.toString());
        }

        String retValue = "Found " + portalList.size() + " serial port(s) but no hand control!";
        display.println(retValue);
        return new ErrorCode(retValue);
    }

    private ErrorCode testPortal(Portal p) {
        display.println(p + ": ");
        link.setActivePortal(p);
        // setDeviceFields runs only after a successful open; an open failure gets context added
        // and is returned.
        ErrorCode testError = link.open();

        if (testError == null) {
            return setDeviceFields(p);
        } else {
            testError.add("portal test failure");
            return testError;
        }
    }

    private ErrorCode setDeviceFields(Portal p) {
        // Serial only. Request 0x8A is sent at 9600 baud, and parsing is turned off while the baud
        // rate changes, so bytes that arrive during the switch are not parsed as messages. Parsing
        // comes back on only after waiting at 115200.
        if (link.getType() == HardwareLink.Type.Serial) {
            SerialHardwareLink sLink = (SerialHardwareLink) link;
            sLink.setBaudRate(9600);
            request = new PlusMessage((byte) 0x8A);
            link.sendMessage(request);
            sLink.enableMessageParsing(false);
            display.pause();
            waitForReply(5, 0);
            sLink.setBaudRate(115200);  // if we recieved the sent message, baud rate is now 115200. 
            waitForReply(150, 0);
            sLink.enableMessageParsing(true);
            waitForReply(200, 0);
            display.resume();
        }

        // Send a request for the version
        ErrorCode retValue = sendRequestMessage(PlusConstants.MESS_REQUEST_VERSION, "version");
        if (retValue != null) {
            return retValue;
        }

        // set working fields here
        int version = ByteBuffer.wrap(reply.params).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        
        // The version is the first four reply params as a little-endian int, so params 74 04 01 01
        // give 0x01010474. Boot code 0x02000000 and later reports its platform through BootInfo.
        if (version >= 0x02000000) {
            // Send a request to BootInfo
            retValue = sendRequestMessage(PlusConstants.MESS_REQUEST_BOOTINFO, "BootInfo");
            if (retValue != null) {
                return retValue;
            }
            // Byte 12 of the BootInfo params holds the platform code. It is read as a signed byte,
            // but every code compared is below 0x80.
            int platform = reply.params[12];
            if (platform == 0x13) { // SS
                device.setProgrammer(new SsProgrammer());
            }
            else if (platform == 0x11) { // Plus
                device.setProgrammer(new PlusProgrammer());
            }
            else if (platform == 0x12) { // SL
                device.setProgrammer(new SkyProdigyProgrammer());
            }
            else {
                display.print("Unknown platform\n");

                // The platform can't be determined here, so fall back to the Plus programmer.
                device.setProgrammer(new PlusProgrammer());
            }
            display.println("BOOT_INFO configures HC as " + device.getName());
        } else {
            // Older boot code: the programmer is chosen from the version number alone.
            if (version == 0x01010474)
            {
                device.setProgrammer(new SkyProdigyProgrammer());
            }
            else if (version > 0x01070BF7 && version != 0x01090CDA)
            {
                device.setProgrammer(new SsProgrammer());
            }
            else {
                device.setProgrammer(new PlusProgrammer());
            }           
            display.println("version # configures device as " + device.getName());
        }
        // The link is closed and the portal recorded only after both requests succeed.
        link.close();
        device.portal = p;

        device.version = new PlusVersion(version);
        // by this point we have all the info we need
        display.println("Device found. Boot Version: " + device.version);
        MasterTask.notifyDeviceFound();

        return null;
    }

    /**
     * Sends the two-byte payload {MESS_TYPE_REQUEST, requestType}, with up to two tries that each
     * wait 210. On success it returns null and leaves the answer in reply for the caller. After two
     * failures it closes the link.
     */
    private ErrorCode sendRequestMessage(byte requestType, String requestName) {

        ErrorCode retValue = new ErrorCode();
        byte[] requestMessage = new byte[2];
        requestMessage[0] = PlusConstants.MESS_TYPE_REQUEST;
        requestMessage[1] = requestType;

        request = new PlusMessage(requestMessage);
        
        // Try twice on the same port before giving up

        for (int retry = 2; retry != 0; retry--) {
            link.sendMessage(request);
            display.pause();
            ErrorCode requestError = waitForReply(210, 0);
            display.resume();
            if (requestError != null) { // waitForReply timed out
                retValue.add(requestError, "Error seeking Hand Control during request " + requestName);
                continue;
            }

            // Only a DATA reply counts; any other reply uses up a try.
            if (reply.type != PlusConstants.MESS_TYPE_DATA) {
                retValue.add(": Response to" + requestName + " was not DATA" + "\n"
                        + "Reply: " + reply);
                continue;
            } else {
                return null;
            }
        }
        retValue.add("All retries exhausted on this portal.");
        link.close();

        return retValue;
    }

    @Override
    protected void finish() {
        // Removes the listener registered in the constructor.
        link.removeMessageListener(this);

    }
}
