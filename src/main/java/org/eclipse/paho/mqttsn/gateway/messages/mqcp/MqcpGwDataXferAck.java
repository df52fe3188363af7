/*
 * Acknowledges or rejects a data transfer on the gateway's data topic. The answer travels in the
 * flag byte: setAck writes it when sending, and parseData reads it back from the flag.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

public class MqcpGwDataXferAck extends MqcpMessage {

    boolean ack;

    public MqcpGwDataXferAck(String gwid, boolean ack, int len) {
        super(MQCP_ACK_NACK_HEADER,ack?(byte) 0x01:(byte) 0x00,len);
        topic = String.format("/mqcp/gw/v1/data/%s",gwid);
        this.ack = ack;
    }

    public MqcpGwDataXferAck(byte[] buf,int len) {
        super(buf,len);
    }

    public boolean getAck() {
        return this.ack;
    }

    @Override
    public void parseData(byte[] bytes) {
        super.parseData(bytes);

        setAck((this.flag == (byte) 0x01));
    }


    public void setAck(boolean ack) {
        this.ack = ack;
        this.flag = ack?(byte) 0x001:(byte) 0x000;
    }
}
