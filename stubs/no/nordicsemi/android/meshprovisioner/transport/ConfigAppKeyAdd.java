package no.nordicsemi.android.meshprovisioner.transport;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.NetworkKey;

/* Part of the mesh library stand-in (see MeshManagerApi): adds an app key, bound to a network key, to a node. */
public class ConfigAppKeyAdd extends MeshMessage {
    public ConfigAppKeyAdd(final NetworkKey networkKey, final ApplicationKey appKey) {
        opCode = 0x00;
        final int indexes = networkKey.getKeyIndex() | appKey.getKeyIndex() << 12;
        parameters = new byte[3 + appKey.getKey().length];
        parameters[0] = (byte) indexes;
        parameters[1] = (byte) (indexes >> 8);
        parameters[2] = (byte) (indexes >> 16);
        System.arraycopy(appKey.getKey(), 0, parameters, 3, appKey.getKey().length);
    }
}
