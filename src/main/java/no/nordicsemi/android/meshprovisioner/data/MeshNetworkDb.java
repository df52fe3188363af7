/*
 * Room database with one DAO per accessor and a single lazily built instance per process.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The mesh network database: network keys, provisioners and scenes. */
public abstract class MeshNetworkDb extends RoomDatabase {
    private static volatile MeshNetworkDb INSTANCE;

    public abstract NetworkKeyDao networkKeyDao();

    public abstract NetworkKeysDao networkKeysDao();

    public abstract ProvisionerDao provisionerDao();

    public abstract ProvisionersDao provisionersDao();

    public abstract SceneDao sceneDao();

    public abstract ScenesDao scenesDao();

    /**
     * Double-checked locking on the volatile field builds the database once; the application
     * context avoids holding a shorter-lived one, and contexts passed on later calls are ignored.
     */
    public static MeshNetworkDb getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (MeshNetworkDb.class) {
                if (INSTANCE == null)
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), MeshNetworkDb.class, "mesh_network_database").build();
            }
        }
        return INSTANCE;
    }
}
