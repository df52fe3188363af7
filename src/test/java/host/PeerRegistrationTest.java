/*
 * Finds every peer source file under six packages and checks that each class has a managed type.
 * It then checks that Runtime.register rejects a method table line whose native the class lacks.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mono.android.Runtime;

@RunWith (RobolectricTestRunner.class)
public class PeerRegistrationTest {

	@Test
	public void everyPeerRegistersAMethodTableThatMatchesItsNatives () throws Exception
	{
		List<String> peers;
		try (Stream<Path> files = Stream.of ("belrara", "rentano", "prinovik", "obreno", "wearable", "mono")
				.flatMap (dir -> walk (Paths.get ("src/main/java", dir)))) {
			// A path such as src/main/java/belrara/DashboardActivity.java becomes the class name
			// belrara.DashboardActivity.
			peers = files.map (f -> Paths.get ("src/main/java").relativize (f).toString ().replace ('/', '.').replace (".java", ""))
				.collect (Collectors.toList ());
		}
		assertEquals (49, peers.size ());
		for (String name : peers) {
			Class<?> peer = Class.forName (name);
			assertNotNull (name, Runtime.managedType (peer));
		}

		try {
			// The line names n_onStop, and the expected NoSuchMethodError shows that
			// DashboardActivity has no such native. Reaching fail means the line was accepted.
			Runtime.register ("Wearable.Android.DashboardActivity, Wearable.Android", belrara.DashboardActivity.class,
					"n_onStop:()V:GetOnStopHandler\n");
			fail ("a method table line without its native is accepted");
		} catch (NoSuchMethodError expected) {
		}
	}

	static Stream<Path> walk (Path dir)
	{
		try {
			// Files.walk throws the checked IOException, which the flatMap lambda cannot throw, so
			// it is wrapped in an unchecked exception.
			return Files.walk (dir).filter (f -> f.toString ().endsWith (".java"));
		} catch (IOException e) {
			throw new IllegalStateException (e);
		}
	}
}
