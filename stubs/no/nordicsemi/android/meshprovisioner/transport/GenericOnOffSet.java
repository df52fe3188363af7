package no.nordicsemi.android.meshprovisioner.transport;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;

/* Part of the mesh library stand-in (see MeshManagerApi): Generic OnOff Set, sent with an app key. */
public class GenericOnOffSet extends MeshMessage {
    private final ApplicationKey appKey;

    public GenericOnOffSet(final ApplicationKey appKey, final boolean state, final int tId,
                           final Integer transitionSteps, final Integer transitionResolution, final Integer delay) {
        this.appKey = appKey;
        opCode = 0x8202;
        // Null transition values throw here; the library then sends just state and TID.
        parameters = new byte[]{(byte) (state ? 1 : 0), (byte) tId,
                (byte) (transitionSteps & 0x3F | transitionResolution << 6), delay.byteValue()};
    }

    public ApplicationKey getAppKey() {
        return appKey;
    }
}
