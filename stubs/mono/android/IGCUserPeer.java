// Stand-in for the Xamarin.Android (Mono) runtime, which can't be had here: the interface every Java peer implements.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
