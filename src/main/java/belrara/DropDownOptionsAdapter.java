/*
 * Backs an Android list adapter with a managed data source. The list widget asks getCount for the
 * number of rows, then calls getItem, getItemId and getView for each position, and each of these
 * four calls is answered by a native method. The constructors and reference list work as in the
 * other peers.
 */
package belrara;

public class DropDownOptionsAdapter
	extends android.widget.BaseAdapter
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_getCount:()I:GetGetCountHandler\n" +
			"n_getItemId:(I)J:GetGetItemId_IHandler\n" +
			"n_getItem:(I)Ljava/lang/Object;:GetGetItem_IHandler\n" +
			"n_getView:(ILandroid/view/View;Landroid/view/ViewGroup;)Landroid/view/View;:GetGetView_ILandroid_view_View_Landroid_view_ViewGroup_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.DropDownOptionsAdapter, Wearable.Android", DropDownOptionsAdapter.class, __md_methods);
	}


	public DropDownOptionsAdapter ()
	{
		super ();
		if (getClass () == DropDownOptionsAdapter.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DropDownOptionsAdapter, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public DropDownOptionsAdapter (android.content.Context context)
	{
		super ();
		if (getClass () == DropDownOptionsAdapter.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DropDownOptionsAdapter, Wearable.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	@Override
	public int getCount ()
	{
		return n_getCount ();
	}

	private native int n_getCount ();


	/**
	 * The widget passes positions from 0 to getCount() minus 1. The id returned is whatever the
	 * native side reports for that position.
	 */
	@Override
	public long getItemId (int position)
	{
		return n_getItemId (position);
	}

	private native long n_getItemId (int position);


	@Override
	public java.lang.Object getItem (int position)
	{
		return n_getItem (position);
	}

	private native java.lang.Object n_getItem (int position);


	/**
	 * Android passes a previously returned row as convertView for reuse, or null when none is
	 * available. In the null case the native side must build a new view. parent is the list the
	 * row belongs to.
	 */
	@Override
	public android.view.View getView (int position, android.view.View convertView, android.view.ViewGroup parent)
	{
		return n_getView (position, convertView, parent);
	}

	private native android.view.View n_getView (int position, android.view.View convertView, android.view.ViewGroup parent);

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
