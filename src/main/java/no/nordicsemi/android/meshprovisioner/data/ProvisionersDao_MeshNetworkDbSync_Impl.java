/*
 * Implements ProvisionersDao on a RoomDatabase, writing Provisioner objects to the provisioner
 * table and reading them back one mesh at a time. The constructor prepares an insert-or-replace
 * adapter, an update adapter keyed by provisioner_uuid and a shared delete-all statement. Each
 * write method wraps its statement in its own transaction. getProvisioners reverses the write
 * mapping: JSON columns become range lists again through MeshTypeConverters, 0 or 1 becomes a
 * boolean, and a NULL address becomes a null Integer. The write binders and the reader share one
 * set of column names, so a column added on one side must be added on the other.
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

  public ProvisionersDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Inserts all ten columns. A row that clashes on a unique constraint is replaced rather than
    // causing an error.
    this.__insertionAdapterOfProvisioner = new EntityInsertionAdapter<Provisioner>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `provisioner` (`mesh_uuid`,`provisioner_uuid`,`name`,`allocated_unicast_ranges`,`allocated_group_ranges`,`allocated_scene_ranges`,`sequence_number`,`provisioner_address`,`global_ttl`,`last_selected`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Provisioner value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProvisionerUuid());
        }
        if (value.getProvisionerName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProvisionerName());
        }
        // Each range list is stored as JSON text produced by MeshTypeConverters. getProvisioners
        // parses it back with the matching fromJson converter.
        final String _tmp = MeshTypeConverters.allocatedUnicastRangeToJson(value.getAllocatedUnicastRanges());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = MeshTypeConverters.allocatedGroupRangeToJson(value.getAllocatedGroupRanges());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = MeshTypeConverters.allocatedSceneRangeToJson(value.getAllocatedSceneRanges());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindLong(7, value.getSequenceNumber());
        // The provisioner address may be null, and a null is kept as SQL NULL so that
        // getProvisioners can restore it as null.
        if (value.getProvisionerAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getProvisionerAddress());
        }
        stmt.bindLong(9, value.getGlobalTtl());
        // The boolean is stored as 1 or 0 because SQLite has no boolean column type.
        final int _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
      }
    };
    // Overwrites every column of the row whose provisioner_uuid equals the object's own uuid. OR
    // REPLACE removes any other row that the new values would clash with.
    this.__updateAdapterOfProvisioner = new EntityDeletionOrUpdateAdapter<Provisioner>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `provisioner` SET `mesh_uuid` = ?,`provisioner_uuid` = ?,`name` = ?,`allocated_unicast_ranges` = ?,`allocated_group_ranges` = ?,`allocated_scene_ranges` = ?,`sequence_number` = ?,`provisioner_address` = ?,`global_ttl` = ?,`last_selected` = ? WHERE `provisioner_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Provisioner value) {
        if (value.getMeshUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getMeshUuid());
        }
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getProvisionerUuid());
        }
        if (value.getProvisionerName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProvisionerName());
        }
        final String _tmp = MeshTypeConverters.allocatedUnicastRangeToJson(value.getAllocatedUnicastRanges());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1 = MeshTypeConverters.allocatedGroupRangeToJson(value.getAllocatedGroupRanges());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2 = MeshTypeConverters.allocatedSceneRangeToJson(value.getAllocatedSceneRanges());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        stmt.bindLong(7, value.getSequenceNumber());
        if (value.getProvisionerAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getProvisionerAddress());
        }
        stmt.bindLong(9, value.getGlobalTtl());
        final int _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // The uuid is bound again here as the WHERE key, so the row is found by the object's
        // current uuid.
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getProvisionerUuid());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM provisioner";
        return _query;
      }
    };
  }

  /**
   * Deletes every row in the table. It is not limited to one mesh_uuid.
   */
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
      // Inserts each list element with the same compiled statement inside one transaction. If two
      // elements clash on a unique key, the later one replaces the earlier one.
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
      // Applies the update to each element inside one transaction, so an exception rolls back
      // every update in the batch.
      __updateAdapterOfProvisioner.handleMultiple(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Provisioner> getProvisioners(String meshUuid) {
    final String _sql = "SELECT * from provisioner WHERE mesh_uuid = ?";
    // Takes a pooled query object that has room for one argument. It is released in finally so the
    // pool can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (meshUuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, meshUuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop, and the lookup throws if a
      // column is missing. Because of this, the column order returned by SELECT * does not matter.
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
      // Sizes the list from the cursor's row count so that it does not grow while rows are added.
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
        // Turns the stored JSON back into a range list. This mirrors the ToJson converters used
        // when writing.
        _tmpAllocatedUnicastRanges = MeshTypeConverters.fromJsonToAllocatedUnicastRanges(_tmp);
        final List<AllocatedGroupRange> _tmpAllocatedGroupRanges;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAllocatedGroupRanges);
        _tmpAllocatedGroupRanges = MeshTypeConverters.fromJsonToAllocatedGroupRanges(_tmp_1);
        final List<AllocatedSceneRange> _tmpAllocatedSceneRanges;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfAllocatedSceneRanges);
        _tmpAllocatedSceneRanges = MeshTypeConverters.fromJsonToAllocatedSceneRanges(_tmp_2);
        // The constructor takes only the uuid, the three range lists and the mesh uuid. The
        // remaining columns are applied through setters below.
        _item = new Provisioner(_tmpProvisionerUuid,_tmpAllocatedUnicastRanges,_tmpAllocatedGroupRanges,_tmpAllocatedSceneRanges,_tmpMeshUuid);
        final String _tmpProvisionerName;
        _tmpProvisionerName = _cursor.getString(_cursorIndexOfProvisionerName);
        _item.setProvisionerName(_tmpProvisionerName);
        final int _tmpSequenceNumber;
        // The column is bound as a long when written but read back here as an int.
        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
        _item.setSequenceNumber(_tmpSequenceNumber);
        final Integer _tmpProvisionerAddress;
        // The column is checked for NULL before getInt is called, because getInt cannot report a
        // missing value. This keeps an absent address as null rather than turning it into a
        // number.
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
        // Any non-zero stored value is read as true, so only 0 means not last selected.
        _tmpLastSelected = _tmp_3 != 0;
        _item.setLastSelected(_tmpLastSelected);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query is returned to its pool even if building an item
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
