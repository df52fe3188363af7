package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Dao
public interface ProvisionedMeshNodeDao {

    /**
     * The default conflict strategy aborts, so inserting an existing primary key throws.
     */
    @Insert
    void insert(final ProvisionedMeshNode provisionedMeshNode);

    /**
     * Matches the row by primary key only.
     */
    @Delete
    void delete(final ProvisionedMeshNode provisionedMeshNode);
}
