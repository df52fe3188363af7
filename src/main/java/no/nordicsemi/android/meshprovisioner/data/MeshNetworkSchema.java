/*
 * Holds the SQL that creates five tables of the mesh network database. Each statement uses IF NOT
 * EXISTS, so running it against a database that already has the table changes nothing. The strings
 * are package-private constants; nothing here runs them.
 */
package no.nordicsemi.android.meshprovisioner.data;

/** The tables of the mesh network databases. */
final class MeshNetworkSchema {
    /**
     * Schema version number that goes with these statements.
     */
    static final int VERSION = 1;

    static final String NETWORK_KEY = "CREATE TABLE IF NOT EXISTS `network_key` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "`mesh_uuid` TEXT, `index` INTEGER NOT NULL, `name` TEXT, `key` BLOB, `old_key` BLOB, `phase` INTEGER NOT NULL, "
            + "`security` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL)";
    /**
     * Keyed by provisioner_uuid alone, which is NOT NULL. The allocated address and scene ranges
     * are stored as TEXT columns.
     */
    static final String PROVISIONER = "CREATE TABLE IF NOT EXISTS `provisioner` (`mesh_uuid` TEXT, `provisioner_uuid` TEXT NOT NULL, "
            + "`name` TEXT, `allocated_unicast_ranges` TEXT, `allocated_group_ranges` TEXT, `allocated_scene_ranges` TEXT, "
            + "`sequence_number` INTEGER NOT NULL, `provisioner_address` INTEGER, `global_ttl` INTEGER NOT NULL, "
            + "`last_selected` INTEGER NOT NULL, PRIMARY KEY(`provisioner_uuid`))";
    /**
     * The scene number alone is the primary key, so this table cannot hold two scenes with the
     * same number, even for different mesh_uuid values.
     */
    static final String SCENE = "CREATE TABLE IF NOT EXISTS `scene` (`mesh_uuid` TEXT, `name` TEXT, `addresses` TEXT, "
            + "`number` INTEGER NOT NULL, PRIMARY KEY(`number`))";
    static final String NODES = "CREATE TABLE IF NOT EXISTS `nodes` (`uuid` TEXT NOT NULL, `mesh_uuid` TEXT, "
            + "`unicast_address` INTEGER NOT NULL, `sequence_number` INTEGER NOT NULL, `device_key` BLOB, "
            + "`timestamp` INTEGER NOT NULL, `app_keys` TEXT, PRIMARY KEY(`uuid`))";
    /**
     * The composite key allows the same index once per mesh_uuid. Here mesh_uuid is NOT NULL,
     * unlike in the other tables.
     */
    static final String APPLICATION_KEY = "CREATE TABLE IF NOT EXISTS `application_key` (`mesh_uuid` TEXT NOT NULL, "
            + "`index` INTEGER NOT NULL, `key` BLOB, PRIMARY KEY(`mesh_uuid`, `index`))";

    /**
     * The private constructor means only the constants are used and no instance is made.
     */
    private MeshNetworkSchema() {
    }
}
