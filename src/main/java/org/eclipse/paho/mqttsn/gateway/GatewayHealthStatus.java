/*
 * Lists nine gateway states as a plain enum with no fields or methods.
 */
package org.eclipse.paho.mqttsn.gateway;

/** Gateway health as broadcast to the host app; the names are the contract. */
public enum GatewayHealthStatus {
	UNKNOWN, BKCONNECT, BKDISCONNECT, STOPPED, ONCHARGE, OFFCHARGE, BTDISCONNECT, BTSCAN_GOOD, BTSCAN_BAD
}
