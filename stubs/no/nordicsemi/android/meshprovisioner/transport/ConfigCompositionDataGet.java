package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): asks for composition data (page 0xFF: the highest page the node has). */
public class ConfigCompositionDataGet extends MeshMessage {
    public ConfigCompositionDataGet() {
        opCode = 0x8008;
        parameters = new byte[]{(byte) 0xFF};
    }
}
