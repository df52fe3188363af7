package belrara;

public class PointsDetailsWeekFragment
	extends WearableAppFragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"";
	static {
		mono.android.Runtime.register ("Wearable.Android.PointsDetailsWeekFragment, Wearable.Android", PointsDetailsWeekFragment.class, __md_methods);
	}


	/**
	 * Fragments are recreated by the framework through the public no-argument constructor, which
	 * activates with an empty signature.
	 */
	public PointsDetailsWeekFragment ()
	{
		super ();
		if (getClass () == PointsDetailsWeekFragment.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsWeekFragment, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PointsDetailsWeekFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == PointsDetailsWeekFragment.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsWeekFragment, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle)
	{
		// Returns the native result unchanged, so the view comes wholly from managed code.
		return n_onCreateView (inflater, group, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup group, android.os.Bundle bundle);


	@Override
	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		// No super call; base state saving depends on the managed side.
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);

	/**
	 * Holds references added by monodroidAddReference until they are cleared.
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
