/*
 * Stand-in for the .NET Android toolkit's runtime (mono.android.Runtime), which can't be had here.
 * register keeps each wrapper class's managed type and the n_ methods that its __md_methods lists.
 * The wrappers' shadows (standin.toolkit) hand each n_ call to invoke, which refuses a name that
 * the class did not register, as an unbound native is refused, and hands the rest to the
 * managed-peer stand-in in TypeManager.
 */
package mono.android;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Runtime {
    private static final Map<Class<?>, String> managedTypes = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, String>> handlers = new ConcurrentHashMap<>();

    /**
     * The toolkit's register is native and binds the n_ methods through JNI; this one only records
     * names and handlers, ignoring signatures and lines with under three fields.
     */
    public static void register(String managedType, Class<?> type, String methods) {
        Map<String, String> byName = new HashMap<>();
        // Each line reads n_name:signature:handler[:invoker].
        for (String line : methods.split("\n")) {
            String[] parts = line.split(":");
            if (parts.length >= 3) {
                byName.put(parts[0], parts[2]);
            }
        }
        handlers.put(type, byName);
        managedTypes.put(type, managedType);
    }

    /**
     * Binds the n_ method name of a registered wrapper class to its managed handler and
     * delivers the call. base is the Java base method that the managed override calls, or null.
     */
    public static void invoke(Class<?> type, Object peer, String name, Runnable base,
                              Object... args) {
        Map<String, String> byName = handlers.get(type);
        String handler = byName == null ? null : byName.get(name);
        if (handler == null) {
            throw new UnsatisfiedLinkError(
                    "No managed handler registered for " + type.getName() + "." + name);
        }
        TypeManager.deliver(peer, managedTypes.get(type), handler, base, args);
    }
}
