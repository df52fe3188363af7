/*
 * Expand animation peer that inherits the forwarded willChangeBounds and applyTransformation from
 * ExpandCollapseAnimation. With an empty method table, it only registers its managed type and
 * activates it from whichever constructor runs.
 */
package rentano;

public class ExpandAnimation
	extends rentano.ExpandCollapseAnimation
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Nielsen.Android.ExpandAnimation, Nielsen.Android", ExpandAnimation.class, __md_methods);
	}


	public ExpandAnimation ()
	{
		super ();
		// ExpandCollapseAnimation's constructor skips activation for this instance because
		// getClass differs, so the managed object is created once, here.
		if (getClass () == ExpandAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.ExpandAnimation, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	public ExpandAnimation (android.view.View view)
	{
		// The Java base never sees the view; only the managed constructor receives it.
		super ();
		if (getClass () == ExpandAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.ExpandAnimation, Nielsen.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}


	public ExpandAnimation (android.content.Context context, android.util.AttributeSet attrs)
	{
		// Passing context and attrs to the Animation superclass lets XML attributes such as
		// duration be applied on the Java side too.
		super (context, attrs);
		if (getClass () == ExpandAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.ExpandAnimation, Nielsen.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}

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
