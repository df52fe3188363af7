/*
 * Binds an Android AlertDialog.Builder to a managed .NET type through the mono.android runtime.
 * The static block registers the class with an empty method list. Each constructor builds the Java
 * builder first and then activates the managed peer with the same arguments. The reference methods
 * keep Java objects reachable from this instance.
 */
package rentano;

public class NielsenAlertBuilder
	extends android.app.AlertDialog.Builder
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Nielsen.Android.NielsenAlertBuilder, Nielsen.Android", NielsenAlertBuilder.class, __md_methods);
	}


	public NielsenAlertBuilder (android.content.Context context)
	{
		super (context);
		// Only an exact instance activates here, so a subclass's constructor is left to activate
		// its own managed type.
		if (getClass () == NielsenAlertBuilder.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.NielsenAlertBuilder, Nielsen.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public NielsenAlertBuilder (android.content.Context context, int themeResId)
	{
		super (context, themeResId);
		if (getClass () == NielsenAlertBuilder.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.NielsenAlertBuilder, Nielsen.Android", "Android.Content.Context, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, themeResId });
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
