/*
 * Package-private callback that receives the MeshNetwork after it is loaded from the database.
 */
package no.nordicsemi.android.meshprovisioner;

interface LoadNetworkCallbacks {
    void onNetworkLoadedFromDb(final MeshNetwork network);
}
