/*
 * Broadcast receiver peer whose onReceive hands each intent, with its context, to a native method
 * that the static block binds to a managed handler when the class loads. All handling of a
 * broadcast therefore happens in managed code, and the Java side only keeps references for the
 * garbage-collection bridge.
 */
package rentano;

abstract public class AbstractTrustedCertificateAuthorityHelper
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each entry is native name, JNI signature and managed handler name, separated by colons
		// and ended by a newline. The trailing empty string closes the concatenation.
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.AbstractTrustedCertificateAuthorityHelper, Nielsen.Android", AbstractTrustedCertificateAuthorityHelper.class, __md_methods);
	}


	public AbstractTrustedCertificateAuthorityHelper ()
	{
		super ();
		if (getClass () == AbstractTrustedCertificateAuthorityHelper.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.AbstractTrustedCertificateAuthorityHelper, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		// onReceive runs on the main thread by default, so a slow managed handler blocks that
		// thread.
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
