package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): the node's default TTL. */
public class ConfigDefaultTtlStatus extends MeshMessage {
    static final int OP_CODE = 0x800E;

    ConfigDefaultTtlStatus(final byte[] params) {
        opCode = OP_CODE;
        parameters = params;
    }
}
