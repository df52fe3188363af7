package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

import androidx.lifecycle.LiveData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;

/** The provisioning and configuration steps of a node, in the order they happened. */
public class ProvisioningStatusLiveData extends LiveData<ProvisioningStatusLiveData> {

    private final List<ProvisionerStates> mStates = new CopyOnWriteArrayList<>();

    public void onMeshNodeStateUpdated(final ProvisionerStates state) {
        mStates.add(state);
        postValue(this);
    }

    public List<ProvisionerStates> getStates() {
        return mStates;
    }
}
