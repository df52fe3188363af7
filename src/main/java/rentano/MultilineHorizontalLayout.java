/*
 * View group that hands both the measuring and the placing of its children to managed code:
 * onMeasure and onLayout forward to natives that the static block binds to managed handlers. The
 * framework calls onMeasure before onLayout in each layout pass, so sizes set during measurement
 * are available when children are positioned. Three constructors cover creation from code and from
 * XML, each activating the managed type with a matching signature.
 */
package rentano;

public class MultilineHorizontalLayout
	extends android.view.ViewGroup
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMeasure:(II)V:GetOnMeasure_IIHandler\n" +
			"n_onLayout:(ZIIII)V:GetOnLayout_ZIIIIHandler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.MultilineHorizontalLayout, Nielsen.Android", MultilineHorizontalLayout.class, __md_methods);
	}


	/**
	 * defStyleRes supplies style defaults only when defStyleAttr is 0 or not found in the theme.
	 */
	public MultilineHorizontalLayout (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
		if (getClass () == MultilineHorizontalLayout.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.MultilineHorizontalLayout, Nielsen.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr, defStyleRes });
	}


	public MultilineHorizontalLayout (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == MultilineHorizontalLayout.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.MultilineHorizontalLayout, Nielsen.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	/**
	 * Layout inflation uses this two-argument form, so instances declared in XML are built through
	 * it.
	 */
	public MultilineHorizontalLayout (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == MultilineHorizontalLayout.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.MultilineHorizontalLayout, Nielsen.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	@Override
	public void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		// Public here although protected in ViewGroup. The bounds are this view's position
		// relative to its parent; for example, 0, 0, 400, 300 gives children a 400 by 300 area.
		n_onLayout (changed, left, top, right, bottom);
	}

	private native void n_onLayout (boolean changed, int left, int top, int right, int bottom);


	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// Each spec packs a mode, such as MeasureSpec.EXACTLY, with a size. The managed handler
		// must call setMeasuredDimension, or the framework throws.
		n_onMeasure (widthMeasureSpec, heightMeasureSpec);
	}

	private native void n_onMeasure (int widthMeasureSpec, int heightMeasureSpec);

	/**
	 * Objects added through the bridge interface stay reachable until cleared; the list is created
	 * on the first add.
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
