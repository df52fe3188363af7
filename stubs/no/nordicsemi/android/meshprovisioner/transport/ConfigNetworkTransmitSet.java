package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): sets the node's network transmit count and interval steps. */
public class ConfigNetworkTransmitSet extends MeshMessage {
    public ConfigNetworkTransmitSet(final int networkTransmitCount, final int networkTransmitIntervalSteps) {
        opCode = 0x8024;
        parameters = new byte[]{(byte) ((networkTransmitCount & 0x07) | networkTransmitIntervalSteps << 3)};
    }
}
