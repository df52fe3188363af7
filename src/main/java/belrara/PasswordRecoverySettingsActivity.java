package belrara;

/**
 * Concrete, so Android's no-argument construction takes the empty-signature Activate path.
 */
public class PasswordRecoverySettingsActivity
	extends WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("Wearable.Android.PasswordRecoverySettingsActivity, Wearable.Android", PasswordRecoverySettingsActivity.class, __md_methods);
	}


	public PasswordRecoverySettingsActivity ()
	{
		super ();
		if (getClass () == PasswordRecoverySettingsActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PasswordRecoverySettingsActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PasswordRecoverySettingsActivity (int layoutId)
	{
		super (layoutId);
		// "System.Int32, mscorlib" names the managed type of layoutId and must stay aligned with
		// the args array.
		if (getClass () == PasswordRecoverySettingsActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PasswordRecoverySettingsActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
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


	@Override
	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		// No super call in Java; saving the base state is up to n_onSaveInstanceState.
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);

	/**
	 * Null until the first monodroidAddReference; clearing empties it without discarding it.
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
