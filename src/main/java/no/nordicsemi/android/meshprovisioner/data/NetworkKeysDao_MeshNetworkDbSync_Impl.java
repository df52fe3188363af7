/*
 * Reads and writes NetworkKey rows in the network_key table of a RoomDatabase. The constructor
 * prepares an insert-or-replace adapter, an update-or-replace adapter and a shared delete-all
 * statement, and the public methods reuse them. insert and update run their adapter over a whole
 * list, deleteAll clears the table, and loadNetworkKeys maps each row that matches a mesh UUID
 * back to a NetworkKey. Each write runs inside its own transaction, so an exception on any row
 * rolls back everything that call wrote.
 */
package no.nordicsemi.android.meshprovisioner.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.NetworkKey;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NetworkKeysDao_MeshNetworkDbSync_Impl implements NetworkKeysDao {
  private RoomDatabase __db;

  private EntityInsertionAdapter<NetworkKey> __insertionAdapterOfNetworkKey;

  private EntityDeletionOrUpdateAdapter<NetworkKey> __updateAdapterOfNetworkKey;

  // Handed out through acquire and release, so repeated deleteAll calls can reuse one compiled
  // statement.
  private SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public NetworkKeysDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNetworkKey = new EntityInsertionAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        // nullif binds an id of 0 as NULL rather than 0, so a key whose id is still 0 is written
        // with a NULL id, while id 3 is written as 3. OR REPLACE means a clash on a unique column
        // removes the old row first.
        return "INSERT OR REPLACE INTO `network_key` (`id`,`mesh_uuid`,`index`,`name`,`key`,`old_key`,`phase`,`security`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NetworkKey value) {
        stmt.bindLong(1, value.getId());
        // Strings and byte arrays may be null and then go in through bindNull. The int and long
        // getters are bound as longs with no null check.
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
        // true is stored as 1 and false as 0, and loadNetworkKeys reverses this mapping.
        _tmp = value.isMinSecurity() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        stmt.bindLong(9, value.getTimestamp());
      }
    };
    this.__updateAdapterOfNetworkKey = new EntityDeletionOrUpdateAdapter<NetworkKey>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE lets the update go through on a unique-constraint clash by deleting the
        // clashing row.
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
        // The tenth parameter is the WHERE id and gets the same value as the SET id. Each key
        // therefore updates its own row, and a key with no stored row changes nothing.
        stmt.bindLong(10, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM network_key";
        return _query;
      }
    };
  }

  // Not declared by NetworkKeysDao, so callers can reach it only through this class type.
  public void deleteAll() {
    // This is Room's check that the blocking call is not made from inside a suspending
    // transaction. It runs before the statement is acquired.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Success is marked only after the delete, so an exception skips this line and
      // endTransaction rolls the delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in the finally block returns the shared statement even when the delete throws,
      // so the next acquire can use it.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(List<NetworkKey> networkKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Every key in the list is inserted inside one transaction, and an exception on any key
      // rolls back the ones before it. An empty list writes nothing and still commits.
      __insertionAdapterOfNetworkKey.insert(networkKeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<NetworkKey> loadNetworkKeys(String meshUUID) {
    final String _sql = "SELECT * from network_key WHERE mesh_uuid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null UUID is bound as NULL. Because mesh_uuid = NULL is never true in SQL, the result is
    // then an empty list rather than an error.
    if (meshUUID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUUID);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor opens only after the argument is bound. The finally block closes it and releases
    // the pooled query even if mapping a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfKeyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfOldKey = CursorUtil.getColumnIndexOrThrow(_cursor, "old_key");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfMinSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "security");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // Sized to the row count, so a mesh with 3 keys allocates exactly 3 slots, and no rows give
      // an empty list.
      final List<NetworkKey> _result = new ArrayList<NetworkKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpKeyIndex;
        _tmpKeyIndex = _cursor.getInt(_cursorIndexOfKeyIndex);
        final byte[] _tmpKey;
        _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
        final NetworkKey _item;
        // The index and the key go through the constructor, and the remaining columns are then
        // applied through setters.
        _item = new NetworkKey(_tmpKeyIndex,_tmpKey);
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        final String _tmpMeshUuid;
        _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
        _item.setMeshUuid(_tmpMeshUuid);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final byte[] _tmpOldKey;
        _tmpOldKey = _cursor.getBlob(_cursorIndexOfOldKey);
        _item.setOldKey(_tmpOldKey);
        final int _tmpPhase;
        _tmpPhase = _cursor.getInt(_cursorIndexOfPhase);
        _item.setPhase(_tmpPhase);
        final boolean _tmpMinSecurity;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMinSecurity);
        // Any non-zero security value reads as true, so a stored 1 or 2 gives true and only 0
        // gives false.
        _tmpMinSecurity = _tmp != 0;
        _item.setMinSecurity(_tmpMinSecurity);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(List<NetworkKey> networkKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per key inside this transaction, and its returned row
      // count is discarded here.
      __updateAdapterOfNetworkKey.handleMultiple(networkKeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
