package cfm.message;

/*
 * A Message Builder.
 * Used to implement messages or message functionality.
 */
public interface MessageBuilder {

    /**
     * Validate the message.
     * @param msg the message
     * @return true if the message is valid
     */
    public Boolean validate(Message msg);

    /**
     * The implementation shown records its result on msg (isValid and error) instead of returning
     * it.
     */
    public void parse(Message msg);

    /**
     * Builds a new data packet
     * @param data the range of bytes for this packet
     * @return Byte array representing a data packet
     */
    public byte[] build (byte[] data);

    /**
     * Returns a framed packet built from length bytes of src, starting at offset.
     */
    public byte[] build(byte[] src, int offset, int length);
}
