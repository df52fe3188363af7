/*
 * Gives Android a Java-side object for a managed view holder used with the drop-down adapter. It
 * overrides no callbacks, so the empty method list registers only the type itself.
 */
package belrara;

public class DropDownOptionsAdapter_DropDownOptionViewHolder
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.DropDownOptionsAdapter+DropDownOptionViewHolder, Wearable.Android", DropDownOptionsAdapter_DropDownOptionViewHolder.class, __md_methods);
	}


	public DropDownOptionsAdapter_DropDownOptionViewHolder ()
	{
		super ();
		if (getClass () == DropDownOptionsAdapter_DropDownOptionViewHolder.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DropDownOptionsAdapter+DropDownOptionViewHolder, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The row view goes only to the managed constructor typed as Android.Views.View, because
	 * java.lang.Object's constructor takes no arguments.
	 */
	public DropDownOptionsAdapter_DropDownOptionViewHolder (android.view.View view)
	{
		super ();
		if (getClass () == DropDownOptionsAdapter_DropDownOptionViewHolder.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DropDownOptionsAdapter+DropDownOptionViewHolder, Wearable.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}

	/**
	 * Lets the runtime keep Java objects reachable through this holder until
	 * monodroidClearReferences empties the list.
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
