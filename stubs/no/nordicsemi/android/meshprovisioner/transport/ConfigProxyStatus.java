package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a GATT proxy status; the device stand-in sends none. */
public class ConfigProxyStatus extends MeshMessage {
    private ConfigProxyStatus() {
    }
}
