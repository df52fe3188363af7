package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a transport control message (block acknowledgements); this stand-in sends none. */
public class ControlMessage {
    private ControlMessage() {
    }
}
