package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): the result of adding an app key. */
public class ConfigAppKeyStatus extends ConfigStatusMessage {
    static final int OP_CODE = 0x8003;

    /** The app key index the status is about. */
    public int getAppKeyIndex() {
        return (uint16(parameters, 2) >> 4) & 0xFFF;
    }

    ConfigAppKeyStatus(final byte[] params) {
        super(params);
        opCode = OP_CODE;
    }
}
