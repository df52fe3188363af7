package no.nordicsemi.android.meshprovisioner;

/* Part of the mesh library stand-in (see MeshManagerApi): an application key and its index. */
public class ApplicationKey {
    private final int keyIndex;
    private final byte[] key;

    public ApplicationKey(final int keyIndex, final byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public byte[] getKey() {
        return key;
    }
}
