/*
 * Broadcast receiver peer that passes each received intent and its context unchanged to managed
 * code through n_onReceive. The static block binds that native to a managed handler at class load.
 */
package rentano;

public class LocalBLEDevice_BTStateReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.LocalBLEDevice+BTStateReceiver, Nielsen.Android", LocalBLEDevice_BTStateReceiver.class, __md_methods);
	}


	public LocalBLEDevice_BTStateReceiver ()
	{
		super ();
		// A subclass instance fails this check, so activation here is skipped and left to the
		// subclass.
		if (getClass () == LocalBLEDevice_BTStateReceiver.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.LocalBLEDevice+BTStateReceiver, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// Runs on the main thread by default, so the managed handler holds up that thread while it
		// works.
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * The list is created on the first add, and clearing keeps it allocated for later adds.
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
