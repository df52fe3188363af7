/*
 * Gives Robolectric, for each instance n_* native of a peer, a method handle into Runtime.dispatch
 * that carries the receiver, declaring class, name, descriptor and arguments.
 */
package mono.android;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.pluginapi.MethodHandleDecorator;

/**
 * Binds the private native n_* methods of the Java peers to the runtime stand-in's dispatcher, as the Mono
 * runtime's registration does on a device. Robolectric turns the natives of the instrumented peer packages
 * into calls that pass through here.
 */
public class NativeMethodDecorator implements MethodHandleDecorator {

	@Override
	public MethodHandle decorate (Class<?> theClass, String name, MethodType type, boolean isStatic, MethodHandle handle)
	{
		// Returns null for static methods, for names without n_, and for classes that implement
		// mono.android.IGCUserPeer nowhere in their superclass chain.
		if (isStatic || !name.startsWith ("n_") || !isPeer (theClass))
			return null;
		try {
			// Runtime is loaded through the peer's own class loader, so dispatch is the copy that
			// the peer's classes see.
			Class<?> runtime = Class.forName ("mono.android.Runtime", true, theClass.getClassLoader ());
			MethodHandle dispatch = MethodHandles.publicLookup ().findStatic (runtime, "dispatch",
					MethodType.methodType (Object.class, Object.class, Class.class, String.class, String.class, Object[].class));
			// The handle type starts with the receiver, which is dropped. For n_onCreate(Bundle)
			// returning void, sig is "(Landroid/os/Bundle;)V".
			String sig = type.dropParameterTypes (0, 1).toMethodDescriptorString ();
			// Fixing class, name and sig leaves dispatch(self, Object[]). asCollector packs the
			// remaining parameters into that array, and asType adapts the handle to the native's
			// own type.
			MethodHandle bound = MethodHandles.insertArguments (dispatch, 1, theClass, name, sig);
			return bound.asCollector (Object[].class, type.parameterCount () - 1).asType (type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException (e);
		}
	}

	static boolean isPeer (Class<?> cls)
	{
		for (Class<?> c = cls; c != null; c = c.getSuperclass ())
			for (Class<?> i : c.getInterfaces ())
				if (i.getName ().equals ("mono.android.IGCUserPeer"))
					return true;
		return false;
	}
}
