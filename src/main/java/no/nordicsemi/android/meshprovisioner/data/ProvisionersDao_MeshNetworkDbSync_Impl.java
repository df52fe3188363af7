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

import no.nordicsemi.android.meshprovisioner.AllocatedGroupRange;
import no.nordicsemi.android.meshprovisioner.AllocatedSceneRange;
import no.nordicsemi.android.meshprovisioner.AllocatedUnicastRange;
import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.Provisioner;

public final class ProvisionersDao_MeshNetworkDbSync_Impl implements ProvisionersDao {
  private RoomDatabase __db;

  private EntityInsertionAdapter<Provisioner> __insertionAdapterOfProvisioner;

  private EntityDeletionOrUpdateAdapter<Provisioner> __updateAdapterOfProvisioner;

  private SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void insert(final List<Provisioner> provisioners) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All rows go in one transaction. With plain @Insert, a conflicting row throws and the whole
      // batch is rolled back.
      __insertionAdapterOfProvisioner.insert(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Provisioner> provisioners) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The list is updated in a single transaction, so a failure rolls back every row.
      __updateAdapterOfProvisioner.handleMultiple(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Provisioner> getProvisioners(String meshUuid) {
    final String _sql = "SELECT * from provisioner WHERE mesh_uuid = ?";
    // There is one argument slot for meshUuid, and the pooled query is released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null meshUuid binds NULL, which matches no row and yields an empty list.
    if (meshUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are located by name, so the column order of SELECT * does not matter; a missing
      // column throws.
      final int _cursorIndexOfMeshUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "mesh_uuid");
      final int _cursorIndexOfProvisionerUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioner_uuid");
      final int _cursorIndexOfProvisionerName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAllocatedUnicastRanges = CursorUtil.getColumnIndexOrThrow(_cursor, "allocated_unicast_ranges");
      final int _cursorIndexOfAllocatedGroupRanges = CursorUtil.getColumnIndexOrThrow(_cursor, "allocated_group_ranges");
      final int _cursorIndexOfAllocatedSceneRanges = CursorUtil.getColumnIndexOrThrow(_cursor, "allocated_scene_ranges");
      final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_number");
      final int _cursorIndexOfProvisionerAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "provisioner_address");
      final int _cursorIndexOfGlobalTtl = CursorUtil.getColumnIndexOrThrow(_cursor, "global_ttl");
      final int _cursorIndexOfLastSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "last_selected");
      // The list is sized to the row count so it does not grow while being filled.
      final List<Provisioner> _result = new ArrayList<Provisioner>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Provisioner _item;
        final String _tmpMeshUuid;
        _tmpMeshUuid = _cursor.getString(_cursorIndexOfMeshUuid);
        final String _tmpProvisionerUuid;
        _tmpProvisionerUuid = _cursor.getString(_cursorIndexOfProvisionerUuid);
        final List<AllocatedUnicastRange> _tmpAllocatedUnicastRanges;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAllocatedUnicastRanges);
        _tmpAllocatedUnicastRanges = MeshTypeConverters.fromJsonToAllocatedUnicastRanges(_tmp);
        final List<AllocatedGroupRange> _tmpAllocatedGroupRanges;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAllocatedGroupRanges);
        _tmpAllocatedGroupRanges = MeshTypeConverters.fromJsonToAllocatedGroupRanges(_tmp_1);
        final List<AllocatedSceneRange> _tmpAllocatedSceneRanges;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAllocatedSceneRanges);
        _tmpAllocatedSceneRanges = MeshTypeConverters.fromJsonToAllocatedSceneRanges(_tmp_2);
        // Only the uuid, the range lists and the mesh uuid go through the constructor; the other
        // columns are applied by setters afterwards.
        _item = new Provisioner(_tmpProvisionerUuid,_tmpAllocatedUnicastRanges,_tmpAllocatedGroupRanges,_tmpAllocatedSceneRanges,_tmpMeshUuid);
        final String _tmpProvisionerName;
        _tmpProvisionerName = _cursor.getString(_cursorIndexOfProvisionerName);
        _item.setProvisionerName(_tmpProvisionerName);
        final int _tmpSequenceNumber;
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        _item.setSequenceNumber(_tmpSequenceNumber);
        final Integer _tmpProvisionerAddress;
        // The address column may be NULL, and getInt cannot return null, so isNull is checked
        // first.
        if (_cursor.isNull(_cursorIndexOfProvisionerAddress)) {
          _tmpProvisionerAddress = null;
        } else {
          _tmpProvisionerAddress = _cursor.getInt(_cursorIndexOfProvisionerAddress);
        }
        _item.setProvisionerAddress(_tmpProvisionerAddress);
        final int _tmpGlobalTtl;
        _tmpGlobalTtl = _cursor.getInt(_cursorIndexOfGlobalTtl);
        _item.setGlobalTtl(_tmpGlobalTtl);
        final boolean _tmpLastSelected;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfLastSelected);
        // Any nonzero stored value reads as true.
        _tmpLastSelected = _tmp_3 != 0;
        _item.setLastSelected(_tmpLastSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the query are freed even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
