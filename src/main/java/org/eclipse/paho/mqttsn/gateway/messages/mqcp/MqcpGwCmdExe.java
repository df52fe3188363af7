/*
 * Carries a command for the gateway on a command topic built from the gateway id. The outgoing
 * constructor picks the image-transfer header when the command was found and the not-found header
 * otherwise. encodeData writes either the command payload or the not-found payload. The incoming
 * constructor lets the base class parse the buffer, and parseData sets found only when a known
 * command and a complete argument block are present.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MqcpGwCmdExe extends MqcpMessage {

    boolean found;
    int cmd;
    byte[] arg;

    public MqcpGwCmdExe(String gwid, byte qos, int len, boolean found, int cmd) {
        super(found?MQCP_GW_IMAGE_XFER_HEADER:MQCP_NOT_FOUND_HEADER,qos,len);
        this.topic = String.format("/mqcp/gw/v1/cmd/%s",gwid);
        this.found = found;
        this.cmd = cmd;
    }

    public MqcpGwCmdExe(String gwid, byte[] buf, int len) {
        super(buf,len);
        this.topic = String.format("/mqcp/gw/v1/cmd/%s",gwid);
    }

    @Override
    public byte[] encodeData() {
        byte[] ret;
        if(found) {
            // cmd (2 bytes) + arguments length (2 bytes) + arguments
            ret = new byte[2+2+arg.length];

            ByteBuffer b = ByteBuffer.allocate(4);
            byte[] l = b.order(ByteOrder.BIG_ENDIAN).putInt(cmd).array();
            // low 2 bytes of the big-endian int
            System.arraycopy(l,2,ret,0,2);

            b = ByteBuffer.allocate(4);
            l = b.order(ByteOrder.BIG_ENDIAN).putInt(arg.length).array();
            System.arraycopy(l,2,ret,2,2);


            if(arg.length > 0) {
                System.arraycopy(arg,0,ret,4,arg.length);
            }
        } else {
            ret = notFoundPayload();
        }
        return ret;
    }

    public int getCmd() { return cmd; }

    public boolean isFound() { return found; }

    @Override
    public void parseData(byte[] bytes) {
        super.parseData(bytes);

        byte[] cmds = new byte[2];
        byte[] l = new byte[2];

        this.found = false;

        if(bytes.length < 10) { return; }
        System.arraycopy(bytes,8,cmds,0,2);
        // The command is read as a signed value, so 0xFF 0xFF becomes -1 and fails the check for
        // codes 1 to 5, which leaves found false.
        BigInteger bi = new BigInteger(cmds);
        int c = bi.intValue();
        this.cmd = c;
        if(!((c == 1) || (c == 2) || (c == 3) || (c == 4) || (c == 5))) {
            return;
        }

        if(bytes.length < 12) { return; }
        System.arraycopy(bytes,10,l,0,2);
        // Unsigned two-byte read.
        BigInteger bl = new BigInteger(1, l);
        int argsLen = bl.intValue();

        if(bytes.length < 12+argsLen) {
            return;
        }

        if(argsLen > 0) {
            arg = new byte[argsLen];
            System.arraycopy(bytes, 12, arg, 0, arg.length);
        }

        // found is set only after every length check passes, so a truncated buffer leaves it
        // false.
        this.found = true;
    }

}
