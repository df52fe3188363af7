/*
 * Drives every activity the manifest declares through Robolectric and prints the managed-side
 * calls each one caused. run is also the lifecycle driver that ActivityPeersTest uses.
 */
package host;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mono.android.Runtime;

/**
 * Starts the app in Robolectric, the Android host here: each activity that the manifest declares goes through
 * create, resume, pause, save, a restore of the saved state and back press, and every call that reaches the
 * managed side (the Mono runtime stand-in) is printed. Run it with the README's start command.
 */
@RunWith (RobolectricTestRunner.class)
public class WearableAppStart {

	@Test
	public void startEachActivity () throws Exception
	{
		Context context = RuntimeEnvironment.getApplication ();
		// A start of 0 prints every call made while the application started, before any activity.
		print ("application " + context.getClass ().getName (), 0);
		ActivityInfo[] activities = context.getPackageManager ()
			.getPackageInfo (context.getPackageName (), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			// The log size before each activity marks where its calls begin, so each printed block
			// holds only that activity's calls.
			int from = Runtime.calls ().size ();
			run (Class.forName (info.name).asSubclass (FragmentActivity.class));
			print (info.name, from);
		}
	}

	/** Drives one activity through its lifecycle as Android does; returns the state it saved. */
	public static Bundle run (Class<? extends FragmentActivity> cls)
	{
		ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity (cls).setup ();
		Bundle state = new Bundle ();
		// The first instance is paused, saves its state into the Bundle, then is stopped and
		// destroyed.
		controller.pause ().saveInstanceState (state).stop ().destroy ();
		// A second instance is set up with the saved state, so it receives onRestoreInstanceState;
		// it then handles a back press and is torn down.
		controller = Robolectric.buildActivity (cls).setup (state);
		controller.get ().onBackPressed ();
		controller.pause ().stop ().destroy ();
		return state;
	}

	static void print (String title, int from)
	{
		System.out.println ("== " + title);
		for (Runtime.Call call : Runtime.calls ().subList (from, Runtime.calls ().size ()))
			System.out.println ("   " + call);
	}
}
