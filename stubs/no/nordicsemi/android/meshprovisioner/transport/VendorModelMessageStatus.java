package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a vendor model status; the device stand-in sends none. */
public class VendorModelMessageStatus extends MeshMessage {
    private VendorModelMessageStatus() {
    }
}
