/*
 * Persists ProvisionedMeshNode rows in the nodes table of a RoomDatabase. The constructor prepares
 * an insert-or-replace adapter, a delete adapter keyed on uuid, and a shared statement that raises
 * a node's sequence number. insert, delete and updateSeqNumber each run their piece inside a
 * transaction that commits only when the statement finishes without an exception.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl implements ProvisionedMeshNodeDao {
  private RoomDatabase __db;

  private EntityInsertionAdapter<ProvisionedMeshNode> __insertionAdapterOfProvisionedMeshNode;

  private EntityDeletionOrUpdateAdapter<ProvisionedMeshNode> __deletionAdapterOfProvisionedMeshNode;

  private SharedSQLiteStatement __preparedStmtOfUpdateSeqNumber;

  public ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProvisionedMeshNode = new EntityInsertionAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        // There is no nullif here, so every column is written exactly as the node reports it. OR
        // REPLACE swaps out a stored row that clashes on a unique column instead of failing.
        return "INSERT OR REPLACE INTO `nodes` (`uuid`,`mesh_uuid`,`unicast_address`,`sequence_number`,`device_key`,`timestamp`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
        // A null uuid is bound as NULL, and the device key is handled the same way. The address,
        // sequence number and timestamp are primitives and are bound directly.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        if (value.getMeshUuid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMeshUuid());
        }
        stmt.bindLong(3, value.getUnicastAddress());
        stmt.bindLong(4, value.getSequenceNumber());
        if (value.getDeviceKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getDeviceKey());
        }
        stmt.bindLong(6, value.getTimeStamp());
      }
    };
    this.__deletionAdapterOfProvisionedMeshNode = new EntityDeletionOrUpdateAdapter<ProvisionedMeshNode>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `nodes` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProvisionedMeshNode value) {
        // With a null uuid the WHERE test matches no row, so delete removes nothing.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
    this.__preparedStmtOfUpdateSeqNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE nodes SET sequence_number = MAX(sequence_number, ?) WHERE unicast_address = ?";
        return _query;
      }
    };
  }

  @Override
  public void delete(ProvisionedMeshNode provisionedMeshNode) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds this one node's uuid and runs the delete once.
      __deletionAdapterOfProvisionedMeshNode.handle(provisionedMeshNode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(ProvisionedMeshNode provisionedMeshNode) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProvisionedMeshNode.insert(provisionedMeshNode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public void updateSeqNumber(int nodeId, int sequenceNo) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSeqNumber.acquire();
    // Parameters follow the order of the SQL text: sequenceNo fills the MAX argument first and
    // nodeId fills the WHERE second. With a stored value of 40, sequenceNo 35 leaves 40 and 52
    // sets 52. A nodeId that matches no unicast address updates nothing.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, sequenceNo);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, nodeId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Releasing in the finally block returns the shared statement even if the update throws.
      __preparedStmtOfUpdateSeqNumber.release(_stmt);
    }
  }
}
