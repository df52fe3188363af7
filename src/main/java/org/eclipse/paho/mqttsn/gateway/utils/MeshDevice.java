/*
 * An immutable pair of a device IMEI and an integer mesh address, filled by GWParameters from the
 * "devices" array.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

/** A wearable the gateway may provision: its IMEI and its mesh unicast address. */
public class MeshDevice {
	private final String imei;
	private final int address;

	public MeshDevice(String imei, int address) {
		this.imei = imei;
		this.address = address;
	}

	public String getIMEI() {
		return imei;
	}

	public int getAddress() {
		return address;
	}
}
