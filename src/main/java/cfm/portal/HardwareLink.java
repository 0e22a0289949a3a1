package cfm.portal;

import cfm.device.Device;
import cfm.device.task.DeviceTask;
import cfm.message.Message;
import cfm.viewer.TextViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.EventListenerList;

import util.ErrorCode;

public abstract class HardwareLink {

    public enum Type {
		Serial, USB, Wifi;
    }
    
	/**
	 * Filled by buildPortalList; callers see it only through the read-only view returned by
	 * getPortals.
	 */
	final ArrayList<Portal> portalList = new ArrayList<>();
    
	final ArrayList<Device> deviceList = new ArrayList<>();
    
	/**
	 * Data and message listeners are stored under separate keys, so each kind is notified
	 * independently.
	 */
	final EventListenerList listenerList = new EventListenerList();

	protected boolean connected = false;
	
	/**
	 * Subclasses append incoming bytes to this message; set it through setMessage before any data
	 * arrives.
	 */
	Message reply;

    TextViewer linkDisplay = null;
    TextViewer display = null;
    
	/**
	 * Sends a message to the device.
	 * 
	 * @param message   a message to transmit
	 * @return flags indicating status of operation
	 */
	abstract public int  sendMessage(Message message);

    /**
	 * Sends the provided data to the device. 
	 * 
	 * @param data      The data buffer to send to the device
	 * @param offset    The offset index of the buffer
	 * @param length    The length of data (count) to send
	 * @return flags indicating status of operation
	 */
	abstract public int sendData(byte[] data, int offset, int length);

	/**
	 * Sends the provided data to the device.
	 * 
	 * @param data      The data buffer to send to the device
	 * @return flags indicating status of operation 
	 */
	abstract public int sendData(byte[] data);

	/**
	 * Opens a connection to the device.
	 */
	abstract public ErrorCode open();

	/**
	 * Closes an open connection to the device.
	 */
	abstract public ErrorCode close();
    
    /**
     * Returns true if connected.
     * 
     * @return flag indicating connection state
     */
	abstract public boolean isConnected();
    
    /**
     * Sets the Port from which the link can send data.
     * 
     * Alternately, use null to clear the active port.
     * 
     * @param port gateway for sending data
     */
    abstract public void setActivePortal(Portal port);
    
    /**
     * Returns the active port, if any, used to send data.
     * 
     * @return the active portal
     */
    abstract public Portal getActivePortal();
    
    /**
     * Populates the list of available portals.
     */
    abstract public void buildPortalList();
    
    /**
     * Probes for devices reachable over this link. A DeviceTask is returned.
     * 
     * @return A DeviceTask with information about the device search process
     */
    abstract public DeviceTask buildDeviceList(); 
  
    /**
     * Returns the list of devices found over this link.
     * 
     * @return the deviceList
     */
    abstract public List<Device> getDeviceList();
       
    /**
     * Loads a packaged firmware file.
     * @param packageFile the firmware package to load
     * @return a DeviceTask for the load operation
     */
	abstract public DeviceTask loadPackage(File packageFile);
    
    /**
     * Identifies the transport; SerialHardwareLink returns Type.Serial.
     */
    abstract public Type getType();
    
    @Override
    abstract public String toString();
    
    /**
     * Returns an unmodifiable list of portals currently available on this link
     * 
     * @return list of portals
     */
    public List<Portal> getPortals() {
        // The view is live: later rebuilds of portalList show through it, but callers cannot
        // modify it.
        return Collections.unmodifiableList(portalList);
    }
        
    public void addDataListener(DataListener listener) {
		// EventListenerList ignores a null listener, and adding the same listener twice gets it
		// notified twice.
		listenerList.add(DataListener.class, listener);
	}
	
    public void addMessageListener(MessageListener listener) {
		listenerList.add(MessageListener.class, listener);
	}
	
    public void removeDataListener(DataListener listener) {
		listenerList.remove(DataListener.class, listener);
	}
	
    public void removeMessageListener(MessageListener listener) {
		listenerList.remove(MessageListener.class, listener);
	}
	
	public Message getMessage() {
        // Returns a copy so callers cannot alter the message the link is still filling.
        return reply.clone();
	}

	public void setMessage(Message message) {
        reply = message;
	}
	
    public void setViewer(TextViewer view) {
        linkDisplay = view;
    }

}
