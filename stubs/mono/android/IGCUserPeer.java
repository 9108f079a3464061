/*
 * Stand-in for the .NET Android toolkit's mono.android.IGCUserPeer (the toolkit can't be had
 * here): the interface that every generated wrapper implements for its managed peer's references.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
