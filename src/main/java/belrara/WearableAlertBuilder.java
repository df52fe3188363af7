/*
 * Java peer of an alert-dialog builder that forwards its title and message setters, in int and
 * CharSequence forms, to managed code through private native methods. Construction runs the parent
 * builder constructor first. Then, only for this exact class, it activates the managed counterpart
 * with the same arguments. Each setter returns whatever builder the managed implementation hands
 * back, so chaining depends on that result.
 */
package belrara;

public class WearableAlertBuilder
	extends rentano.NielsenAlertBuilder
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type behind this Java peer.
	static {
		// Each entry is a native method name, its JNI signature and a handler lookup name, joined
		// by colons and ended by a newline. The final empty string closes the concatenation.
		__md_methods = 
			"n_setMessage:(I)Landroid/app/AlertDialog$Builder;:GetSetMessage_IHandler\n" +
			"n_setMessage:(Ljava/lang/CharSequence;)Landroid/app/AlertDialog$Builder;:GetSetMessage_Ljava_lang_CharSequence_Handler\n" +
			"n_setTitle:(I)Landroid/app/AlertDialog$Builder;:GetSetTitle_IHandler\n" +
			"n_setTitle:(Ljava/lang/CharSequence;)Landroid/app/AlertDialog$Builder;:GetSetTitle_Ljava_lang_CharSequence_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.WearableAlertBuilder, Wearable.Android", WearableAlertBuilder.class, __md_methods);
	}


	public WearableAlertBuilder (android.content.Context context)
	{
		super (context);
		// The managed object is activated only when the runtime class is exactly this one, so a
		// subclass does not activate this managed type.
		if (getClass () == WearableAlertBuilder.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAlertBuilder, Wearable.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
		}
	}


	public WearableAlertBuilder (android.content.Context context, int themeResId)
	{
		super (context, themeResId);
		if (getClass () == WearableAlertBuilder.class) {
			// The managed constructor signature lists parameter types separated by colons, here a
			// Context followed by an Int32 for themeResId.
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAlertBuilder, Wearable.Android", "Android.Content.Context, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, themeResId });
		}
	}


	/**
	 * The int overloads pass the resource id through untouched, and resolving it is left to the
	 * managed side.
	 */
	public android.app.AlertDialog.Builder setMessage (int messageId)
	{
		return n_setMessage (messageId);
	}

	private native android.app.AlertDialog.Builder n_setMessage (int messageId);


	public android.app.AlertDialog.Builder setMessage (java.lang.CharSequence message)
	{
		return n_setMessage (message);
	}

	private native android.app.AlertDialog.Builder n_setMessage (java.lang.CharSequence message);


	public android.app.AlertDialog.Builder setTitle (int titleId)
	{
		return n_setTitle (titleId);
	}

	private native android.app.AlertDialog.Builder n_setTitle (int titleId);


	public android.app.AlertDialog.Builder setTitle (java.lang.CharSequence title)
	{
		return n_setTitle (title);
	}

	private native android.app.AlertDialog.Builder n_setTitle (java.lang.CharSequence title);

	/**
	 * The list is created on the first add, so a peer that never pins anything carries no list.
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
