/*
 * Wraps an Android ClickableSpan whose behaviour lives in a managed type. Android calls onClick
 * when the span is tapped and updateDrawState before the span's text is drawn, and both only
 * forward to native methods registered in the static block.
 */
package belrara;

public class ClickableTextSpan
	extends android.text.style.ClickableSpan
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onClick:(Landroid/view/View;)V:GetOnClick_Landroid_view_View_Handler\n" +
			"n_updateDrawState:(Landroid/text/TextPaint;)V:GetUpdateDrawState_Landroid_text_TextPaint_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.ClickableTextSpan, Wearable.Android", ClickableTextSpan.class, __md_methods);
	}


	public ClickableTextSpan ()
	{
		super ();
		if (getClass () == ClickableTextSpan.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ClickableTextSpan, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The context goes only to the managed constructor, since the Java superclass constructor
	 * takes no arguments.
	 */
	public ClickableTextSpan (android.content.Context context)
	{
		super ();
		if (getClass () == ClickableTextSpan.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ClickableTextSpan, Wearable.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	@Override
	public void onClick (android.view.View view)
	{
		n_onClick (view);
	}

	private native void n_onClick (android.view.View view);


	@Override
	public void updateDrawState (android.text.TextPaint paint)
	{
		n_updateDrawState (paint);
	}

	private native void n_updateDrawState (android.text.TextPaint paint);

	/**
	 * Holds strong Java references that the runtime adds through monodroidAddReference, keeping
	 * them reachable while this span is. The list is created lazily on the first add, and
	 * monodroidClearReferences empties it without discarding it.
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
