package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a configuration status with its status code. */
public abstract class ConfigStatusMessage extends MeshMessage {
    private static final String[] STATUS_NAMES = {"Success", "Invalid Address", "Invalid Model", "Invalid AppKey Index",
            "Invalid NetKey Index", "Insufficient Resources", "Key Index Already Stored"};
    final int statusCode;

    ConfigStatusMessage(final byte[] params) {
        parameters = params;
        statusCode = params[0] & 0xFF;
    }

    public boolean isSuccessful() {
        return statusCode == 0;
    }

    public String getStatusCodeName() {
        // Codes from 7 up give Unknown here; the library names more codes.
        return statusCode < STATUS_NAMES.length ? STATUS_NAMES[statusCode] : "Unknown status " + statusCode;
    }
}
