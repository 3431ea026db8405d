package go;

/**
 * Stand-in for gomobile's runtime class go.Seq (the Java side of a gomobile binding), which ships
 * inside the native MPC library's AAR and is not served by any registry. Only the members that the
 * bound classes in lanvatia/ call: it keeps the Java objects that hold a native reference alive.
 */
public abstract class Seq {
    private static final java.util.Map<Integer, Object> refs = new java.util.concurrent.ConcurrentHashMap<>();

    private Seq() {
    }

    /** Forces this class to initialize; the bound classes call it from their static blocks. */
    public static void touch() {
    }

    /** A Java object that stands for a Go object by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }

    public static void trackGoRef(int refnum, Proxy obj) {
        refs.put(refnum, obj);
    }
}
