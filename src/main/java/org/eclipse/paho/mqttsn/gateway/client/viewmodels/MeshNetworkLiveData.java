/*
 * Holds a mesh network and a node name, and posts itself as its own value, so after either setter
 * observers receive this same object.
 */
package org.eclipse.paho.mqttsn.gateway.client.viewmodels;

import androidx.lifecycle.LiveData;

import no.nordicsemi.android.meshprovisioner.MeshNetwork;

/** The loaded mesh network and the name of the node being connected. */
public class MeshNetworkLiveData extends LiveData<MeshNetworkLiveData> {

    private MeshNetwork mMeshNetwork;
    private String mNodeName;

    public void loadNetworkInformation(final MeshNetwork meshNetwork) {
        mMeshNetwork = meshNetwork;
        // postValue hands delivery to the main thread, so the setters may be called from any
        // thread. Two quick posts may reach observers as a single change.
        postValue(this);
    }

    public void setNodeName(final String nodeName) {
        mNodeName = nodeName;
        postValue(this);
    }

}
