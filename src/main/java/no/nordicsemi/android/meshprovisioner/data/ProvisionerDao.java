/*
 * Room DAO for provisioner rows: insert, update of one row or a list of rows by primary key, and a
 * single-column sequence-number update.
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
public interface ProvisionerDao {
    /**
     * With Room's default conflict strategy, inserting a provisioner_uuid that already exists
     * fails.
     */
    @Insert
    void insert(final Provisioner provisioner);

    @Update
    void update(final Provisioner provisioner);

    @Update
    void update(final List<Provisioner> provisioners);

    /**
     * MAX keeps the stored value from going down: with 100 stored, passing 90 leaves 100 and
     * passing 120 stores 120. When no row has the UUID, nothing changes.
     */
    @Query("UPDATE provisioner SET sequence_number = MAX(sequence_number, :sequenceNumber) WHERE provisioner_uuid == :provisionerUuid")
    void updateSeqNumber(final String provisionerUuid, final int sequenceNumber);
}
