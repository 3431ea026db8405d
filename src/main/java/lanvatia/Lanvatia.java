/*
 * Java bindings to native cosigner code. Loading the class runs Seq.touch and then the native
 * _init, so a call to any method here or in Session comes after that setup. newSession builds a
 * Session from configuration JSON and a key blob. The exported marker bytes can later be passed
 * back through the import method. The paired getters and setters read and replace four shared
 * Exception values.
 */
package lanvatia;

import go.Seq;

/** Native entry points for cosigner sessions. */
public abstract class Lanvatia {
    /**
     * Private and abstract, so the class is never instantiated and serves only as a holder of
     * static methods.
     */
    private Lanvatia() {
    }

    static { Seq.touch(); _init(); }
    private static native void _init();

    /**
     * Empty body: calling it only forces this class to load, which runs the static initializer;
     * Session's static block relies on this.
     */
    public static void touch() {
    }

    public static native byte[] exportConsumedPresigMarkers() throws Exception;

    public static native void importConsumedPresigMarkers(byte[] markers) throws Exception;

    /**
     * @return Session handle
     */
    public static native Session newSession(byte[] cfgJSON, byte[] keyblob) throws Exception;

    /**
     * Each getter returns the current shared value that the setter of the same name replaces.
     */
    public static native Exception getErrCheckpointNotSupported();

    public static native Exception getErrPresigConsumed();

    public static native Exception getErrSessionClosed();

    public static native Exception getErrSessionDone();

    public static native void setErrCheckpointNotSupported(Exception v);

    public static native void setErrPresigConsumed(Exception v);

    public static native void setErrSessionClosed(Exception v);

    public static native void setErrSessionDone(Exception v);

}
