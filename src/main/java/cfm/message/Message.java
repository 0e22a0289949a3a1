package cfm.message;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.ErrorCode;
import util.Hex;

/*
 * Intended to be used as the parent class of the messages for an adapter.
 */

public abstract class Message implements Cloneable {

    //Error strings set when the message data is parsed
    public static final String INSUFFICIENT_DATA = "Packet has insufficient data";
    /**
     * These messages describe the limits checked in PlusMessageBuilder: 5, 5005 and 5010 bytes.
     */
    public static final String INVALID_INTERNAL_LENGTH = "Packet's internal length <5 or > 5005";
    public static final String PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH = "Packet size exceeds its internal length";
    public static final String TOO_MUCH_DATA = "Packet size exceeds 5010 bytes";
    public static final String INVALID_CRC = "Packet has invalid CRC";
    /**
     * This is in milliseconds. An append that comes later than this after the previous one starts
     * a new packet instead of extending it.
     */
    private int dataTimeout = 200;

    //A raw copy of the data that this msg parsed from
    byte[] rawData = null;
    //A byte[] representing the data that has been appended into the msg
    byte[] data = null;
    public byte[] oldData = null;
    //A array of bytes representing the parameters contained with this msg, if built from a valid message
    public byte[] params;
    //The length of this msg, if built from a valid message
    public int length;
    //The source of this msg, if built from a valid message
    public int source;
    //The destination of this msg, if built from a valid message
    public int destination;
    //The type of this msg, if built from a valid message
    public int type;
    //The CRC checksum of this msg, if built from a valid message
    public int checksum;
    //The time of this message, set to the system's current time of this messages creation
    public long time = 0;
    //A String representing the error contained within this message, if built from an invalid message
    public String error;
    //A boolean representing that this message is valid, or not.
    public boolean isValid = false;

    abstract void build(byte[] src, int offset, int length);

    abstract void parse();

    public abstract Message getNewMessage();

    /*
     * A non-parameterized constructor for Message
     * Intended for manually appending messages.
     */
    public Message() {
        time = System.currentTimeMillis(); //set time of Message to the system's time at its creation.
        data = new byte[0];
        rawData = new byte[0];
        // INSUFFICIENT_DATA is the one error under which a later append adds to the data instead
        // of replacing it.
        isValid = false; //empty is never valid
        error = INSUFFICIENT_DATA;
        length = 0;
    }

    /*
     * A shorthand constructor for Message covering the whole of src.
     */
    public Message(byte[] src) {
        this(src, 0, src.length);
    }

    /*
     * A parameterized constructor for Message.
     * Throws IllegalArgumentException if the built data is not a valid message.
     */
    public Message(byte[] src, int offset, int length) {
        // A null src becomes an empty array. Any offset or length other than 0 then throws from
        // copyOfRange.
        if (src == null) { // derived classes pass src, offset, and length to here and sometimes they have null src pointers
            src = new byte[0];
        }

        time = System.currentTimeMillis(); //set time of Message to the system's time at its creation.
        rawData = Arrays.copyOfRange(src, offset, offset + length);
        // build and parse run before the subclass constructor body and before subclass field
        // initializers, so subclass fields are not yet set here.
        build(src, offset, length);
        parse();// sets isValid flag or error
        // The constructor either yields a valid message or throws.
        if (!this.isValid) {
            throw new IllegalArgumentException("Overridden function, Message.build(), didn't make a valid message. " + this.error);
        }
    }

    //Gets the current datatimeout for this message
    public int getDataTimeout() {

        return this.dataTimeout;
    }

    //Sets the current datatimeout for this message
    public void setDataTimeout(int newTime) {

        this.dataTimeout = newTime;
    }

    /*
     * Returns the data contained within this message.
     */
    public byte[] getData() {
        return this.data;
    }

    public ErrorCode appendData(byte[] newData) {
        long currentTime = System.currentTimeMillis();

        // Appending to a valid message throws; a caller must start a new message instead.
        if (this.isValid) {
            //APPENDING TO A VALID PACKET UNSUPPORTED
            throw new IllegalStateException("adding data to a valid message");
        } else {
            if (newData == null) {
                throw new NullPointerException("do not append null");
            } else if (newData.length == 0) {
                //data error, leave data as is
                return ErrorCode.getErrorFromString(this.error);
            } else {
                //newData exists
                if (currentTime - this.time > this.getDataTimeout() ||
                        (this.error != null && !this.error.equals(Message.INSUFFICIENT_DATA))) {
                    //either the message has timed out, it is invalid with a different error contained,
                    //or the timeout is 0. In all cases we just replace the data.

                    this.oldData = this.data;
                    // The data is replaced after a timeout or after any error other than
                    // INSUFFICIENT_DATA. The previous data is kept in oldData unless it was empty.
                    this.error = null;
                    this.data = null;

                    if (this.oldData != null && this.oldData.length == 0) {
                        this.oldData = null;
                    }
                }

                // The time is set after the timeout check, so the next gap is measured from this
                // append.
                this.time = currentTime; //set time of Message to the time of this append.

                if (this.data == null) {
                    this.data = newData;
                } else if (this.data.length == 0) {
                    this.data = newData;
                } else {
                    int oldLength = this.data.length;
                    this.data = Arrays.copyOf(this.data, oldLength + newData.length);
                    System.arraycopy(newData, 0, this.data, oldLength, newData.length);
                }
                // Parsing after every append lets a packet that arrives in several pieces become
                // valid when its last piece lands.
                this.parse();// sets isValid flag or error
            }
        }
        //return appropriate error code based on result.
        return ErrorCode.getErrorFromString(this.error);
    }

    /*
     * Returns the parameters contained within this message.
     */
    public byte[] getParameters() {
        if (this.isValid) {
            return this.params;
        } else {
            return null;
        }
    }

    @Override
    public Message clone() {
        try {
            // This is a shallow copy: data, params and rawData arrays are shared with the
            // original.
            return (Message) super.clone();
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(Message.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * This overloads Object.equals rather than overriding it, so collections still compare by
     * identity. Only data is compared.
     */
    public boolean equals(Message message) {
        if (message == null) {
            return false;
        }
        byte[] data2 = message.getData();
        if (data2 == null) {
            return false;
        }
        return Arrays.equals(this.data, data2);
    }

    @Override
    public String toString() {
        if (data == null || data.length == 0) {
            return "<empty message>";
        }
        return Hex.toHexString(data);
    }

    public String toString(int maxLength) {
        String current = this.toString();

        if (current.length() >= maxLength) {
            // The result is always shorter than maxLength. With maxLength 10, a 20-character
            // string becomes 9 characters.
            return current.substring(0, maxLength - 1);
        } else {
            return current;
        }

    }
}
