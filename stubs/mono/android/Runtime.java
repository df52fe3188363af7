// Stand-in for the Xamarin.Android (Mono) runtime, which can't be had here. register keeps the type map and checks
// each peer's method table; dispatch is the managed side of every n_* method: it records the call and, as a managed
// override that calls its base does, makes the Java base class's call of the same method, else returns the default.
package mono.android;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {

	/** One call that reached the managed side: a constructor (from TypeManager) or an n_* method. */
	public static class Call {
		public final Object self;
		public final String managedType;
		public final String method;
		public final Object[] args;

		Call (Object self, String managedType, String method, Object[] args)
		{
			this.self = self;
			this.managedType = managedType;
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString ()
		{
			StringBuilder text = new StringBuilder (managedType + " " + method + " (");
			for (int i = 0; i < args.length; i++)
				text.append (i == 0 ? "" : ", ").append (describe (args [i]));
			return text.append (")").toString ();
		}

		static String describe (Object arg)
		{
			if (arg == null || arg instanceof Number || arg instanceof Boolean || arg instanceof Enum || arg instanceof CharSequence)
				return String.valueOf (arg);
			return arg.getClass ().getName ();
		}
	}

	static final Map<Class<?>, String> types = new ConcurrentHashMap<> ();
	static final List<Call> calls = Collections.synchronizedList (new ArrayList<> ());

	/**
	 * Xamarin.Android's register is native and binds each listed n_* method to its managed
	 * connector; this stub binds nothing, and only checks that each line's name and JNI descriptor
	 * match a method declared on nativeClass before storing the type map.
	 */
	public static void register (String managedType, Class<?> nativeClass, String methods)
	{
		for (String line : methods.split ("\n")) {
			if (line.isEmpty ())
				continue;
			String[] entry = line.split (":");
			if (entry.length < 3 || findDeclared (nativeClass, entry [0], entry [1]) == null)
				throw new NoSuchMethodError (nativeClass.getName () + ": no method for '" + line + "'");
		}
		types.put (nativeClass, managedType);
	}

	/** The managed type registered for a Java peer class, or null. */
	public static String managedType (Class<?> nativeClass)
	{
		return types.get (nativeClass);
	}

	/** The calls that reached the managed side so far, oldest first. */
	public static List<Call> calls ()
	{
		synchronized (calls) {
			return new ArrayList<> (calls);
		}
	}

	static void record (Call call)
	{
		calls.add (call);
	}

	/** The managed side of {@code declaring.name}, a native method with JNI descriptor {@code sig}. */
	public static Object dispatch (Object self, Class<?> declaring, String name, String sig, Object[] args) throws Throwable
	{
		// In Xamarin.Android, register binds the n_* natives straight to managed code, with no
		// Java step like this one; here the "n_" prefix is dropped to reach the Java base method.
		String method = name.substring (2);
		record (new Call (self, types.get (declaring), method, args));
		MethodType type = MethodType.fromMethodDescriptorString (sig, declaring.getClassLoader ());
		Method base = findInherited (declaring.getSuperclass (), method, type);
		if (base == null || Modifier.isAbstract (base.getModifiers ()))
			return defaultValue (type.returnType ());
		Object[] all = new Object [args.length + 1];
		all [0] = self;
		System.arraycopy (args, 0, all, 1, args.length);
		return MethodHandles.privateLookupIn (declaring, MethodHandles.lookup ())
			.findSpecial (base.getDeclaringClass (), method, type, declaring)
			.invokeWithArguments (all);
	}

	static Method findDeclared (Class<?> cls, String name, String descriptor)
	{
		for (Method m : cls.getDeclaredMethods ())
			if (m.getName ().equals (name) && MethodType.methodType (m.getReturnType (), m.getParameterTypes ()).toMethodDescriptorString ().equals (descriptor))
				return m;
		return null;
	}

	static Method findInherited (Class<?> cls, String name, MethodType type)
	{
		for (Class<?> c = cls; c != null; c = c.getSuperclass ()) {
			Method m = findDeclared (c, name, type.toMethodDescriptorString ());
			if (m != null && !Modifier.isPrivate (m.getModifiers ()))
				return m;
		}
		return null;
	}

	static Object defaultValue (Class<?> type)
	{
		if (type == boolean.class)
			return false;
		if (type == int.class)
			return 0;
		if (type == long.class)
			return 0L;
		if (type == float.class)
			return 0f;
		if (type == double.class)
			return 0d;
		return null;
	}
}
