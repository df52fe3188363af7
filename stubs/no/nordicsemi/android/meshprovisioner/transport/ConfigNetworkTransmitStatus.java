package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): the node's network transmit state. */
public class ConfigNetworkTransmitStatus extends MeshMessage {
    static final int OP_CODE = 0x8025;

    ConfigNetworkTransmitStatus(final byte[] params) {
        opCode = OP_CODE;
        parameters = params;
    }
}
