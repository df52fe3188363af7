/*
 * Checks the mesh provisioner's Room databases under Robolectric. MeshNetworkDb is written,
 * reopened from the same file and read back. MeshNetworkDbSync is checked for nodes and its shared
 * DAOs. All database work runs through off on a worker thread.
 */
package no.nordicsemi.android.meshprovisioner.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import androidx.room.Room;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import no.nordicsemi.android.meshprovisioner.AllocatedGroupRange;
import no.nordicsemi.android.meshprovisioner.AllocatedSceneRange;
import no.nordicsemi.android.meshprovisioner.AllocatedUnicastRange;
import no.nordicsemi.android.meshprovisioner.NetworkKey;
import no.nordicsemi.android.meshprovisioner.Provisioner;
import no.nordicsemi.android.meshprovisioner.Scene;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshNetworkDbTest {

	/** Room keeps database work off the main thread; so do the gateway's mesh threads. */
	static <T> T off(Callable<T> work) throws Exception {
		// Blocks on get, so an assertion that fails inside work surfaces as an ExecutionException
		// thrown from the test.
		return Executors.newSingleThreadExecutor().submit(work).get();
	}

	static Provisioner provisioner(String uuid) {
		// One unicast, group and scene range each, with sequence number 10. The reload later
		// checks the unicast high address 0x7fff and the group low address 0xc000.
		Provisioner provisioner = new Provisioner(uuid, Arrays.asList(new AllocatedUnicastRange(1, 0x7fff)),
				Arrays.asList(new AllocatedGroupRange(0xc000, 0xcc9a)), Arrays.asList(new AllocatedSceneRange(1, 0x3333)), "mesh-1");
		provisioner.setSequenceNumber(10);
		return provisioner;
	}

	/** The rows of the table (and condition). */
	static int count(androidx.room.RoomDatabase db, String table) {
		// The table argument is appended after FROM, so a WHERE clause may follow the name, as in
		// "nodes WHERE uuid = 'node-1'"; COUNT(*) always yields one row.
		try (Cursor cursor = db.query("SELECT COUNT(*) FROM " + table, null)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	@Test
	public void keysProvisionersAndScenesAreKeptAcrossARestart() throws Exception {
		MeshNetworkDb db = MeshNetworkDb.getDatabase(RuntimeEnvironment.getApplication());
		off(() -> {
			NetworkKey key = new NetworkKey(0, new byte[] { 1, 2 });
			key.setMeshUuid("mesh-1");
			NetworkKey second = new NetworkKey(1, new byte[] { 3 });
			second.setMeshUuid("mesh-1");
			db.networkKeysDao().insert(Arrays.asList(key, second));
			db.provisionersDao().insert(Arrays.asList(provisioner("p-1")));
			db.scenesDao().insert(Arrays.asList(new Scene(1, Arrays.asList(5, 6), "mesh-1")));
			// After 25 and then 20, the reload expects 25, so a lower sequence number does not
			// replace a higher one.
			db.provisionerDao().updateSeqNumber("p-1", 25);
			db.provisionerDao().updateSeqNumber("p-1", 20);
			return null;
		});
		// The file path is read on a worker thread too. A second instance built on that file shows
		// that the writes persisted.
		String file = off(() -> db.getOpenHelper().getWritableDatabase().getPath());
		MeshNetworkDb reopened = Room.databaseBuilder(RuntimeEnvironment.getApplication(), MeshNetworkDb.class, file).build();
		off(() -> {
			List<NetworkKey> keys = reopened.networkKeysDao().loadNetworkKeys("mesh-1");
			assertEquals(2, keys.size());
			// The two keys come back in insertion order with consecutive ids.
			assertEquals(keys.get(0).getId() + 1, keys.get(1).getId());
			assertArrayEquals(new byte[] { 1, 2 }, keys.get(0).getKey());
			keys.get(0).setName("Primary");
			reopened.networkKeysDao().update(keys);
			assertEquals("Primary", reopened.networkKeysDao().loadNetworkKeys("mesh-1").get(0).getName());

			Provisioner loaded = reopened.provisionersDao().getProvisioners("mesh-1").get(0);
			assertEquals(25, loaded.getSequenceNumber());
			assertEquals(0x7fff, loaded.getAllocatedUnicastRanges().get(0).getHighAddress());
			assertEquals(0xc000, loaded.getAllocatedGroupRanges().get(0).getLowAddress());
			// No provisioner address was set, so it loads as null; after the update it reads back
			// as 1.
			assertNull(loaded.getProvisionerAddress());
			loaded.setProvisionerAddress(1);
			reopened.provisionerDao().update(loaded);
			assertEquals(1, (int) reopened.provisionersDao().getProvisioners("mesh-1").get(0).getProvisionerAddress());
			assertEquals(Collections.emptyList(), reopened.provisionersDao().getProvisioners("mesh-2"));

			Scene renamed = new Scene(1, Arrays.asList(7), "mesh-1");
			renamed.setName("Evening");
			// The update replaces scene 1, and inserting another scene numbered 1 adds no row, so
			// the table holds one scene.
			reopened.scenesDao().update(Arrays.asList(renamed));
			reopened.scenesDao().insert(Arrays.asList(new Scene(1, Arrays.asList(8), "mesh-1")));
			assertEquals(1, count(reopened, "scene"));

			((NetworkKeysDao_MeshNetworkDb_Impl) reopened.networkKeysDao()).deleteAll();
			((ProvisionersDao_MeshNetworkDb_Impl) reopened.provisionersDao()).deleteAll();
			((ScenesDao_MeshNetworkDb_Impl) reopened.scenesDao()).deleteAll();
			// deleteAll is reached by casting to the generated DAO classes, and afterwards all
			// three tables are empty.
			assertEquals(0, count(reopened, "network_key") + count(reopened, "provisioner") + count(reopened, "scene"));
			return null;
		});
	}

	@Test
	public void theSyncDatabaseKeepsNodesAndTheirGrowingSequenceNumbers() throws Exception {
		MeshNetworkDbSync db = MeshNetworkDbSync.getDatabase(RuntimeEnvironment.getApplication());
		off(() -> {
			ProvisionedMeshNode node = new ProvisionedMeshNode("node-1", "mesh-1", 0x0005, new byte[] { 9 });
			db.provisionedMeshNodeDao().insert(node);
			ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl nodes = (ProvisionedMeshNodeDao_MeshNetworkDbSync_Impl) db.provisionedMeshNodeDao();
			// Sequence numbers are updated by unicast address; the raw query shows 40 kept after
			// the lower 30.
			nodes.updateSeqNumber(0x0005, 40);
			nodes.updateSeqNumber(0x0005, 30);
			try (Cursor cursor = db.query("SELECT sequence_number FROM nodes WHERE uuid = 'node-1'", null)) {
				cursor.moveToFirst();
				assertEquals(40, cursor.getInt(0));
			}
			db.provisionedMeshNodeDao().delete(node);
			assertEquals(0, count(db, "nodes WHERE uuid = 'node-1'"));

			// The sync database serves network keys, provisioners and scenes through the same
			// DAOs.
			NetworkKey key = new NetworkKey(0, new byte[] { 1 });
			key.setMeshUuid("mesh-1");
			db.networkKeysDao().insert(Arrays.asList(key));
			db.provisionersDao().insert(Arrays.asList(provisioner("p-1")));
			db.scenesDao().insert(Arrays.asList(new Scene(2, Arrays.asList(5), "mesh-1")));
			assertEquals(1, db.networkKeysDao().loadNetworkKeys("mesh-1").size());
			assertEquals("p-1", db.provisionersDao().getProvisioners("mesh-1").get(0).getProvisionerUuid());
			assertEquals(1, count(db, "scene"));
			return null;
		});
	}
}
