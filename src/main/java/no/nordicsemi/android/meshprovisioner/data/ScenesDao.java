/*
 * Declares batch insert and update of Scene rows in the Room database.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Update;

import java.util.List;

import no.nordicsemi.android.meshprovisioner.Scene;

@Dao
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface ScenesDao {

    /**
     * Implemented with INSERT OR REPLACE inside a single transaction.
     */
    @Insert
    void insert(final List<Scene> scenes);

    @Update
    void update(final List<Scene> scenes);
}
