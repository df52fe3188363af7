/*
 * Collapse animation peer that adds no Java behavior of its own. Its method table is empty, so
 * willChangeBounds and applyTransformation reach managed code through the natives inherited from
 * ExpandCollapseAnimation. Each constructor activates the managed type with a parameter signature
 * that matches its arguments.
 */
package rentano;

public class CollapseAnimation
	extends rentano.ExpandCollapseAnimation
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Nielsen.Android.CollapseAnimation, Nielsen.Android", CollapseAnimation.class, __md_methods);
	}


	public CollapseAnimation ()
	{
		super ();
		// The base constructor's own check fails for this instance, so activation under this type
		// happens once, here.
		if (getClass () == CollapseAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.CollapseAnimation, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	public CollapseAnimation (android.view.View view)
	{
		// The view goes only to the managed constructor; the Java superclass is built with no
		// arguments.
		super ();
		if (getClass () == CollapseAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.CollapseAnimation, Nielsen.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}


	public CollapseAnimation (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature string lists managed parameter types in order, separated by colons,
		// matching the argument array.
		if (getClass () == CollapseAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.CollapseAnimation, Nielsen.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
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
