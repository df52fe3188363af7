package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a proxy filter status; the device stand-in sends none. */
public class ProxyConfigFilterStatus extends MeshMessage {
    private int src;

    private ProxyConfigFilterStatus() {
    }

    public int getSrc() {
        return src;
    }
}
