package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): the result of binding an app key to a model. */
public class ConfigModelAppStatus extends ConfigStatusMessage {
    static final int OP_CODE = 0x803E;

    public int getElementAddress() {
        return uint16(parameters, 1);
    }

    ConfigModelAppStatus(final byte[] params) {
        super(params);
        opCode = OP_CODE;
    }
}
