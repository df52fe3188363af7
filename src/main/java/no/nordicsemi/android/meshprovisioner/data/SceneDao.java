/*
 * Room data access interface for scenes that declares no queries or writes.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;

@Dao
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface SceneDao {
}
