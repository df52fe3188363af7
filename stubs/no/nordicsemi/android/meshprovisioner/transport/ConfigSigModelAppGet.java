package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): asks which app keys are bound to a SIG model of an element. */
public class ConfigSigModelAppGet extends MeshMessage {
    public ConfigSigModelAppGet(final int elementAddress, final int modelId) {
        opCode = 0x804B;
        parameters = new byte[]{(byte) elementAddress, (byte) (elementAddress >> 8), (byte) modelId, (byte) (modelId >> 8)};
    }
}
