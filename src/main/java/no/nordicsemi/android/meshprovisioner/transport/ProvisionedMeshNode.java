package no.nordicsemi.android.meshprovisioner.transport;

/** A node provisioned into the mesh network (table nodes): its UUID, unicast address, device key and sequence number. */
public class ProvisionedMeshNode {
    private String uuid;
    private String meshUuid;
    private int unicastAddress;
    private int sequenceNumber;
    private byte[] deviceKey;
    private long timeStamp = System.currentTimeMillis();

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
    public byte[] getDeviceKey() { return deviceKey; }
    public long getTimeStamp() { return timeStamp; }
}
