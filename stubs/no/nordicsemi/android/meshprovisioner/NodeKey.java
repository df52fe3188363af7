package no.nordicsemi.android.meshprovisioner;

/* Part of the mesh library stand-in (see MeshManagerApi): the index of a key added to a node. */
public class NodeKey {
    private final int index;
    private final boolean updated;

    public NodeKey(final int index, final boolean updated) {
        this.index = index;
        this.updated = updated;
    }

    public int getIndex() {
        return index;
    }
}
