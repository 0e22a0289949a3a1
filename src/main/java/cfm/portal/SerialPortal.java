/*
 * Wraps a purejavacomm port identifier as a serial portal whose name is its display string.
 */
package cfm.portal;

import purejavacomm.CommPortIdentifier;

public class SerialPortal extends AbstractPortal<CommPortIdentifier> {

	SerialPortal(CommPortIdentifier p, String name) {
		super(p, name);
	}

	public String getName() {
		return this.toString();
	}

	public int getType() {
		return Portal.SERIAL_PORT;
	}
	
}
