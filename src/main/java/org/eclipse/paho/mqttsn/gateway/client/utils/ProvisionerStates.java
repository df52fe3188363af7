/*
 * Names each provisioning and configuration step as one enum constant. fromStatusCode turns an int
 * code into a constant by its position in the enum.
 */
package org.eclipse.paho.mqttsn.gateway.client.utils;

/**
 * Progress of a node through provisioning and configuration. The first constants are the
 * provisioning states in the order of ProvisioningState.States, so a provisioning state code
 * maps by position; the rest are the configuration steps.
 */
public enum ProvisionerStates {
    PROVISIONING_INVITE,
    PROVISIONING_CAPABILITIES,
    PROVISIONING_START,
    PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING,
    PROVISIONING_CONFIRMATION_SENT,
    PROVISIONING_CONFIRMATION_RECEIVED,
    PROVISIONING_DATA_SENT,
    PROVISIONING_COMPLETE,
    PROVISIONING_FAILED,
    /**
     * This is the first constant past the range that fromStatusCode maps, so no status code ever
     * yields it or any later constant.
     */
    PROVISIONER_UNASSIGNED,
    COMPOSITION_DATA_GET_SENT,
    COMPOSITION_DATA_STATUS_RECEIVED,
    SENDING_DEFAULT_TTL_GET,
    DEFAULT_TTL_STATUS_RECEIVED,
    SENDING_APP_KEY_ADD,
    APP_KEY_STATUS_RECEIVED,
    SENDING_MODEL_APP_BIND,
    MODEL_APP_STATUS_RECEIVED,
    SENDING_NETWORK_TRANSMIT_SET,
    NETWORK_TRANSMIT_STATUS_RECEIVED;

    public static ProvisionerStates fromStatusCode(final int statusCode) {
        // Only codes 0 to 8, the position of PROVISIONING_FAILED, map by position: 3 gives
        // PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING, while -1 and 9 both give
        // PROVISIONING_FAILED.
        if (statusCode < 0 || statusCode > PROVISIONING_FAILED.ordinal())
            return PROVISIONING_FAILED;
        return values()[statusCode];
    }
}
