/*
 * Implements SceneDao, which declares nothing, by building an insert, a delete and an update
 * statement adapter for the `scene` table on the given database. Insert overwrites a row with a
 * clashing unique key, while delete and update find rows by scene number; addresses are stored as
 * one JSON text column.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.Scene;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SceneDao_MeshNetworkDb_Impl implements SceneDao {
  // The adapters are built but not kept, since the DAO declares no methods.
  public SceneDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    new EntityInsertionAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // Placeholders follow the column list by position: mesh_uuid, name, addresses, number.
        return "INSERT OR REPLACE INTO `scene` (`mesh_uuid`,`name`,`addresses`,`number`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The address list is stored as one JSON string, or as SQL NULL when the converter returns
        // null.
        final String _tmp = MeshTypeConverters.integerToJson(value.getAddresses());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getNumber());
      }
    };
    new EntityDeletionOrUpdateAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        // Matches on number alone, so every scene row with that number is removed whatever its
        // mesh_uuid.
        return "DELETE FROM `scene` WHERE `number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        stmt.bindLong(1, value.getNumber());
      }
    };
    new EntityDeletionOrUpdateAdapter<Scene>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `scene` SET `mesh_uuid` = ?,`name` = ?,`addresses` = ?,`number` = ? WHERE `number` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Scene value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final String _tmp = MeshTypeConverters.integerToJson(value.getAddresses());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getNumber());
        // The number is bound twice, as the new value in SET and as the key in WHERE, so an update
        // never moves a scene to a different number.
        stmt.bindLong(5, value.getNumber());
      }
    };
  }
}
