package cfm.portal;

public abstract class AbstractPortal<P> implements Portal<P> {

	private final P port;
	private final String name;
    public boolean connected;
    public HardwareLink.Type type; 

	public AbstractPortal(P portal, String portName) {
        port = portal;
        // A null port name becomes "no name", so toString never returns null.
        if (portName == null)
            name = "no name";
        else
        	name = portName;
	}
	
	/**
	 * Returns a platform specific object describing this port
	 * 
	 * @return Device port
	 */
	public P getPortal() {
        return port;
    }

	@Override
	public String toString() {
		return name;
	}

}
