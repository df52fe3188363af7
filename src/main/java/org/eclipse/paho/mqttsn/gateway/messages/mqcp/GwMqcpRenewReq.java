/*
 * Builds and reads the gateway certificate-renewal request. Its payload is a two-byte big-endian
 * MAC length followed by the MAC text. The constructor builds the topic from the gateway id and
 * also uses that id as the MAC. encodeData writes the payload, and parseData reads it back after
 * the base class has handled the 8-byte header.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class GwMqcpRenewReq extends MqcpMessage {

    String mac = null;

    public GwMqcpRenewReq(String gwId, byte qos, int len) {
        super(MQCP_GW_RENEW_CERT_REQ_HEADER,qos,len);
        topic = String.format("/gw/v1/cert/renew/%s",gwId);
        setMac(gwId);
    }

    @Override
    public byte[] encodeData() {
        int macLen = mac==null?0:mac.length();
        byte[] macbytes = new byte[macLen+2] ;

        // Only the low two bytes of the four-byte big-endian int are copied, so a MAC of "ab12"
        // encodes as 00 04 61 62 31 32.
        byte[] l = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(macLen).array();
        System.arraycopy(l,2,macbytes,0,2);

        if(macLen > 0) {
            byte[] bb = mac.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(bb,0,macbytes,2,macLen);
        }

        return macbytes;
    }

    @Override
    public void parseData(byte[] bytes) {
        super.parseData(bytes);
        byte[] l = new byte[2];
        if(bytes.length < 10){
            return;
        }
        // 2-byte length of the mac follows the 8-byte header
        System.arraycopy(bytes,8,l,0,2);
        BigInteger ll = new BigInteger(l);
        int paramsLen = ll.intValue();

        if(bytes.length < 10+paramsLen) {
            return;
        }
        byte[] bb = new byte[paramsLen];
        if(paramsLen > 0) {
            System.arraycopy(bytes,10,bb,0,paramsLen);
            this.mac = new String(bb,StandardCharsets.UTF_8);
        }
    }


    public void setMac(String macStr) {
        mac = macStr;
    }

    /**
     * Each byte becomes two lowercase hex digits, so the bytes 0x0a, 0xff give "0aff".
     */
    public void setMac(byte[] macByte) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < macByte.length; ++i) {
            s.append(String.format("%02x", macByte[i]));
        }
        mac = s.toString();
    }
}
