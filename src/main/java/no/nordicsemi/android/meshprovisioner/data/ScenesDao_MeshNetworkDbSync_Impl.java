package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

import no.nordicsemi.android.meshprovisioner.Scene;

/**
 * Offers the same operations as the other ScenesDao implementation. Each write runs in its own
 * transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ScenesDao_MeshNetworkDbSync_Impl implements ScenesDao {
  private RoomDatabase __db;

  private EntityInsertionAdapter<Scene> __insertionAdapterOfScene;

  private EntityDeletionOrUpdateAdapter<Scene> __updateAdapterOfScene;

  private SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Either every scene lands or none does. endTransaction in finally rolls back if an insert
  // throws.
  @Override
  public void insert(final List<Scene> scenes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScene.insert(scenes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<Scene> scenes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfScene.handleMultiple(scenes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes scenes of every mesh. The shared statement is released in finally so later calls can
  // reuse it.
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
