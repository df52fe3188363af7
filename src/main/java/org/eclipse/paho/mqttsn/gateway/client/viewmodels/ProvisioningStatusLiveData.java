/*
 * Publishes each step with postValue, so callers may report from any thread. Steps posted in quick
 * succession may reach observers only as the last one.
 */
package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

import androidx.lifecycle.LiveData;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;

/** The latest provisioning or configuration step of a node. */
public class ProvisioningStatusLiveData extends LiveData<ProvisionerStates> {

    public void onMeshNodeStateUpdated(final ProvisionerStates state) {
        postValue(state);
    }
}
