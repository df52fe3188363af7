/*
 * Declares a Room DAO for network keys, restricted to library use, with no methods.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Dao
public interface NetworkKeyDao {
}
