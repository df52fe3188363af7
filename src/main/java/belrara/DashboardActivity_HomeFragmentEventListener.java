/*
 * Lets a managed broadcast receiver, nested in the dashboard activity's managed type, receive
 * Android broadcasts. onReceive hands the context and intent to a native method. The constructor
 * that takes a DashboardActivity passes that activity on to the managed constructor.
 */
package belrara;

public class DashboardActivity_HomeFragmentEventListener
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		// The managed name marks the nested type with '+', while the Java class joins the two
		// names with an underscore.
		mono.android.Runtime.register ("Wearable.Android.DashboardActivity+HomeFragmentEventListener, Wearable.Android", DashboardActivity_HomeFragmentEventListener.class, __md_methods);
	}


	public DashboardActivity_HomeFragmentEventListener ()
	{
		super ();
		if (getClass () == DashboardActivity_HomeFragmentEventListener.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DashboardActivity+HomeFragmentEventListener, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public DashboardActivity_HomeFragmentEventListener (belrara.DashboardActivity activity)
	{
		super ();
		// Only the exact class activates, with the activity as the single constructor argument
		// typed as the managed DashboardActivity.
		if (getClass () == DashboardActivity_HomeFragmentEventListener.class)
			mono.android.TypeManager.Activate ("Wearable.Android.DashboardActivity+HomeFragmentEventListener, Wearable.Android", "Wearable.Android.DashboardActivity, Wearable.Android", this, new java.lang.Object[] { activity });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
