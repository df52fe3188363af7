/*
 * Exposes a managed activity to Android and forwards only onCreate, onResume and onPause to native
 * methods. Any other callback falls through to the Java superclass. The static block registers the
 * type when the class loads, before any instance exists.
 */
package belrara;

public class ColorThemeActivity
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onResume:()V:GetOnResumeHandler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.ColorThemeActivity, Wearable.Android", ColorThemeActivity.class, __md_methods);
	}


	/**
	 * Android uses the no-argument constructor when it launches the activity. The int overload
	 * passes a layout id both to the superclass and to the managed constructor taking
	 * System.Int32.
	 */
	public ColorThemeActivity ()
	{
		super ();
		if (getClass () == ColorThemeActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ColorThemeActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public ColorThemeActivity (int layoutId)
	{
		super (layoutId);
		if (getClass () == ColorThemeActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ColorThemeActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { layoutId });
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
