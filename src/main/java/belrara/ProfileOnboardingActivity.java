package belrara;

public class ProfileOnboardingActivity
	extends belrara.ProfileSetupActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onResume:()V:GetOnResumeHandler\n" +
			"";
	static {
		// Only onResume is bound here; other overrides come from ProfileSetupActivity.
		mono.android.Runtime.register ("Wearable.Android.ProfileOnboardingActivity, Wearable.Android", ProfileOnboardingActivity.class, __md_methods);
	}


	public ProfileOnboardingActivity ()
	{
		super ();
		if (getClass () == ProfileOnboardingActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ProfileOnboardingActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public ProfileOnboardingActivity (int layoutId)
	{
		super (layoutId);
		if (getClass () == ProfileOnboardingActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ProfileOnboardingActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onResume ()
	{
		// No super call in Java, so the parent's onResume runs only if the managed side invokes
		// it.
		n_onResume ();
	}

	private native void n_onResume ();

	/**
	 * Null until the first add; clear() keeps the list.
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
