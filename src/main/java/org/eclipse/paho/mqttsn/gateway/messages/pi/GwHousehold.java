/*
 * Builds a PiMessage from its arguments. They are reordered into the PiMessage constructor's
 * order, with the fixed values (byte) 0 and 2 added.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

/** The gateway's acknowledgement to PI that a device joined the household. */
public class GwHousehold extends PiMessage {
	public GwHousehold(int device, String deviceAddr, String gwId, int status, int r, String deviceId, String model,
			String householdId, long timestamp) {
		super(device, deviceId, gwId, status, r, deviceAddr, model, (byte) 0, 2, timestamp);
	}
}
