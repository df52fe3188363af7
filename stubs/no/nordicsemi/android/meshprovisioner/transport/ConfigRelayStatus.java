package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a relay status; the device stand-in sends none. */
public class ConfigRelayStatus extends MeshMessage {
    private ConfigRelayStatus() {
    }
}
