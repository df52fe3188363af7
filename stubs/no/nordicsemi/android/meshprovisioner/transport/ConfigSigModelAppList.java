package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): the app keys bound to a SIG model of an element. */
public class ConfigSigModelAppList extends ConfigStatusMessage {
    static final int OP_CODE = 0x804C;

    public int getElementAddress() {
        return uint16(parameters, 1);
    }

    public int getModelIdentifier() {
        return uint16(parameters, 3);
    }

    /** The bound app key indexes, two bytes each after the status, element and model. */
    public java.util.List<Integer> getKeyIndexes() {
        final java.util.List<Integer> indexes = new java.util.ArrayList<>();
        // Reads 16-bit pairs; the library unpacks two 12-bit indexes from each three bytes.
        for (int i = 5; i + 1 < parameters.length; i += 2)
            indexes.add(uint16(parameters, i));
        return indexes;
    }

    ConfigSigModelAppList(final byte[] params) {
        super(params);
        opCode = OP_CODE;
    }
}
