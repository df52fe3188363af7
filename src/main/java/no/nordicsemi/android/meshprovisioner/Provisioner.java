/*
 * Mutable record of a provisioner: its UUID and the three range lists are fixed at construction,
 * while name, mesh UUID, sequence number, address, TTL and selection flag change through setters.
 * The lists are stored as passed, so the caller and this object share them.
 */
package no.nordicsemi.android.meshprovisioner;

import java.util.List;

/** A provisioner of the mesh network with its allocated address and scene ranges (table provisioner). */
public class Provisioner {
    private String meshUuid;
    private final String provisionerUuid;
    private String provisionerName = "Provisioner";
    /**
     * The references are final but the lists are not, so adding to a getter's result changes this
     * provisioner's allocation.
     */
    private final List<AllocatedUnicastRange> allocatedUnicastRanges;
    private final List<AllocatedGroupRange> allocatedGroupRanges;
    private final List<AllocatedSceneRange> allocatedSceneRanges;
    /**
     * Starts at 0.
     */
    private int sequenceNumber;
    /**
     * Boxed so it can be null, which it is until setProvisionerAddress is called.
     */
    private Integer provisionerAddress;
    /**
     * Starts at 5 for every new provisioner.
     */
    private int globalTtl = 5;
    /**
     * false until setLastSelected(true) is called.
     */
    private boolean lastSelected;

    public Provisioner(final String provisionerUuid, final List<AllocatedUnicastRange> allocatedUnicastRanges,
                       final List<AllocatedGroupRange> allocatedGroupRanges, final List<AllocatedSceneRange> allocatedSceneRanges,
                       final String meshUuid) {
        this.provisionerUuid = provisionerUuid;
        this.allocatedUnicastRanges = allocatedUnicastRanges;
        this.allocatedGroupRanges = allocatedGroupRanges;
        this.allocatedSceneRanges = allocatedSceneRanges;
        this.meshUuid = meshUuid;
    }

    public String getMeshUuid() { return meshUuid; }
    public void setMeshUuid(final String meshUuid) { this.meshUuid = meshUuid; }
    public String getProvisionerUuid() { return provisionerUuid; }
    public String getProvisionerName() { return provisionerName; }
    public void setProvisionerName(final String provisionerName) { this.provisionerName = provisionerName; }
    public List<AllocatedUnicastRange> getAllocatedUnicastRanges() { return allocatedUnicastRanges; }
    public List<AllocatedGroupRange> getAllocatedGroupRanges() { return allocatedGroupRanges; }
    public List<AllocatedSceneRange> getAllocatedSceneRanges() { return allocatedSceneRanges; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(final int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public Integer getProvisionerAddress() { return provisionerAddress; }
    public void setProvisionerAddress(final Integer provisionerAddress) { this.provisionerAddress = provisionerAddress; }
    public int getGlobalTtl() { return globalTtl; }
    public void setGlobalTtl(final int globalTtl) { this.globalTtl = globalTtl; }
    public boolean isLastSelected() { return lastSelected; }
    public void setLastSelected(final boolean lastSelected) { this.lastSelected = lastSelected; }
}
