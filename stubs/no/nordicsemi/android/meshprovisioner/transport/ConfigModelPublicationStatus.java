package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a model publication status; the device stand-in sends none. */
public class ConfigModelPublicationStatus extends MeshMessage {
    private ConfigModelPublicationStatus() {
    }

    public int getElementAddress() {
        return uint16(parameters, 1);
    }
}
