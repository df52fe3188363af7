/*
 * Implements SceneDao, which declares no methods, so the class has no body.
 */
package no.nordicsemi.android.meshprovisioner.data;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SceneDao_MeshNetworkDbSync_Impl implements SceneDao {

}
