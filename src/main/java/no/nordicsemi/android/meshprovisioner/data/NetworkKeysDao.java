package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import no.nordicsemi.android.meshprovisioner.NetworkKey;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Dao
public interface NetworkKeysDao {

    /**
     * Returns only keys of the given mesh. A null UUID matches no row, because SQL equality with
     * NULL is never true.
     */
    @Query("SELECT * from network_key WHERE mesh_uuid = :meshUUID")
    List<NetworkKey> loadNetworkKeys(final String meshUUID);

    @Insert
    void insert(final List<NetworkKey> networkKeys);

    @Update
    void update(final List<NetworkKey> networkKeys);
}
