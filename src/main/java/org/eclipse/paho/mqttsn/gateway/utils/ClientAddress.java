/*
 * Identifies a gateway client by its client id, optionally with an IP endpoint and an
 * encapsulation flag and bytes. Two addresses count as equal when their ids match, whatever their
 * IP, port or encapsulation. setIPaddress lets a matching address take over the endpoint of
 * another.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

public class ClientAddress extends Address{
    
	private String clientId = null;
    private InetAddress ipAddress= null;
    private int port = 0;
    private boolean isEncaps;
    private byte encaps[];

    public ClientAddress(String clientId){
        this.clientId = clientId;
        this.ipAddress = null;
        this.port = 0;
        // The id-only form marks the address as encapsulated but leaves the encaps bytes null.
        isEncaps = true;
    }

    public ClientAddress(String clientId, InetAddress ipAddress, int port, boolean isEncaps, byte[] encaps){
        this.clientId = clientId;
        this.ipAddress = ipAddress;
        this.port = port;
        this.isEncaps = isEncaps;
        this.encaps = encaps;
    }

    public boolean isEncaps(){
        return isEncaps;
    }
    
    public byte[] getEncaps() {
        return encaps;
    }

	/**
	 * This is a separate method named equal, not an override of equals, so hash-based collections
	 * still compare instances by identity.
	 */
	public boolean equal(Object obj) {
		if ( obj == null ) {
		  return false;
		}
		if ( !(obj instanceof ClientAddress) ) {
		  return false;
		}
		if ( obj == this ) {
		  return true;
		}
		ClientAddress lc = (ClientAddress) obj;

        if (clientId == null)
            return lc.clientId == null;
        else if (lc.clientId != null){
        	// check length then string itself
            if ((clientId.length() == lc.clientId.length()) && (clientId.compareTo(lc.clientId) == 0))
                return true;
        }
		return false;
	}

    public InetAddress getIPaddress(){
        return ipAddress;
    }

    public String getId(){
        return clientId;
    }

    public int getPort() {
        return port;
    }

    public void setIPaddress(Address other) {
        // Only the IP and port are copied, and the id and encapsulation are kept. An argument that
        // is not a ClientAddress throws ClassCastException.
        ClientAddress o = (ClientAddress) other;
        ipAddress = o.ipAddress;
        port = o.port;		
	} 
}
