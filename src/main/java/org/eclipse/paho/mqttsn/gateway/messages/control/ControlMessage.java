package org.eclipse.paho.mqttsn.gateway.messages.control;

/**
 * The class <code>ControlMessage</code> encapsulates all control messages
 * addressed to MQTT-SN Clients.
 */
public class ControlMessage {

    // The actual message type
    private int msgType;

    private String snDeviceId;


    /**
     * Returns the type of the control message.
     * @return the type of the control message.
     */
    public int getMsgType() {
        return msgType;
    }

    public String getSnDeviceId() {
        return snDeviceId;
    }

    /**
     * Sets the type of the control message.
     * @param msgType The type of the control message.
     */
    public void setMsgType(int msgType) {
        // The type can change after creation. GWDispatcher rewrites type 7 to 8 on a message
        // object it shares across all handlers.
        this.msgType = msgType;
    }

    public void setSnDeviceId(String snDeviceId) {
        this.snDeviceId = snDeviceId;
    }
}
