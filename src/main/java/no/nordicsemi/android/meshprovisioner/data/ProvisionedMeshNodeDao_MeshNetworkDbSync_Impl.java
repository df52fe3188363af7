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

  @Override
  public void delete(ProvisionedMeshNode provisionedMeshNode) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the node's primary key decides which row is deleted.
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
      // Runs inside its own transaction, which rolls back unless it is marked successful.
      __insertionAdapterOfProvisionedMeshNode.insert(provisionedMeshNode);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The SQL takes the sequence number first and the node id second, the reverse of the argument
  // order.
  public void updateSeqNumber(int nodeId, int sequenceNo) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it returns even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSeqNumber.acquire();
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
      __preparedStmtOfUpdateSeqNumber.release(_stmt);
    }
  }
}
