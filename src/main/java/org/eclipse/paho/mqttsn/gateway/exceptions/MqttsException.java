/*
 * Checked exception raised when sending or connecting fails.
 */
package org.eclipse.paho.mqttsn.gateway.exceptions;

public class MqttsException extends Exception {
	public MqttsException(String message) {
		super(message);
	}
}
