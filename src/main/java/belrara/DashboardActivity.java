/*
 * Connects a dashboard activity built on wearable.NavigationBarActivity to its managed
 * counterpart. Every override only forwards to a native method, including creation, resume, pause,
 * saving and restoring instance state, and the back button. Registration in the static block runs
 * once when the class loads, before any constructor. As in the other activity classes, the
 * constructors activate the managed peer only for this exact class.
 */
package belrara;

public class DashboardActivity
	extends wearable.NavigationBarActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onRestoreInstanceState:(Landroid/os/Bundle;)V:GetOnRestoreInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onBackPressed:()V:GetOnBackPressedHandler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.DashboardActivity, Wearable.Android", DashboardActivity.class, __md_methods);
	}


	public DashboardActivity ()
	{
		super ();
		if (getClass () == DashboardActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DashboardActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public DashboardActivity (int layoutId)
	{
		super (layoutId);
		if (getClass () == DashboardActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DashboardActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	/**
	 * Android calls this so that state written to the bundle can come back later in
	 * onRestoreInstanceState. What is written is decided entirely by the native implementation.
	 */
	@Override
	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);


	@Override
	public void onRestoreInstanceState (android.os.Bundle bundle)
	{
		n_onRestoreInstanceState (bundle);
	}

	private native void n_onRestoreInstanceState (android.os.Bundle bundle);


	/**
	 * No super call is made here, so the default back handling is replaced. Anything that happens
	 * on back, including finishing the activity, is up to the native implementation.
	 */
	@Override
	public void onBackPressed ()
	{
		n_onBackPressed ();
	}

	private native void n_onBackPressed ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
