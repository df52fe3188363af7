/*
 * Parses a PI payload through PiMessage. isAuthorized is true only when result equals 1.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

/** PI's answer to a provisioning request: result 1 authorises the device. */
public class PiGwProvision extends PiMessage {
	public PiGwProvision(byte[] payload) throws Exception {
		super(payload);
	}

	public boolean isAuthorized() {
		return 1 == result;
	}
}
