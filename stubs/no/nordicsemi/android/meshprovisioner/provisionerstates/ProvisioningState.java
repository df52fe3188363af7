package no.nordicsemi.android.meshprovisioner.provisionerstates;

/* Part of the mesh library stand-in (see MeshManagerApi): the provisioning states, with their codes. */
public class ProvisioningState {

    public enum States {
        PROVISIONING_INVITE(0),
        PROVISIONING_CAPABILITIES(1),
        PROVISIONING_START(2),
        PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING(3),
        PROVISIONING_CONFIRMATION_SENT(4),
        PROVISIONING_CONFIRMATION_RECEIVED(5),
        PROVISIONING_DATA_SENT(6),
        PROVISIONING_COMPLETE(7),
        PROVISIONING_FAILED(8);

        private final int state;

        States(final int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    }
}
