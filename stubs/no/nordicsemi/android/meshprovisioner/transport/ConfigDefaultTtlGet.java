package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): asks for the default TTL. */
public class ConfigDefaultTtlGet extends MeshMessage {
    public ConfigDefaultTtlGet() {
        opCode = 0x800C;
    }
}
