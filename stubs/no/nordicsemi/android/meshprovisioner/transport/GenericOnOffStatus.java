package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): the present Generic OnOff state of an element. */
public class GenericOnOffStatus extends MeshMessage {
    static final int OP_CODE = 0x8204;

    public boolean getPresentState() {
        return parameters[0] != 0;
    }

    GenericOnOffStatus(final byte[] params) {
        opCode = OP_CODE;
        parameters = params;
    }
}
