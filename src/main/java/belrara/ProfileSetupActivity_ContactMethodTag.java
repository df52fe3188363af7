package belrara;

public class ProfileSetupActivity_ContactMethodTag
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods =
			"";
	static {
		// '+' names the managed nested type; Java uses '_'.
		mono.android.Runtime.register ("Wearable.Android.ProfileSetupActivity+ContactMethodTag, Wearable.Android", ProfileSetupActivity_ContactMethodTag.class, __md_methods);
	}


	public ProfileSetupActivity_ContactMethodTag ()
	{
		super ();
		if (getClass () == ProfileSetupActivity_ContactMethodTag.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ProfileSetupActivity+ContactMethodTag, Wearable.Android", "", this, new java.lang.Object[] {  });
	}

	// The managed ContactMethod enum is passed across as its int value
	public ProfileSetupActivity_ContactMethodTag (int contactMethod, int index)
	{
		super ();
		// Two managed types joined by ':' must stay in the same order as contactMethod and index
		// in the args array.
		if (getClass () == ProfileSetupActivity_ContactMethodTag.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ProfileSetupActivity+ContactMethodTag, Wearable.Android", "Wearable.Common.ContactMethod, Wearable.Android:System.Int32, mscorlib", this, new java.lang.Object[] { contactMethod, index });
	}

	/**
	 * Created lazily and emptied, never nulled, by monodroidClearReferences.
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
