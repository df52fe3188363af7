package belrara;

public class PointsDetailsWeekFragment_WeekendTrackBarViewHolder
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"";
	static {
		// The managed name keeps '+' for the nested type, which differs from the Java class name.
		mono.android.Runtime.register ("Wearable.Android.PointsDetailsWeekFragment+WeekendTrackBarViewHolder, Wearable.Android", PointsDetailsWeekFragment_WeekendTrackBarViewHolder.class, __md_methods);
	}


	public PointsDetailsWeekFragment_WeekendTrackBarViewHolder ()
	{
		super ();
		if (getClass () == PointsDetailsWeekFragment_WeekendTrackBarViewHolder.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsWeekFragment+WeekendTrackBarViewHolder, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PointsDetailsWeekFragment_WeekendTrackBarViewHolder (android.view.View view)
	{
		// super() takes no view; the view is handed on only to the managed constructor.
		super ();
		if (getClass () == PointsDetailsWeekFragment_WeekendTrackBarViewHolder.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsWeekFragment+WeekendTrackBarViewHolder, Wearable.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

	/**
	 * Keeps added objects reachable until monodroidClearReferences.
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
