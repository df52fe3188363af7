/*
 * Implements NetworkKeyDao with an empty body and adds no fields or methods.
 */
package no.nordicsemi.android.meshprovisioner.data;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NetworkKeyDao_MeshNetworkDbSync_Impl implements NetworkKeyDao {

}
