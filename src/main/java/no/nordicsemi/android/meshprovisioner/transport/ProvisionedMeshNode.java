/*
 * Holds one provisioned node's identity, device key and per-node state as plain fields behind
 * getters. After construction, only the sequence number and the added application-key list can be
 * replaced. The key lists and the element map are created empty with the object and handed out as
 * live references, so callers fill them in place.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.meshprovisioner.NodeKey;

/**
 * A node provisioned into the mesh network (table nodes): its UUID, unicast address, device key and sequence number;
 * the keys added to it and its elements are learnt again by configuration.
 */
public class ProvisionedMeshNode {
    private String uuid;
    private String meshUuid;
    private int unicastAddress;
    private int sequenceNumber;
    private byte[] deviceKey;
    /**
     * Stamped when the object is created, by either constructor, and never updated afterwards.
     */
    private long timeStamp = System.currentTimeMillis();
    /**
     * Both lists start empty and not null. Only setAddedAppKeys can swap the application-key list,
     * and it stores whatever it is given.
     */
    private List<NodeKey> addedNetKeys = new ArrayList<>();
    private List<NodeKey> addedAppKeys = new ArrayList<>();
    /**
     * Final, so the same map lives for the whole object; callers add elements through getElements.
     */
    private final Map<Integer, Element> elements = new HashMap<>();

    /**
     * Leaves uuid, meshUuid and deviceKey null and unicastAddress 0.
     */
    public ProvisionedMeshNode() {
    }

    public ProvisionedMeshNode(final String uuid, final String meshUuid, final int unicastAddress, final byte[] deviceKey) {
        this.uuid = uuid;
        this.meshUuid = meshUuid;
        this.unicastAddress = unicastAddress;
        this.deviceKey = deviceKey;
    }

    public String getUuid() { return uuid; }
    public String getMeshUuid() { return meshUuid; }
    public int getUnicastAddress() { return unicastAddress; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(final int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    /**
     * Returns the stored array itself, so a caller that changes its bytes changes the node's key.
     */
    public byte[] getDeviceKey() { return deviceKey; }
    public long getTimeStamp() { return timeStamp; }
    public List<NodeKey> getAddedNetKeys() { return addedNetKeys; }
    public List<NodeKey> getAddedAppKeys() { return addedAppKeys; }
    public void setAddedAppKeys(final List<NodeKey> addedAppKeys) { this.addedAppKeys = addedAppKeys; }
    public Map<Integer, Element> getElements() { return elements; }
}
