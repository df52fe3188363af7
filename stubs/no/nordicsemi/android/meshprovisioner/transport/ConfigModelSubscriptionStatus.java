package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a model subscription status; the device stand-in sends none. */
public class ConfigModelSubscriptionStatus extends MeshMessage {
    private ConfigModelSubscriptionStatus() {
    }

    public int getElementAddress() {
        return uint16(parameters, 1);
    }
}
