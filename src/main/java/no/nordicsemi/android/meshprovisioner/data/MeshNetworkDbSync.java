/*
 * Room database like MeshNetworkDb, but stored in its own file and adding provisioned nodes, with
 * a single lazily built instance per process.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The synchronised copy of the mesh network: network keys, provisioners, scenes and provisioned nodes. */
public abstract class MeshNetworkDbSync extends RoomDatabase {
    private static volatile MeshNetworkDbSync INSTANCE;

    public abstract NetworkKeyDao networkKeyDao();

    public abstract NetworkKeysDao networkKeysDao();

    public abstract ProvisionersDao provisionersDao();

    public abstract SceneDao sceneDao();

    public abstract ScenesDao scenesDao();

    public abstract ProvisionedMeshNodeDao provisionedMeshNodeDao();

    /**
     * Built once under the class lock; its file name differs from MeshNetworkDb's, so the two
     * never share rows, and contexts passed on later calls are ignored.
     */
    public static MeshNetworkDbSync getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (MeshNetworkDbSync.class) {
                if (INSTANCE == null)
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), MeshNetworkDbSync.class, "mesh_network_sync_database").build();
            }
        }
        return INSTANCE;
    }
}
