/*
 * Stand-in for the .NET Android toolkit's mono.android.TypeManager and the managed peers behind
 * the wrappers (the toolkit and the managed app can't be had here). Activate records an object
 * as a peer of its managed type. deliver plays the managed peer's side of a call: it logs the
 * managed type, handler and arguments, and runs the Java base method that a managed override
 * calls.
 */
package mono.android;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class TypeManager {
    public static final String TAG = "ManagedPeer";
    private static final Map<Object, String> peers =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The toolkit's native Activate constructs the managed peer; here the signature and parameters
     * are ignored and only the type name is recorded.
     */
    public static void Activate(String typeName, String signature, Object instance,
                                Object[] parameters) {
        peers.put(instance, typeName);
        Log.i(TAG, "activated " + typeName);
    }

    static void deliver(Object peer, String managedType, String handler, Runnable base,
                        Object[] args) {
        String type = peers.getOrDefault(peer, managedType);
        Log.i(TAG, type + " " + handler + " " + Arrays.toString(args));
        if (base != null) {
            base.run();
        }
    }
}
