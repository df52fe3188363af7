/*
 * Serves as an abstract fragment base whose view creation and state saving run in managed code.
 * onCreateView returns whatever view the native method builds, and onSaveInstanceState forwards
 * the bundle. Concrete subclasses provide their own registration and activation.
 */
package belrara;

public abstract class DashboardFragment
	extends belrara.WearableAppFragment
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreateView:(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;:GetOnCreateView_Landroid_view_LayoutInflater_Landroid_view_ViewGroup_Landroid_os_Bundle_Handler\n" +
			"n_onSaveInstanceState:(Landroid/os/Bundle;)V:GetOnSaveInstanceState_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.DashboardFragment, Wearable.Android", DashboardFragment.class, __md_methods);
	}


	public DashboardFragment ()
	{
		super ();
		// The class is abstract, so getClass() always names a subclass and this check never
		// passes. Activation is left to the subclass constructor.
		if (getClass () == DashboardFragment.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DashboardFragment, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public DashboardFragment (int layoutId)
	{
		super (layoutId);
		if (getClass () == DashboardFragment.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DashboardFragment, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	/**
	 * The returned view becomes the fragment's UI. The inflater, container and saved bundle are
	 * passed straight through for the native method to use.
	 */
	@Override
	public android.view.View onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle bundle)
	{
		return n_onCreateView (inflater, container, bundle);
	}

	private native android.view.View n_onCreateView (android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle bundle);


	@Override
	public void onSaveInstanceState (android.os.Bundle bundle)
	{
		n_onSaveInstanceState (bundle);
	}

	private native void n_onSaveInstanceState (android.os.Bundle bundle);

	/**
	 * Holds strong references the runtime adds for this peer. The list is created lazily on the
	 * first add and is only cleared, never set back to null.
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
