package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a node reset status; the device stand-in sends none. */
public class ConfigNodeResetStatus extends MeshMessage {
    private ConfigNodeResetStatus() {
    }
}
