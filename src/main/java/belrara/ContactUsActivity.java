/*
 * Bridges an Android activity to a managed type by handing onCreate, onResume, onPause and
 * onActivityResult to native methods. For example, a result from an activity started here reaches
 * the managed side with its request code, result code and data.
 */
package belrara;

public class ContactUsActivity
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Each line ties one native method below to the managed handler that implements it. A new
		// forwarded callback therefore needs both a native declaration and a matching entry here.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.ContactUsActivity, Wearable.Android", ContactUsActivity.class, __md_methods);
	}


	public ContactUsActivity ()
	{
		super ();
		if (getClass () == ContactUsActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ContactUsActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public ContactUsActivity (int layoutId)
	{
		super (layoutId);
		// Passes the layout id to the superclass first. Then, for this exact class only, it passes
		// the id to the managed constructor whose parameter type is named System.Int32.
		if (getClass () == ContactUsActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ContactUsActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
	}


	@Override
	public void onCreate (android.os.Bundle bundle)
	{
		n_onCreate (bundle);
	}

	private native void n_onCreate (android.os.Bundle bundle);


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
