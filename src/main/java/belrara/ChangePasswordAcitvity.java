/*
 * Binds an Android activity to a managed type in the Mono runtime. The static block registers that
 * managed type and the native methods below. Each constructor activates the managed peer. Every
 * overridden lifecycle callback (create, restore state, resume, pause, activity result) does
 * nothing in Java except forward its arguments to a native method whose body runs on the managed
 * side. The reference list lets the runtime keep Java objects reachable through this peer.
 */
package belrara;

public class ChangePasswordAcitvity
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each newline-terminated entry has three colon-separated parts: the native method name,
		// its JNI signature, and the managed handler that supplies its body. The trailing empty
		// string adds nothing.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRestoreInstanceState:(Landroid/os/Bundle;)V:GetOnRestoreInstanceState_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.ChangePasswordAcitvity, Wearable.Android", ChangePasswordAcitvity.class, __md_methods);
	}


	public ChangePasswordAcitvity ()
	{
		super ();
		// Activates only when this exact class is constructed, because a subclass's own
		// constructor does its activation and the peer must not be activated twice.
		if (getClass () == ChangePasswordAcitvity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ChangePasswordAcitvity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public ChangePasswordAcitvity (int layoutId)
	{
		super (layoutId);
		if (getClass () == ChangePasswordAcitvity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ChangePasswordAcitvity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


	@Override
	public void onRestoreInstanceState (android.os.Bundle bundle)
	{
		n_onRestoreInstanceState (bundle);
	}

	private native void n_onRestoreInstanceState (android.os.Bundle bundle);


	@Override
	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();


	@Override
	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();


	@Override
	public void onActivityResult (int requestCode, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (requestCode, resultCode, data);
	}

	private native void n_onActivityResult (int requestCode, int resultCode, android.content.Intent data);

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
