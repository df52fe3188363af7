/*
 * Mutable record of a network key: the key index and key bytes are fixed at construction, while
 * the other fields start at defaults and change through setters.
 */
package no.nordicsemi.android.meshprovisioner;

/** A mesh network key (table network_key). */
public class NetworkKey {
    /**
     * Stays 0 until setId is called.
     */
    private int id;
    private String meshUuid;
    private final int keyIndex;
    private String name = "Network Key";
    /**
     * getKey returns this array itself, so changes made through it alter the key held here.
     */
    private final byte[] key;
    /**
     * null until setOldKey is called; phase and minSecurity start at 0 and false.
     */
    private byte[] oldKey;
    private int phase;
    private boolean minSecurity;
    /**
     * Set to the creation time in milliseconds; setTimestamp can replace it.
     */
    private long timestamp = System.currentTimeMillis();

    public NetworkKey(final int keyIndex, final byte[] key) {
        this.keyIndex = keyIndex;
        this.key = key;
    }

    public int getId() { return id; }
    public void setId(final int id) { this.id = id; }
    public String getMeshUuid() { return meshUuid; }
    public void setMeshUuid(final String meshUuid) { this.meshUuid = meshUuid; }
    public int getKeyIndex() { return keyIndex; }
    public String getName() { return name; }
    public void setName(final String name) { this.name = name; }
    public byte[] getKey() { return key; }
    public byte[] getOldKey() { return oldKey; }
    public void setOldKey(final byte[] oldKey) { this.oldKey = oldKey; }
    public int getPhase() { return phase; }
    public void setPhase(final int phase) { this.phase = phase; }
    public boolean isMinSecurity() { return minSecurity; }
    public void setMinSecurity(final boolean minSecurity) { this.minSecurity = minSecurity; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(final long timestamp) { this.timestamp = timestamp; }
}
