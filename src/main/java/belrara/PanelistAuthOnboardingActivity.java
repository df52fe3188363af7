package belrara;

/**
 * Abstract, so the exact-class Activate branches below only matter if that changes.
 */
public abstract class PanelistAuthOnboardingActivity
	extends belrara.PanelistAuthActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onRestoreInstanceState:(Landroid/os/Bundle;)V:GetOnRestoreInstanceState_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		// Registers this class's own method list, which adds onRestoreInstanceState to the ones
		// the parent binds.
		mono.android.Runtime.register ("Wearable.Android.PanelistAuthOnboardingActivity, Wearable.Android", PanelistAuthOnboardingActivity.class, __md_methods);
	}


	public PanelistAuthOnboardingActivity ()
	{
		super ();
		// When a subclass is being built, this check fails and the subclass activates with its own
		// managed name instead.
		if (getClass () == PanelistAuthOnboardingActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PanelistAuthOnboardingActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PanelistAuthOnboardingActivity (int layoutId)
	{
		super (layoutId);
		if (getClass () == PanelistAuthOnboardingActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PanelistAuthOnboardingActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		// No Java super call here, so any base-class onCreate behaviour depends entirely on
		// n_onCreate.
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


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	@Override
	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);


	/**
	 * The only override in these files of onRestoreInstanceState; removing its entry from
	 * __md_methods would leave this native method unbound.
	 */
	@Override
	public void onRestoreInstanceState (android.os.Bundle bundle)
	{
		n_onRestoreInstanceState (bundle);
	}

	private native void n_onRestoreInstanceState (android.os.Bundle bundle);

	/**
	 * Lazily created; holds references added through monodroidAddReference until
	 * monodroidClearReferences.
	 */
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
