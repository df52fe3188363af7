/*
 * Broadcast receiver peer that forwards each received intent and its context unchanged to managed
 * code through n_onReceive. The static block binds that native to a managed handler when the class
 * loads.
 */
package rentano;

public class BLENeighbour_BTBondReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.BLENeighbour+BTBondReceiver, Nielsen.Android", BLENeighbour_BTBondReceiver.class, __md_methods);
	}


	public BLENeighbour_BTBondReceiver ()
	{
		super ();
		// A subclass instance fails this check, so activation here is skipped and left to the
		// subclass.
		if (getClass () == BLENeighbour_BTBondReceiver.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.BLENeighbour+BTBondReceiver, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Objects added through the bridge interface stay reachable from this peer until
	 * monodroidClearReferences runs. The list is created on the first add, so a peer that never
	 * gets one allocates nothing.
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
