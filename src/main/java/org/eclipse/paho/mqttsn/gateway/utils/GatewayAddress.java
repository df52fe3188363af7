/*
 * An Address keyed by gateway id alone. equal compares only gwId, null-safe, and ignores host and
 * port. setIPaddress copies the other address's host and port into this one.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/** The gateway's own address: its id, with the local host and port. */
public class GatewayAddress extends Address {
	private final String gwId;
	private InetAddress ipAddress;
	private int port;

	public GatewayAddress(String gwId, InetAddress ipAddress, int port) {
		this.gwId = gwId;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getId() {
		return gwId;
	}

	@Override
	public boolean equal(Object obj) {
		return obj instanceof GatewayAddress && (gwId == null ? null == ((GatewayAddress) obj).gwId : gwId.equals(((GatewayAddress) obj).gwId));
	}

	@Override
	public void setIPaddress(Address other) {
		// other must be a GatewayAddress, or the cast throws ClassCastException.
		GatewayAddress o = (GatewayAddress) other;
		ipAddress = o.ipAddress;
		port = o.port;
	}
}
