/*
 * Java peer for an abstract activity base whose lifecycle callbacks, content-view setters, menu
 * handling, context attachment, configuration override and finishAffinity all run in managed code.
 * Each public override calls a private native twin named in the static block, so framework calls
 * reach the managed implementation in the order the framework makes them. Objects pinned by the
 * managed side stay reachable through refList until they are cleared.
 */
package belrara;

public abstract class WearableAppActivity
	extends rentano.NielsenAppActivity_1
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type behind this Java peer.
	static {
		// There are thirteen entries, one per native method below. An override added without a
		// matching entry here would have no registered implementation for its native call.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onPostCreate:(Landroid/os/Bundle;)V:GetOnPostCreate_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onRestoreInstanceState:(Landroid/os/Bundle;)V:GetOnRestoreInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_setContentView:(I)V:GetSetContentView_IHandler\n" +
			"n_setContentView:(Landroid/view/View;)V:GetSetContentView_Landroid_view_View_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"n_attachBaseContext:(Landroid/content/Context;)V:GetAttachBaseContext_Landroid_content_Context_Handler\n" +
			"n_applyOverrideConfiguration:(Landroid/content/res/Configuration;)V:GetApplyOverrideConfiguration_Landroid_content_res_Configuration_Handler\n" +
			"n_finishAffinity:()V:GetFinishAffinityHandler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.WearableAppActivity, Wearable.Android", WearableAppActivity.class, __md_methods);
	}


	public WearableAppActivity ()
	{
		super ();
		if (getClass () == WearableAppActivity.class) {
			// The empty signature string selects the managed parameterless constructor.
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableAppActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == WearableAppActivity.class) {
			// contentLayoutId goes both to the parent constructor and, as an Int32, to the managed
			// constructor.
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	/**
	 * None of these overrides calls super. Any call into the framework's base implementation,
	 * which Android requires for lifecycle methods like onCreate, has to come from the managed
	 * code.
	 */
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	public void onPostCreate (android.os.Bundle savedInstanceState)
	{
		n_onPostCreate (savedInstanceState);
	}

	private native void n_onPostCreate (android.os.Bundle savedInstanceState);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	public void onSaveInstanceState (android.os.Bundle outState)
	{
		n_onSaveInstanceState (outState);
	}

	private native void n_onSaveInstanceState (android.os.Bundle outState);


	public void onRestoreInstanceState (android.os.Bundle savedInstanceState)
	{
		n_onRestoreInstanceState (savedInstanceState);
	}

	private native void n_onRestoreInstanceState (android.os.Bundle savedInstanceState);


	/**
	 * Neither setContentView overload sets the view on the Java side, so the layout appears only
	 * if the managed code installs it.
	 */
	public void setContentView (int layoutResId)
	{
		n_setContentView (layoutResId);
	}

	private native void n_setContentView (int layoutResId);


	public void setContentView (android.view.View view)
	{
		n_setContentView (view);
	}

	private native void n_setContentView (android.view.View view);


	/**
	 * The managed result is returned unchanged, and the framework reads true as the item having
	 * been handled.
	 */
	public boolean onOptionsItemSelected (android.view.MenuItem item)
	{
		return n_onOptionsItemSelected (item);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem item);


	/**
	 * Android calls attachBaseContext before onCreate, so managed code is reached here before any
	 * lifecycle callback.
	 */
	public void attachBaseContext (android.content.Context newBase)
	{
		n_attachBaseContext (newBase);
	}

	private native void n_attachBaseContext (android.content.Context newBase);


	public void applyOverrideConfiguration (android.content.res.Configuration overrideConfiguration)
	{
		n_applyOverrideConfiguration (overrideConfiguration);
	}

	private native void n_applyOverrideConfiguration (android.content.res.Configuration overrideConfiguration);


	public void finishAffinity ()
	{
		n_finishAffinity ();
	}

	private native void n_finishAffinity ();

	/**
	 * The list holds whatever the managed side pins, duplicates included, and nothing is released
	 * until monodroidClearReferences empties it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
