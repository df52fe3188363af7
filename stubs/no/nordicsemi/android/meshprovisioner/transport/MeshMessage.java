package no.nordicsemi.android.meshprovisioner.transport;

/*
 * Part of the mesh library stand-in (see MeshManagerApi). A mesh access message: its opcode
 * (one byte, or two when the top bit is set) and its parameters, little-endian as in the Mesh
 * Profile.
 */
public abstract class MeshMessage {
    int opCode;
    byte[] parameters = new byte[0];

    public int getOpCode() {
        return opCode;
    }

    public byte[] getParameters() {
        return parameters;
    }

    static int uint16(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** Builds the received message of the opcode, or null for an opcode this stand-in does not know. */
    public static MeshMessage parse(final int opCode, final byte[] params, final ProvisionedMeshNode node) {
        switch (opCode) {
            case ConfigCompositionDataStatus.OP_CODE: return new ConfigCompositionDataStatus(params, node);
            case ConfigDefaultTtlStatus.OP_CODE: return new ConfigDefaultTtlStatus(params);
            case ConfigAppKeyStatus.OP_CODE: return new ConfigAppKeyStatus(params);
            case ConfigModelAppStatus.OP_CODE: return new ConfigModelAppStatus(params);
            case ConfigSigModelAppList.OP_CODE: return new ConfigSigModelAppList(params);
            case ConfigNetworkTransmitStatus.OP_CODE: return new ConfigNetworkTransmitStatus(params);
            case GenericOnOffStatus.OP_CODE: return new GenericOnOffStatus(params);
            // Other opcodes, publication and subscription statuses among them, give null here; the
            // library decodes those.
            default: return null;
        }
    }
}
