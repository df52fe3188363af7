package no.nordicsemi.android.meshprovisioner;

import no.nordicsemi.android.meshprovisioner.provisionerstates.UnprovisionedMeshNode;

public interface MeshManagerCallbacks {

    /**
     * Wait for PDU's to be send to the remote device. For e.g a Proxy node.
     * Perform sending of the data via GATT
     *
     * @param pdu PDU's to be sent to the remote device.
     */
    void onMeshPduCreated(final byte[] pdu);

    /**
     * get the MTU size for packing mesh pdu when sending over mesh gatt.
     * @return the usable MTU size for mesh pdu.
     */
    int getMtu();

    /**
     * Sends a provisioning pdu to the given unprovisioned node
     *
     * @param unprovisionedMeshNode - The node being provisioned
     * @param pdu                   - The provisioning pdu to send
     */
    void sendProvisioningPdu(final UnprovisionedMeshNode unprovisionedMeshNode, final byte[] pdu);

    /**
     * De-serialized network database
     * @param meshNetwork - MeshNetwork
     */
    void onNetworkLoaded(MeshNetwork meshNetwork);

    /**
     * Triggered when the network setting are updated
     * @param meshNetwork - MeshNetwork
     */
    void onNetworkUpdated(final MeshNetwork meshNetwork);
}
