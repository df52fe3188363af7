package no.nordicsemi.android.meshprovisioner;

/* Part of the mesh library stand-in (see MeshManagerApi): a group address; the gateway makes none. */
public class Group {
    private final int address;

    public Group(final int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }
}
