/*
 * Checks that the activity and fragment peers pass Android callbacks to the managed side. Each
 * test drives a real lifecycle through Robolectric and marks the call log with its own Calls, then
 * reads back which managed type received each call and with which arguments.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belrara.DashboardActivity;
import belrara.PointsDetailsWeekFragment;
import mono.android.Runtime;

@RunWith (RobolectricTestRunner.class)
public class ActivityPeersTest {

	static final String[] LIFECYCLE = { "attachBaseContext", "onCreate", "onResume", "onPause", "onSaveInstanceState", "onRestoreInstanceState" };

	/** The managed type that gets {@code method} of an instance of {@code cls}: the nearest peer that forwards it. */
	static String managedTypeFor (Class<?> cls, String method)
	{
		// Walks from the concrete class up through its superclasses and stops at the first one
		// that declares the native n_<method>. An activity that inherits onResume from a base peer
		// is therefore expected under the base's managed type; the result is null if no class in
		// the chain declares it.
		for (Class<?> c = cls; c != null; c = c.getSuperclass ())
			for (java.lang.reflect.Method m : c.getDeclaredMethods ())
				if (m.getName ().equals ("n_" + method))
					return Runtime.managedType (c);
		return null;
	}

	@Test
	public void everyDeclaredActivityRunsItsLifecycleThroughItsManagedType () throws Exception
	{
		// The activities are read from the manifest through Robolectric's package manager, so each
		// declared activity is covered without listing it here.
		ActivityInfo[] activities = RuntimeEnvironment.getApplication ().getPackageManager ()
			.getPackageInfo (RuntimeEnvironment.getApplication ().getPackageName (), PackageManager.GET_ACTIVITIES).activities;
		assertEquals (8, activities.length);
		for (ActivityInfo info : activities) {
			Class<? extends FragmentActivity> cls = Class.forName (info.name).asSubclass (FragmentActivity.class);
			// The mark is taken before run, so the first ".ctor()" is this activity's first
			// activation and not a call left from an earlier loop pass.
			Calls calls = new Calls ();
			Bundle saved = WearableAppStart.run (cls);
			assertEquals (info.name, Runtime.managedType (cls), calls.first (".ctor()").managedType);
			for (String method : LIFECYCLE) {
				Runtime.Call call = calls.first (method);
				assertNotNull (info.name + " " + method, call);
				assertEquals (info.name + " " + method, managedTypeFor (cls, method), call.managedType);
			}
			// The first onCreate belongs to the fresh instance, which has no saved state and so
			// receives null.
			assertNull (calls.first ("onCreate").args [0]);
			// Identity is checked rather than content: the call must receive the very Bundle that
			// run handed to saveInstanceState.
			assertSame (saved, calls.first ("onSaveInstanceState").args [0]);
			// Only the second, restored instance gets onRestoreInstanceState. Its Bundle carries
			// the key Activity writes for view hierarchy state, which shows the saved state came
			// back.
			assertTrue (((Bundle) calls.first ("onRestoreInstanceState").args [0]).containsKey ("android:viewHierarchyState"));
		}
	}

	@Test
	public void backPressReachesTheDashboardAndFinishesIt ()
	{
		Calls calls = new Calls ();
		DashboardActivity activity = Robolectric.buildActivity (DashboardActivity.class).setup ().get ();
		activity.onBackPressed ();
		assertEquals ("Wearable.Android.DashboardActivity, Wearable.Android", calls.first ("onBackPressed").managedType);
		// isFinishing being true shows that the base Activity also handled the back press after it
		// was forwarded.
		assertTrue (activity.isFinishing ());
	}

	@Test
	public void fragmentCreatesItsViewThroughTheManagedSideInsideAnActivity ()
	{
		DashboardActivity activity = Robolectric.buildActivity (DashboardActivity.class).setup ().get ();
		// The mark is taken after setup, so the activity's own lifecycle calls are left out.
		Calls calls = new Calls ();
		PointsDetailsWeekFragment fragment = new PointsDetailsWeekFragment (android.R.layout.simple_list_item_1);
		activity.getSupportFragmentManager ().beginTransaction ().add (android.R.id.content, fragment).commitNow ();

		// commitNow runs the add synchronously, so the view callbacks are already recorded here.
		Runtime.Call create = calls.first ("onCreateView");
		assertEquals ("Wearable.Android.PointsDetailsWeekFragment, Wearable.Android", create.managedType);
		assertTrue (create.args [0] instanceof LayoutInflater);
		// The container passed to onCreateView is the content view the fragment was added to.
		assertSame (activity.findViewById (android.R.id.content), create.args [1]);
		assertNotNull (fragment.getView ());
		assertSame (fragment.getView (), calls.first ("onViewCreated").args [0]);
		assertEquals ("Wearable.Android.PointsDetailsWeekFragment, Wearable.Android", calls.first (".ctor(System.Int32, mscorlib)").managedType);

		Intent intent = new Intent (activity, DashboardActivity.class);
		fragment.startActivity (intent);
		assertSame (intent, calls.first ("startActivity").args [0]);
		// The forwarded startActivity also reached the host activity, since Robolectric reports it
		// as the next started activity.
		assertEquals (intent.getComponent (), shadowOf (activity).getNextStartedActivity ().getComponent ());

		activity.getSupportFragmentManager ().beginTransaction ().remove (fragment).commitNow ();
		// onDestroyView is forwarded by a shared base peer, so the managed type recorded is that
		// base's and not PointsDetailsWeekFragment's.
		assertEquals ("Wearable.Android.WearableAppFragment, Wearable.Android", calls.first ("onDestroyView").managedType);
	}
}
