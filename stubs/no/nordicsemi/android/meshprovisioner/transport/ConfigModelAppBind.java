package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): binds an app key to a model of an element. */
public class ConfigModelAppBind extends MeshMessage {
    public ConfigModelAppBind(final int elementAddress, final int modelId, final int appKeyIndex) {
        opCode = 0x803D;
        // Only two bytes of the model id are sent, unlike the library, which sends four for a
        // vendor model.
        parameters = new byte[]{(byte) elementAddress, (byte) (elementAddress >> 8), (byte) appKeyIndex, (byte) (appKeyIndex >> 8),
                (byte) modelId, (byte) (modelId >> 8)};
    }
}
