/*
 * Adds the request/reply retry protocol for PlusDevice tasks. A subclass stores its outgoing
 * message in request, sends it, then calls waitForReply. waitForReply returns null once reply
 * holds anything other than a CRC error report. It returns an ErrorCode after interruption,
 * termination, a failed resend or exhausted retries. On a timeout it checks what the link has
 * buffered: partial bytes trigger a retransmit request with a rising count, and an empty buffer
 * triggers a resend of the original request. Callers inspect the reply field; the return value
 * only says whether waiting failed.
 */
package cfm.device.task;

import cfm.constant.PlusConstants;
import cfm.device.PlusDevice;
import cfm.message.Message;
import cfm.message.PlusMessage;

import util.ErrorCode;
import util.Hex;

public abstract class PlusTask<T, V> extends DeviceTask<T, V> {

    PlusDevice device;

    public PlusTask() {
        super();
        // Gives request and reply non-null starting values before a subclass replaces them.
        request = new PlusMessage();
        reply = new PlusMessage();
    }

    /**
     * @param timeOut
     * @return null if successful, an ErrorCode otherwise.
     */
    ErrorCode waitForReply(int timeOut) {
        return waitForReply(timeOut, 4);
    }

    /** 
     *   @param timeOut - the length of time in ms to wait for a response.
     *   @param maxRetries - the max number of attempts to get response.
     */
    ErrorCode waitForReply(int timeOut, int maxRetries) {

        // One counter covers all retry kinds: maxRetries 4 allows up to five waits, while 0 makes
        // the first timeout or CRC report final.
        int retryCount = 0;
        byte crcErrorCount = 0;

        do {
            try {
                getNextReply(timeOut);
            } catch (InterruptedException ex) {
                reply = null;
                display.println("PlusTask interrupted while waiting for reply");
                return new ErrorCode("InterruptedException while waiting for reply");
            }
            if (isTerminated) {
                display.println("Termination detected in WaitForReply");
                return new ErrorCode("terminated while waiting for reply");
            }
            // Null here means the whole getNextReply wait passed with nothing queued.
            if (reply == null) {
                display.print(": Timed out waiting for reply from Link.  TimeOut =  " + timeOut + " : ");
                // The link's current buffer distinguishes a garbled reply from no reply at all.
                Message badMessage = link.getMessage();
                byte[] replyBytes = badMessage.getData();
                int replyLength = replyBytes.length;
                if (replyLength > 0) {
                    display.println("Found partial reply in buffer of length: " + replyLength + " " + Hex.toHexString(replyBytes));
                    // Once retryCount equals maxRetries, neither branch continues and control
                    // reaches the break below.
                    if (retryCount != maxRetries) {
                        display.println("Sending request for retransmission. retry: " + (++retryCount) + "\n");
                        ++crcErrorCount;
                        requestRetransmit(crcErrorCount);
                        continue;
                    }
                } else {
                    display.println("The packet buffer was empty.");
                    if (retryCount != maxRetries) {
                        display.println("Resending my original request. retry: " + ++retryCount + "\n");
                        if (link.sendMessage(request) != 0) {
                            System.out.println("Unable to write to the link");
                            display.println("write failure during attempted resend original message");
                            return new ErrorCode("HardwareLink can not send");
                        }
                        continue;
                    }
                }
            } else {
                // anything but a CRC failure report counts as a reply
                if (reply.type != PlusConstants.MESS_TYPE_ERROR || reply.params[0] != PlusConstants.MESS_ERROR_CRC) {
                    // Success: reply keeps the message for the caller to examine.
                    return null;
                }
                display.println("The HC recieved a bad packet.");
                // A CRC report means the device received a damaged request.
                if (retryCount != maxRetries) {

                    int crcCountDiff = reply.params[1] - crcErrorCount;
                    crcCountDiff = 1;
                    if (crcCountDiff == 1) {
                        display.println("Resending my original request. retry: " + (++retryCount));
                        link.sendMessage(request);
                        continue;
                    } else if (crcCountDiff > 1) {
                        display.println("We have lost Sync with HC");
                        return new ErrorCode("Bootloader is out of Sync");
                    } else { // do not resend (the HC did not see last packet CRC error)
                        display.println("Resending request for retransmission. retry: " + (++retryCount));
                        ++crcErrorCount;
                        requestRetransmit(crcErrorCount);
                        continue;
                    }
                }
            }
            // Reached only when retries ran out; reply is then null or the last CRC report.
            break;

        } while (true);

        //If we are here we have tried the number of times specified.
        display.println("Original message and " + maxRetries + " copies were sent but no reply");
        return new ErrorCode("Original message and " + maxRetries + " copies were sent but no reply");

    }
    
    /**
     * Sends the retransmit request; returns 0 when written and 1 when the link write fails.
     */
    private int requestRetransmit(byte errorCount) {
        // A three-byte packet: type ERROR, reason code CRC, then the count.
        byte[] message = new byte[3]; // prepare for request Retransmit
        message[0] = PlusConstants.MESS_TYPE_ERROR;
        message[1] = PlusConstants.MESS_ERROR_CRC;
        message[2] = errorCount;
        Message retransmit = new PlusMessage(message);

        if (link.sendMessage(retransmit) != 0) {
            System.out.println("Unable to write to the serial port");
            display.println("Unable to write to the serial port during retransmission request\n");
            return 1;
        }
        return 0;
    }
}
