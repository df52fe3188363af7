/*
 * Java peer of a managed ViewPager2 adapter. The two methods FragmentStateAdapter calls, one for a
 * page's fragment and one for the page count, are forwarded to native methods that the managed
 * object implements. The static block registers those native methods with the Mono runtime before
 * any instance exists. Each constructor activates the managed object after the Java superclass is
 * built.
 */
package belrara;

public abstract class AbstractHistoryViewPagerAdapter_1
	extends androidx.viewpager2.adapter.FragmentStateAdapter
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry per native method, separated by newlines: the Java name, its JNI signature,
		// and the managed handler that binds it.
		__md_methods = 
			"n_createFragment:(I)Landroidx/fragment/app/Fragment;:GetCreateFragment_IHandler\n" +
			"n_getItemCount:()I:GetGetItemCountHandler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.AbstractHistoryViewPagerAdapter`1, Wearable.Android", AbstractHistoryViewPagerAdapter_1.class, __md_methods);
	}


	public AbstractHistoryViewPagerAdapter_1 (androidx.fragment.app.Fragment fragment)
	{
		super (fragment);
		if (getClass () == AbstractHistoryViewPagerAdapter_1.class)
			mono.android.TypeManager.Activate ("Wearable.Android.AbstractHistoryViewPagerAdapter`1, Wearable.Android", "AndroidX.Fragment.App.Fragment, Xamarin.AndroidX.Fragment", this, new java.lang.Object[] { fragment });
	}


	public AbstractHistoryViewPagerAdapter_1 (androidx.fragment.app.FragmentActivity activity)
	{
		super (activity);
		if (getClass () == AbstractHistoryViewPagerAdapter_1.class)
			mono.android.TypeManager.Activate ("Wearable.Android.AbstractHistoryViewPagerAdapter`1, Wearable.Android", "AndroidX.Fragment.App.FragmentActivity, Xamarin.AndroidX.Fragment", this, new java.lang.Object[] { activity });
	}


	public AbstractHistoryViewPagerAdapter_1 (androidx.fragment.app.FragmentManager manager, androidx.lifecycle.Lifecycle lifecycle)
	{
		super (manager, lifecycle);
		// The managed constructor's argument types are listed in order, separated by a colon.
		if (getClass () == AbstractHistoryViewPagerAdapter_1.class)
			mono.android.TypeManager.Activate ("Wearable.Android.AbstractHistoryViewPagerAdapter`1, Wearable.Android", "AndroidX.Fragment.App.FragmentManager, Xamarin.AndroidX.Fragment:AndroidX.Lifecycle.Lifecycle, Xamarin.AndroidX.Lifecycle.Common", this, new java.lang.Object[] { manager, lifecycle });
	}


	public androidx.fragment.app.Fragment createFragment (int position)
	{
		// FragmentStateAdapter calls this for each page position it needs, and the managed object
		// builds the fragment.
		return n_createFragment (position);
	}

	private native androidx.fragment.app.Fragment n_createFragment (int position);


	public int getItemCount ()
	{
		return n_getItemCount ();
	}

	private native int n_getItemCount ();

	/**
	 * Objects added here stay reachable as long as this peer does; monodroidClearReferences
	 * empties the list but keeps it.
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
