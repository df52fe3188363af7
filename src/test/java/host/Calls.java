/*
 * Notes the size of the runtime's call log when constructed and exposes, in order, only the calls
 * added after that mark; first scans them for the earliest call of a method.
 */
package host;

import java.util.List;

import mono.android.Runtime;

/** The calls that reached the managed side since a mark. */
class Calls {
	final int from = Runtime.calls ().size ();

	List<Runtime.Call> since ()
	{
		List<Runtime.Call> all = Runtime.calls ();
		return all.subList (from, all.size ());
	}

	/** The first call of {@code method} since the mark, or null. */
	Runtime.Call first (String method)
	{
		for (Runtime.Call call : since ())
			if (call.method.equals (method))
				return call;
		return null;
	}
}
