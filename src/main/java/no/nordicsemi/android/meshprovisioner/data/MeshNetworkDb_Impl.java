/*
 * Room implementation of the main mesh database, built like the sync one but with an
 * application_key table in place of nodes and with a provisionerDao. Room's builder calls
 * createOpenHelper to create or open the file with MeshNetworkSchema's statements; onOpen records
 * the connection and starts change tracking over the four tables named in
 * createInvalidationTracker. Each DAO getter builds its DAO on first use and returns that same
 * object to every later caller.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/** The implementation of MeshNetworkDb that Room's builder loads: its schema, open helper and DAOs. */
public final class MeshNetworkDb_Impl extends MeshNetworkDb {
    private volatile NetworkKeyDao _networkKeyDao;
    private volatile NetworkKeysDao _networkKeysDao;
    private volatile ProvisionerDao _provisionerDao;
    private volatile ProvisionersDao _provisionersDao;
    private volatile SceneDao _sceneDao;
    private volatile ScenesDao _scenesDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // The delegate's version decides whether Room migrates an existing file; the identity
        // string embeds the same version under a different prefix from the sync database.
        final RoomOpenHelper helper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(MeshNetworkSchema.VERSION) {
            @Override
            protected void createAllTables(final SupportSQLiteDatabase db) {
                // Called when the file is created; each schema string is one statement, since
                // execSQL runs only one per call.
                db.execSQL(MeshNetworkSchema.NETWORK_KEY);
                db.execSQL(MeshNetworkSchema.PROVISIONER);
                db.execSQL(MeshNetworkSchema.SCENE);
                db.execSQL(MeshNetworkSchema.APPLICATION_KEY);
            }

            @Override
            protected void dropAllTables(final SupportSQLiteDatabase db) {
                // IF EXISTS keeps the drop from failing when a table is already gone.
                db.execSQL("DROP TABLE IF EXISTS `network_key`");
                db.execSQL("DROP TABLE IF EXISTS `provisioner`");
                db.execSQL("DROP TABLE IF EXISTS `scene`");
                db.execSQL("DROP TABLE IF EXISTS `application_key`");
            }

            // No rows are seeded on creation.
            @Override
            protected void onCreate(final SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(final SupportSQLiteDatabase db) {
                // Records the connection and prepares change tracking, which must happen before
                // observers can be told of writes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // Accepts any existing file as matching, so no column check runs on open.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "meshnetworkdb-" + MeshNetworkSchema.VERSION);
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(helper).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Tracks the same four tables the helper creates, including application_key.
        return new InvalidationTracker(this, "network_key", "provisioner", "scene", "application_key");
    }

    @Override
    public void clearAllTables() {
        // Rejects calls from the main thread unless the builder allowed main-thread queries.
        assertNotMainThread();
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // The four deletes commit together or not at all; without setTransactionSuccessful,
            // endTransaction in finally rolls them back.
            beginTransaction();
            db.execSQL("DELETE FROM `network_key`");
            db.execSQL("DELETE FROM `provisioner`");
            db.execSQL("DELETE FROM `scene`");
            db.execSQL("DELETE FROM `application_key`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public NetworkKeyDao networkKeyDao() {
        // The volatile read skips the lock once the DAO exists; the second check inside the lock
        // stops two threads from each building one.
        if (_networkKeyDao == null) {
            synchronized (this) {
                if (_networkKeyDao == null)
                    _networkKeyDao = new NetworkKeyDao_MeshNetworkDb_Impl(this);
            }
        }
        return _networkKeyDao;
    }

    @Override
    public NetworkKeysDao networkKeysDao() {
        if (_networkKeysDao == null) {
            synchronized (this) {
                if (_networkKeysDao == null)
                    _networkKeysDao = new NetworkKeysDao_MeshNetworkDb_Impl(this);
            }
        }
        return _networkKeysDao;
    }

    @Override
    public ProvisionerDao provisionerDao() {
        if (_provisionerDao == null) {
            synchronized (this) {
                if (_provisionerDao == null)
                    _provisionerDao = new ProvisionerDao_MeshNetworkDb_Impl(this);
            }
        }
        return _provisionerDao;
    }

    @Override
    public ProvisionersDao provisionersDao() {
        if (_provisionersDao == null) {
            synchronized (this) {
                if (_provisionersDao == null)
                    _provisionersDao = new ProvisionersDao_MeshNetworkDb_Impl(this);
            }
        }
        return _provisionersDao;
    }

    @Override
    public SceneDao sceneDao() {
        if (_sceneDao == null) {
            synchronized (this) {
                if (_sceneDao == null)
                    _sceneDao = new SceneDao_MeshNetworkDb_Impl(this);
            }
        }
        return _sceneDao;
    }

    @Override
    public ScenesDao scenesDao() {
        if (_scenesDao == null) {
            synchronized (this) {
                if (_scenesDao == null)
                    _scenesDao = new ScenesDao_MeshNetworkDb_Impl(this);
            }
        }
        return _scenesDao;
    }
}
