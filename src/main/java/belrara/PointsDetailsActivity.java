package belrara;

public class PointsDetailsActivity
	extends belrara.AbstractHistoryViewPagerActivity_2
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
	static {
		// Only onCreate, onResume and onPause are bound; other lifecycle calls go straight to the
		// superclass.
		mono.android.Runtime.register ("Wearable.Android.PointsDetailsActivity, Wearable.Android", PointsDetailsActivity.class, __md_methods);
	}


	public PointsDetailsActivity ()
	{
		super ();
		// Skipped for subclasses, which run their own activation with their own managed name.
		if (getClass () == PointsDetailsActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PointsDetailsActivity (int layoutId)
	{
		super (layoutId);
		if (getClass () == PointsDetailsActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		// Forwards without a super call; the managed side owns the whole onCreate.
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
	 * Keeps added objects reachable while this instance holds them.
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
