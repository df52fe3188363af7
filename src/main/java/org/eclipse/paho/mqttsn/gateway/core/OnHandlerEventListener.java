/*
 * Callbacks from a handler: commands such as shutting down a client, and changes of connection
 * state.
 */
package org.eclipse.paho.mqttsn.gateway.core;

public interface OnHandlerEventListener {

	enum ActivityEvent { SHUTDOWNGWCLIENT, SHUTDOWNSNCLIENT }

	enum ConnectState { CONNECTED, CONNECTING, NOT_CONNECTED, STOPPED }

	void onCommandEvent(ActivityEvent event);

	void onStatusEvent(ConnectState status);
}
