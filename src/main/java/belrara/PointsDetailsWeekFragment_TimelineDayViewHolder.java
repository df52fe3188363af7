package belrara;

public class PointsDetailsWeekFragment_TimelineDayViewHolder
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"";
	static {
		// The '+' marks a nested managed type; the Java name uses '_' in its place.
		mono.android.Runtime.register ("Wearable.Android.PointsDetailsWeekFragment+TimelineDayViewHolder, Wearable.Android", PointsDetailsWeekFragment_TimelineDayViewHolder.class, __md_methods);
	}


	public PointsDetailsWeekFragment_TimelineDayViewHolder ()
	{
		super ();
		if (getClass () == PointsDetailsWeekFragment_TimelineDayViewHolder.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsWeekFragment+TimelineDayViewHolder, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	public PointsDetailsWeekFragment_TimelineDayViewHolder (android.view.View view)
	{
		// Object has no View constructor, so the view reaches managed code only through the
		// Activate arguments.
		super ();
		if (getClass () == PointsDetailsWeekFragment_TimelineDayViewHolder.class)
			mono.android.TypeManager.Activate ("Wearable.Android.PointsDetailsWeekFragment+TimelineDayViewHolder, Wearable.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

	/**
	 * Created lazily on the first added reference.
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
