/*
 * Builds three statement adapters for the network_key table from the given RoomDatabase: an
 * insert-or-replace, a delete matched on id, and an update-or-replace matched on id. In each
 * adapter, createQuery supplies the SQL text and bind copies a NetworkKey's fields, in column
 * order, into that statement's numbered parameters.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.NetworkKey;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NetworkKeyDao_MeshNetworkDb_Impl implements NetworkKeyDao {
  public NetworkKeyDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    new EntityInsertionAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL before it reaches the id column, so id 0 is
        // written as NULL and id 7 as 7. OR REPLACE removes any existing row that clashes on a
        // unique constraint before the insert.
        return "INSERT OR REPLACE INTO `network_key` (`id`,`mesh_uuid`,`index`,`name`,`key`,`old_key`,`phase`,`security`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
        stmt.bindLong(1, value.getId());
        // Nullable object fields are bound with bindNull when absent, because the typed bind calls
        // need a value. Primitive fields such as the index, phase and timestamp are bound
        // directly.
        if (value.getMeshUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshUuid());
        }
        stmt.bindLong(3, value.getKeyIndex());
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getKey());
        }
        if (value.getOldKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getOldKey());
        }
        stmt.bindLong(7, value.getPhase());
        final int _tmp;
        // SQLite has no boolean type, so the security flag is stored as 1 or 0.
        _tmp = value.isMinSecurity() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getTimestamp());
      }
    };
    new EntityDeletionOrUpdateAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `network_key` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
        stmt.bindLong(1, value.getId());
      }
    };
    new EntityDeletionOrUpdateAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `network_key` SET `id` = ?,`mesh_uuid` = ?,`index` = ?,`name` = ?,`key` = ?,`old_key` = ?,`phase` = ?,`security` = ?,`timestamp` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
        stmt.bindLong(1, value.getId());
        if (value.getMeshUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshUuid());
        }
        stmt.bindLong(3, value.getKeyIndex());
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getKey());
        }
        if (value.getOldKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getOldKey());
        }
        stmt.bindLong(7, value.getPhase());
        final int _tmp;
        _tmp = value.isMinSecurity() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getTimestamp());
        // Parameter 10 feeds the WHERE clause with the same id that is bound to parameter 1, so
        // the row is found by its current id and keeps that id.
        stmt.bindLong(10, value.getId());
      }
    };
  }
}
