/*
 * Android broadcast receiver that passes each received broadcast to a .NET handler. When the class
 * loads, it registers its native onReceive method with mono.android.Runtime. Constructing this
 * exact class activates the managed counterpart, and refList keeps added Java objects reachable
 * until it is cleared.
 */
package prinovik;

public class AppDiagnostics_BatteryStateRecevier
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// This single entry maps n_onReceive and its JNI signature to the managed handler getter.
		// No invoker type is named.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.Utils.AppDiagnostics+BatteryStateRecevier, Nielsen.Android", AppDiagnostics_BatteryStateRecevier.class, __md_methods);
	}


	public AppDiagnostics_BatteryStateRecevier ()
	{
		super ();
		// Subclasses skip this activation, so only a direct instance activates the managed type.
		if (getClass () == AppDiagnostics_BatteryStateRecevier.class) {
			mono.android.TypeManager.Activate ("Nielsen.Android.Utils.AppDiagnostics+BatteryStateRecevier, Nielsen.Android", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Context and Intent are passed unchanged to native code.
	 */
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Created lazily on the first added reference. Clearing it does nothing while it is still
	 * null.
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
