package belrara;

public class PointsDetailsAdapter
	extends belrara.AbstractHistoryViewPagerAdapter_1
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"";
	static {
		// The method list is empty: nothing here forwards to native code, but the type mapping is
		// still registered.
		mono.android.Runtime.register ("Wearable.Android.PointsDetailsAdapter, Wearable.Android", PointsDetailsAdapter.class, __md_methods);
	}


	public PointsDetailsAdapter (androidx.fragment.app.Fragment fragment)
	{
		super (fragment);
		if (getClass () == PointsDetailsAdapter.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsAdapter, Wearable.Android", "AndroidX.Fragment.App.Fragment, Xamarin.AndroidX.Fragment", this, new java.lang.Object[] { fragment });
	}


	public PointsDetailsAdapter (androidx.fragment.app.FragmentActivity activity)
	{
		super (activity);
		// The activity and fragment constructors differ only in which single object reaches the
		// managed constructor.
		if (getClass () == PointsDetailsAdapter.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsAdapter, Wearable.Android", "AndroidX.Fragment.App.FragmentActivity, Xamarin.AndroidX.Fragment", this, new java.lang.Object[] { activity });
	}


	public PointsDetailsAdapter (androidx.fragment.app.FragmentManager manager, androidx.lifecycle.Lifecycle lifecycle)
	{
		super (manager, lifecycle);
		// Multi-parameter signatures join managed types with ':' in argument order, here manager
		// then lifecycle.
		if (getClass () == PointsDetailsAdapter.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsAdapter, Wearable.Android", "AndroidX.Fragment.App.FragmentManager, Xamarin.AndroidX.Fragment:AndroidX.Lifecycle.Lifecycle, Xamarin.AndroidX.Lifecycle.Common", this, new java.lang.Object[] { manager, lifecycle });
	}

	/**
	 * Created on first use and never set back to null.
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
