/*
 * Models the gateway certificate-renewal response. The outgoing constructor sets the header, the
 * ack flag and the topic. The byte-array constructor lets the base class read the message, then
 * parseRenewData chooses by header. A renew header carries a length-prefixed JSON body with the
 * certificates and the renew window. A not-found header marks the user invalid, and an ack/nack
 * header is only logged. The getters return null or -1 for any value the parse did not fill.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public class GwMqcpRenewRsp extends MqcpMessage {
    boolean ack;
    boolean invalidUser = false;

    // output
    byte[] clientCert = null;
    byte[] intermediateCert = null;
    Integer renewWindow = -1;

    public GwMqcpRenewRsp(String gwId, boolean ack, int len) {
        super(MQCP_GW_RENEW_CERT_RSP_HEADER,ack?(byte) 0x01:(byte) 0x00,len);
        topic = String.format("/pi/gw/v1/cert/renew/%s",gwId);
        this.ack = ack;
    }

    public GwMqcpRenewRsp(byte[] bytes, int len) {
        super(bytes,len);

        parseRenewData(bytes);
    }

    public byte[] getClientCert() {
        return clientCert;
    }

    public byte[] getIntermediateCert() {
        return intermediateCert;
    }

    public boolean getInvalidUser() { return invalidUser; }

    public Integer getRenewWindow() {return renewWindow;}

    public void parseRenewData(byte[] bytes) {
        // ack comes from the flag byte read by the base class, so only 0x01 counts as an
        // acknowledgement.
        ack = (flag == (byte) 0x01);

        if(Arrays.equals(msgHeader,MQCP_GW_RENEW_CERT_RSP_HEADER)) {
            invalidUser = false;
            if(bytes.length < 10) {
                GatewayLogger.log(Log.WARN, "GwMqcpRenewRsp - renew response has no length");
            }
            else {
                // 2-byte JSON length follows the 8-byte header
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.order(ByteOrder.BIG_ENDIAN);
                bb.put(bytes[8]);
                bb.put(bytes[9]);
                short jsonLen = bb.getShort(0);

                // The JSON body must fill the buffer exactly: a length of 0x01 0x2C (300) requires
                // a 310-byte message, and any other size skips parsing.
                if(bytes.length != (10 + jsonLen)) {
                    GatewayLogger.log(Log.WARN,"GwMqcpRenewRsp - renew response length mismatch: " +
                            bytes.length + "!=" + (10 + jsonLen));
                } else {
                    byte[] jb = new byte[jsonLen];

                    System.arraycopy(bytes,10,jb,0,jsonLen);
                    String j = new String(jb,StandardCharsets.UTF_8);
                    JSONObject jss;
                    // Values are read in order, so an exception such as org.json throwing on a
                    // missing key keeps the fields read before it and leaves the later ones at
                    // null or -1.
                    try {
                        jss = new JSONObject(j);

                        String clientCertStr = jss.getString("deviceCert");
                        if(clientCertStr != null) {
                            GatewayLogger.log(Log.VERBOSE, "GwMqcpRenewRsp -  client cert: " + clientCertStr);
                            clientCert = Arrays.copyOf(clientCertStr.getBytes(), clientCertStr.getBytes().length);
                        }
                        String intermediateCertStr = jss.getString("intermediateCert");
                        if(intermediateCertStr != null) {
                            GatewayLogger.log(Log.VERBOSE,"GwMqcpRenewRsp -  intermediate cert: "+intermediateCertStr);
                            intermediateCert = Arrays.copyOf(intermediateCertStr.getBytes(),intermediateCertStr.getBytes().length);
                        }

                        Integer renewWindowLen = jss.getInt("renewWindow");
                        if(renewWindowLen != null) {
                            GatewayLogger.log(Log.VERBOSE,"GwMqcpRenewRsp -  renewWindow: "+renewWindowLen);
                            renewWindow = renewWindowLen;
                        }
                    } catch (Exception e) {
                        GatewayLogger.log(Log.WARN,"GwMqcpRenewRsp - failed create cert json object: "+e.toString());
                    }
                }
            }
        }
        else if(Arrays.equals(msgHeader,MQCP_NOT_FOUND_HEADER)) {
            // Only this branch sets invalidUser to true; the renew branch resets it to false and
            // the others leave it unchanged.
            invalidUser = true;
            GatewayLogger.log(Log.WARN, "GwMqcpRenewRsp - not found");
        }
        else if(Arrays.equals(msgHeader,MQCP_ACK_NACK_HEADER)) {
            GatewayLogger.log(Log.INFO,"GwMqcpRenewRsp - NACK " + ack);
        }
        else {
            GatewayLogger.log(Log.WARN,"GwMqcpRenewRsp - unknown header: " + msgHeader.toString());
        }
    }

    /**
     * Updates the flag byte together with ack so the two never disagree.
     */
    public void setAck(boolean ack) {
        this.ack = ack;
        this.flag = ack?(byte) 0x01:(byte) 0x00;
    }
}
