/*
 * Abstract animation base whose two framework hooks, willChangeBounds and applyTransformation,
 * forward to natives bound by the static block, so each frame's effect is computed in managed
 * code. ExpandAnimation and CollapseAnimation extend it and inherit these forwards. Each
 * constructor overload passes its arguments to the managed constructor with a matching type
 * signature.
 */
package rentano;

abstract public class ExpandCollapseAnimation
	extends android.view.animation.Animation
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Both hooks are listed here, so subclasses with empty tables still route through them.
		__md_methods = 
			"n_willChangeBounds:()Z:GetWillChangeBoundsHandler\n" +
			"n_applyTransformation:(FLandroid/view/animation/Transformation;)V:GetApplyTransformation_FLandroid_view_animation_Transformation_Handler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.ExpandCollapseAnimation, Nielsen.Android", ExpandCollapseAnimation.class, __md_methods);
	}


	public ExpandCollapseAnimation ()
	{
		super ();
		if (getClass () == ExpandCollapseAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.ExpandCollapseAnimation, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	public ExpandCollapseAnimation (android.view.View view)
	{
		super ();
		// The view goes only to the managed constructor, since the Java superclass is built with
		// no arguments.
		if (getClass () == ExpandCollapseAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.ExpandCollapseAnimation, Nielsen.Android", "Android.Views.View, Mono.Android", this, new java.lang.Object[] { view });
	}


	public ExpandCollapseAnimation (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == ExpandCollapseAnimation.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.ExpandCollapseAnimation, Nielsen.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	@Override
	public boolean willChangeBounds ()
	{
		// The result comes straight from managed code; true makes the framework treat the animated
		// view's bounds as changing.
		return n_willChangeBounds ();
	}

	private native boolean n_willChangeBounds ();


	@Override
	public void applyTransformation (float interpolatedTime, android.view.animation.Transformation transformation)
	{
		// Public here although protected in Animation. interpolatedTime is normally 0.0 at the
		// start and 1.0 at the end, so at 0.5 the managed handler writes the halfway state into
		// transformation.
		n_applyTransformation (interpolatedTime, transformation);
	}

	private native void n_applyTransformation (float interpolatedTime, android.view.animation.Transformation transformation);

	/**
	 * Objects added here stay reachable from this peer until monodroidClearReferences empties the
	 * list.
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
