package no.nordicsemi.android.meshprovisioner.provisionerstates;

import java.util.UUID;

/*
 * Part of the mesh library stand-in (see MeshManagerApi): a device being provisioned, its UUID,
 * the capabilities it answered with and the values provisioning gives it.
 */
public class UnprovisionedMeshNode {
    private final UUID deviceUuid;
    private byte[] provisioningCapabilities;

    public UnprovisionedMeshNode(final UUID deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    public byte[] getProvisioningCapabilities() {
        return provisioningCapabilities;
    }

    public void setProvisioningCapabilities(final byte[] provisioningCapabilities) {
        this.provisioningCapabilities = provisioningCapabilities;
    }
}
