package no.nordicsemi.android.meshprovisioner;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

/* Part of the mesh library stand-in (see MeshManagerApi): changes that the transport makes to the network. */
public interface InternalTransportCallbacks {

    void onMeshNodeReset(final ProvisionedMeshNode meshNode);
}
