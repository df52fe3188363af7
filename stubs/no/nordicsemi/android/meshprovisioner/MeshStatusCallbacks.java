package no.nordicsemi.android.meshprovisioner;

import no.nordicsemi.android.meshprovisioner.transport.ControlMessage;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;

/* Part of the mesh library stand-in (see MeshManagerApi): what happens to mesh messages. */
public interface MeshStatusCallbacks {

    void onTransactionFailed(final int dst, final boolean hasIncompleteTimerExpired);

    void onUnknownPduReceived(final int src, final byte[] accessPayload);

    void onBlockAcknowledgementProcessed(final int dst, final ControlMessage message);

    void onBlockAcknowledgementReceived(final int src, final ControlMessage message);

    void onMeshMessageProcessed(final int dst, final MeshMessage meshMessage);

    void onMeshMessageReceived(final int src, final MeshMessage meshMessage);

    void onMessageDecryptionFailed(final String meshLayer, final String errorMessage);
}
