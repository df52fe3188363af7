/*
 * Java peer for a RecyclerView view holder that only wraps a View. On construction it binds itself
 * to its managed counterpart, and it keeps the objects the managed side hands it reachable from
 * Java.
 */
package belrara;

public class WearRemindersAdapter_SeparatorViewHolder
	extends androidx.recyclerview.widget.RecyclerView.ViewHolder
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type behind this Java peer.
	static {
		// The list is empty because this holder overrides no Java methods, so no calls are routed
		// back to managed code.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.WearRemindersAdapter+SeparatorViewHolder, Wearable.Android", WearRemindersAdapter_SeparatorViewHolder.class, __md_methods);
	}


	public WearRemindersAdapter_SeparatorViewHolder (android.view.View view)
	{
		super (view);
		// The exact-class check stops a subclass from activating this managed type, since a
		// subclass activates its own.
		if (getClass () == WearRemindersAdapter_SeparatorViewHolder.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearRemindersAdapter+SeparatorViewHolder, Wearable.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
		}
	}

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
