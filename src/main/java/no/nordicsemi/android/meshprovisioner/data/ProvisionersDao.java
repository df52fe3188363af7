/*
 * Declares the Room access contract for provisioner rows: batch insert, batch update, and a lookup
 * of all provisioners that belong to one mesh by its mesh_uuid.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

import no.nordicsemi.android.meshprovisioner.Provisioner;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Dao
public interface ProvisionersDao {

    @Insert
    void insert(final List<Provisioner> provisioners);

    @Update
    void update(final List<Provisioner> provisioners);

    @Query("SELECT * from provisioner WHERE mesh_uuid = :meshUuid")
    List<Provisioner> getProvisioners(final String meshUuid);
}
