/*
 * Bridges the two OnHandlerEventListener callbacks, command events and connection-state events,
 * from Java to a .NET type in MQTTSNGateway.Android. When the class loads, the static block
 * registers its native method table with mono.android.Runtime. Creating an instance of this exact
 * class activates its managed counterpart. Each listener method then hands its argument to a
 * native method that runs in managed code.
 */
package mono.org.eclipse.paho.mqttsn.gateway.core;

public class OnHandlerEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-ended entry holds four colon-separated fields: the native method name, its
		// JNI signature, the managed handler getter and the invoker type that supplies it.
		__md_methods = 
			"n_onCommandEvent:(Lorg/eclipse/paho/mqttsn/gateway/core/OnHandlerEventListener$ActivityEvent;)V:GetOnCommandEvent_Lorg_eclipse_paho_mqttsn_gateway_core_OnHandlerEventListener_ActivityEvent_Handler:Org.Eclipse.Paho.Mqttsn.Gateway.Core.IOnHandlerEventListenerInvoker, MQTTSNGateway.Android\n" +
			"n_onStatusEvent:(Lorg/eclipse/paho/mqttsn/gateway/core/OnHandlerEventListener$ConnectState;)V:GetOnStatusEvent_Lorg_eclipse_paho_mqttsn_gateway_core_OnHandlerEventListener_ConnectState_Handler:Org.Eclipse.Paho.Mqttsn.Gateway.Core.IOnHandlerEventListenerInvoker, MQTTSNGateway.Android\n" +
			"";
		mono.android.Runtime.register ("Org.Eclipse.Paho.Mqttsn.Gateway.Core.IOnHandlerEventListenerImplementor, MQTTSNGateway.Android", OnHandlerEventListenerImplementor.class, __md_methods);
	}


	public OnHandlerEventListenerImplementor ()
	{
		super ();
		// Activation is skipped for subclasses, so only a direct instance triggers
		// TypeManager.Activate here, with no constructor arguments.
		if (getClass () == OnHandlerEventListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Org.Eclipse.Paho.Mqttsn.Gateway.Core.IOnHandlerEventListenerImplementor, MQTTSNGateway.Android", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Forwards the event unchanged to the native method registered above.
	 */
	public void onCommandEvent (org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener.ActivityEvent p0)
	{
		n_onCommandEvent (p0);
	}

	private native void n_onCommandEvent (org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener.ActivityEvent p0);


	public void onStatusEvent (org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener.ConnectState p0)
	{
		n_onStatusEvent (p0);
	}

	private native void n_onStatusEvent (org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener.ConnectState p0);

	/**
	 * References added here stay reachable from Java until monodroidClearReferences empties the
	 * list, which is created on first add.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
