/*
 * Java peer for an abstract fragment base whose startActivity, onViewCreated and onDestroyView are
 * implemented in managed code. Each public override calls a private native twin listed in the
 * static block. Constructors run the parent fragment constructor first, including the layout-id
 * form, then reach the managed constructor with a matching signature string. Objects the managed
 * side pins stay reachable through refList until they are cleared.
 */
package belrara;

public abstract class WearableAppFragment
	extends rentano.NielsenAppFragment
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type behind this Java peer.
	static {
		// There are three entries, matching the three native methods. An override without an entry
		// here would call a native method with no registered implementation.
		__md_methods = 
			"n_startActivity:(Landroid/content/Intent;)V:GetStartActivity_Landroid_content_Intent_Handler\n" +
			"n_onViewCreated:(Landroid/view/View;Landroid/os/Bundle;)V:GetOnViewCreated_Landroid_view_View_Landroid_os_Bundle_Handler\n" +
			"n_onDestroyView:()V:GetOnDestroyViewHandler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.WearableAppFragment, Wearable.Android", WearableAppFragment.class, __md_methods);
	}


	public WearableAppFragment ()
	{
		super ();
		if (getClass () == WearableAppFragment.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppFragment, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableAppFragment (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == WearableAppFragment.class) {
			// The layout id is passed to the managed constructor as an Int32, and the same value
			// also goes to the parent constructor.
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppFragment, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	/**
	 * Launches started through this fragment go to managed code instead of the base
	 * implementation, so whether an activity actually starts depends on what the managed side
	 * does.
	 */
	public void startActivity (android.content.Intent intent)
	{
		n_startActivity (intent);
	}

	private native void n_startActivity (android.content.Intent intent);


	/**
	 * savedInstanceState is null on a first creation and holds the saved state when the fragment
	 * is recreated. Both arguments are passed through as given.
	 */
	public void onViewCreated (android.view.View view, android.os.Bundle savedInstanceState)
	{
		n_onViewCreated (view, savedInstanceState);
	}

	private native void n_onViewCreated (android.view.View view, android.os.Bundle savedInstanceState);


	/**
	 * No super call is made here, so the framework's own onDestroyView step has to be invoked by
	 * managed code.
	 */
	public void onDestroyView ()
	{
		n_onDestroyView ();
	}

	private native void n_onDestroyView ();

	/**
	 * The list is created on first use, and clearing it before any add does nothing.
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
