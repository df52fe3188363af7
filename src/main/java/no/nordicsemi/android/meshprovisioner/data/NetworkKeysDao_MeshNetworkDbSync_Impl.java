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

  private SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Removes the keys of every mesh, not just one, in a single transaction.
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction. It is released in finally, after
    // endTransaction, so it returns even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this call endTransaction rolls the delete back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(List<NetworkKey> networkKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All keys are written in one transaction, so if any row fails none of them are kept.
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
    // A null UUID is bound as NULL, so the query returns an empty list.
    if (meshUUID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUUID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfKeyIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfOldKey = CursorUtil.getColumnIndexOrThrow(_cursor, "old_key");
      final int _cursorIndexOfPhase = CursorUtil.getColumnIndexOrThrow(_cursor, "phase");
      final int _cursorIndexOfMinSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "security");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      // An empty cursor yields an empty list, never null.
      final List<NetworkKey> _result = new ArrayList<NetworkKey>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final int _tmpKeyIndex;
        _tmpKeyIndex = _cursor.getInt(_cursorIndexOfKeyIndex);
        final byte[] _tmpKey;
        _tmpKey = _cursor.getBlob(_cursorIndexOfKey);
        final NetworkKey _item;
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
        // Any nonzero stored value reads back as true, not only 1.
        _tmpMinSecurity = _tmp != 0;
        _item.setMinSecurity(_tmpMinSecurity);
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.setTimestamp(_tmpTimestamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void update(List<NetworkKey> networkKeys) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each key updates the row with its own id. A key with no matching row changes nothing, and
      // no error is raised.
      __updateAdapterOfNetworkKey.handleMultiple(networkKeys);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
