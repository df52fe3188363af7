/*
 * Passes device, ids, status, type and QoS unchanged to the PiMessage constructor.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

/** The gateway's provisioning request to PI for a device. */
public class GwProvision extends PiMessage {
	public GwProvision(int device, String deviceId, String gwId, int status, byte type, int qos) {
		super(device, deviceId, gwId, status, type, qos);
	}
}
