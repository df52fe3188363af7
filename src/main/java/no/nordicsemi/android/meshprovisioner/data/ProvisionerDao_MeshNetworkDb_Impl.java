/*
 * Stores Provisioner objects in the provisioner table of a RoomDatabase and implements
 * ProvisionerDao. The constructor builds each reusable statement once: an insert-or-replace
 * adapter, an update adapter keyed by provisioner_uuid, a shared sequence-number update and a
 * delete-all. Every public method first asserts that it is not inside a suspending transaction. It
 * then runs its one statement inside its own begin, mark-successful and end transaction, so an
 * exception leaves the table unchanged. Shared statements are acquired before use and released in
 * finally, so the next call can use them again.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import no.nordicsemi.android.meshprovisioner.MeshTypeConverters;
import no.nordicsemi.android.meshprovisioner.Provisioner;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisionerDao_MeshNetworkDb_Impl implements ProvisionerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Provisioner> __insertionAdapterOfProvisioner;

  private final EntityDeletionOrUpdateAdapter<Provisioner> __updateAdapterOfProvisioner;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSeqNumber;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProvisionerDao_MeshNetworkDb_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Writes all ten columns of one Provisioner. Under INSERT OR REPLACE, a row that clashes with
    // an existing row on a unique constraint replaces that row instead of making the insert fail.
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
        final String _tmp;
        // The three allocated range lists have no column type of their own, so MeshTypeConverters
        // serialises each list to JSON text.
        _tmp = MeshTypeConverters.allocatedUnicastRangeToJson(value.getAllocatedUnicastRanges());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = MeshTypeConverters.allocatedGroupRangeToJson(value.getAllocatedGroupRanges());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = MeshTypeConverters.allocatedSceneRangeToJson(value.getAllocatedSceneRanges());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        // The sequence number and TTL getters are bound directly with no null check.
        stmt.bindLong(7, value.getSequenceNumber());
        // The address is checked for null first, so a provisioner without an address is stored as
        // NULL rather than as a number.
        if (value.getProvisionerAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getProvisionerAddress());
        }
        stmt.bindLong(9, value.getGlobalTtl());
        final int _tmp_3;
        // SQLite has no boolean type, so last_selected is stored as 1 or 0. The reader in
        // ProvisionersDao_MeshNetworkDbSync_Impl treats any non-zero value as true.
        _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
      }
    };
    // Deletion adapter is built but never kept
    new EntityDeletionOrUpdateAdapter<Provisioner>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `provisioner` WHERE `provisioner_uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Provisioner value) {
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProvisionerUuid());
        }
      }
    };
    // Sets every column of the row whose provisioner_uuid matches parameter 11. Parameters 2 and
    // 11 both come from getProvisionerUuid, so an object whose uuid has been changed matches the
    // row with its new uuid, not its old row. OR REPLACE removes any other row that the new values
    // would clash with.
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
        final String _tmp;
        _tmp = MeshTypeConverters.allocatedUnicastRangeToJson(value.getAllocatedUnicastRanges());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = MeshTypeConverters.allocatedGroupRangeToJson(value.getAllocatedGroupRanges());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = MeshTypeConverters.allocatedSceneRangeToJson(value.getAllocatedSceneRanges());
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
        final int _tmp_3;
        _tmp_3 = value.isLastSelected() ? 1 : 0;
        stmt.bindLong(10, _tmp_3);
        // Binds the uuid a second time, this time for the WHERE key.
        if (value.getProvisionerUuid() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getProvisionerUuid());
        }
      }
    };
    this.__preparedStmtOfUpdateSeqNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // MAX stops the stored sequence number from moving backwards. For example, with 120
        // stored, passing 100 leaves 120 and passing 150 stores 150.
        final String _query = "UPDATE provisioner SET sequence_number = MAX(sequence_number, ?) WHERE provisioner_uuid == ?";
        return _query;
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

  // Deletes every provisioner row, whatever mesh the row belongs to.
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
  public void insert(final Provisioner provisioner) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProvisioner.insert(provisioner);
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
      // Runs the update statement once for each list element inside a single transaction, so the
      // batch commits as a whole or not at all.
      __updateAdapterOfProvisioner.handleMultiple(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Provisioner provisioners) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfProvisioner.handle(provisioners);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The arguments are bound before the transaction starts. A null uuid is bound as NULL, and `==
  // NULL` matches no row in SQL, so nothing is updated.
  public void updateSeqNumber(final String provisionerUuid, final int sequenceNumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSeqNumber.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, sequenceNumber);
    _argIndex = 2;
    if (provisionerUuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, provisionerUuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSeqNumber.release(_stmt);
    }
  }
}
