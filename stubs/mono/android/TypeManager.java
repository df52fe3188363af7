// Stand-in for the Xamarin.Android (Mono) runtime, which can't be had here: activation of the managed peer of a
// Java object that Java code created. It records the managed type, constructor signature and arguments.
package mono.android;

public class TypeManager {

	/** The managed peer of each activated Java object. */
	static final java.util.Map<Object, Runtime.Call> peers = java.util.Collections.synchronizedMap (new java.util.IdentityHashMap<> ());

	/**
	 * Xamarin.Android's Activate creates the managed object through a native call; this stub
	 * creates none and only records the activation.
	 */
	public static void Activate (String typeName, String sig, Object instance, Object[] parameterList)
	{
		int count = sig.isEmpty () ? 0 : sig.split (":").length;
		if (count != parameterList.length)
			throw new IllegalArgumentException (typeName + ": signature '" + sig + "' does not take " + parameterList.length + " arguments");
		Runtime.Call peer = new Runtime.Call (instance, typeName, ".ctor(" + sig + ")", parameterList);
		peers.put (instance, peer);
		Runtime.record (peer);
	}

	/** The managed peer activated for {@code instance}, or null. */
	public static Runtime.Call peerOf (Object instance)
	{
		return peers.get (instance);
	}
}
