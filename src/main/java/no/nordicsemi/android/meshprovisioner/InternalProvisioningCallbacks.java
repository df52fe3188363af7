package no.nordicsemi.android.meshprovisioner;

import androidx.annotation.RestrictTo;

/**
 * Callbacks that needs to be notified internally by the library and {@link RestrictTo}
 * will prevent them from being used by developer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface InternalProvisioningCallbacks {


    /**
     * Returns the confirmation inputs
     *
     * @param provisioningPdu Provisioning pdu
     * @param publicKey public key
     * @return confirmation inputs
     */
    byte[] generateConfirmationInputs(final byte[] provisioningPdu, final byte[] publicKey);
}
