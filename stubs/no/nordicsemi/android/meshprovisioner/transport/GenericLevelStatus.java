package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a Generic Level status; the device stand-in sends none. */
public class GenericLevelStatus extends MeshMessage {
    private GenericLevelStatus() {
    }
}
