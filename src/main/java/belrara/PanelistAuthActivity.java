package belrara;

/**
 * Abstract, so getClass() here is always a subclass, and activation is left to that subclass's
 * constructor check.
 */
public abstract class PanelistAuthActivity
	extends OAuth20LoginActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
	static {
		// Each __md_methods line is name:JNI signature:handler and must match a native method
		// declared below with the same signature.
		mono.android.Runtime.register ("Wearable.Android.PanelistAuthActivity, Wearable.Android", PanelistAuthActivity.class, __md_methods);
	}


	public PanelistAuthActivity ()
	{
		super ();
		// Activate only for this exact class, so the managed peer is created once, by the most
		// derived constructor.
		if (getClass () == PanelistAuthActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PanelistAuthActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PanelistAuthActivity (int layoutId)
	{
		super (layoutId);
		if (getClass () == PanelistAuthActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PanelistAuthActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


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
	 * Created on the first add; keeps added objects reachable for as long as this instance holds
	 * them.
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
		// Null if nothing was ever added; clear() keeps the list for reuse.
		if (refList != null)
			refList.clear ();
	}
}
