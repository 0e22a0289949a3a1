/*
 * Message subclass that hands framing to a PlusMessageBuilder: build wraps payload bytes into a
 * length-prefixed, CRC-terminated packet and parse checks and splits it. makeBuilder also runs
 * inside build because the superclass constructor calls build and parse before this class's
 * constructor body runs.
 */
package cfm.message;

public final class PlusMessage extends Message {

    private PlusMessageBuilder builder;

    // default message
    public PlusMessage() {
        super();
        makeBuilder();
    }

    /*
     * A parameterized constructor for PlusMessage
     */
    public PlusMessage(byte data) {
        // A single byte is stored unframed, so parse reports INSUFFICIENT_DATA and the message
        // stays invalid and open to further appends.
        this();
        byte[] newData = {data};
        this.appendData(newData);
    }

    // construct message from data
    public PlusMessage(byte[] src) {
        super(src, 0, src.length);
        makeBuilder();

        data = builder.build(src);
    }

    
    // build message from a subset of src data
    public PlusMessage(byte[] src, int offset, int length) {
        super(src, offset, length);
        makeBuilder();
    }

    @Override
    public void build(byte[] src, int offset, int length) {
        makeBuilder();
        data = builder.build(src, offset, length);
    }

    @Override
    public void parse() {
        builder.parse(this);
    }

    @Override
    public PlusMessage getNewMessage() {
        return new PlusMessage();
    }

    private final void makeBuilder() {
        if (builder == null) {
            builder = new PlusMessageBuilder();
        }
    }
}
