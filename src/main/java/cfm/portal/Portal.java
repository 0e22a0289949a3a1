package cfm.portal;

/**
 * A Portal provides a way to build a connection with a Device, independent
 * of the underlying network layer.
 */
public interface Portal<P> {

    /**
     * Type codes returned by getType; SerialPortal returns SERIAL_PORT.
     */
    final static int SERIAL_PORT = 1;
    final static int NETWORK_PORT = 2;
    final static int USB_PORT = 3;

    @Override
    public abstract String toString();

    public abstract String getName();

    public abstract int getType();

    /**
     * Returns a platform specific object describing this port
     *
     * @return Device port
     */
    public abstract P getPortal();

}
