/*
 * Wraps one native session handle, identified by an int reference number registered with Seq.
 * After construction, callers fetch messages with nextOutbound, feed received ones to deliver, and
 * read result, checkpoint or close through the same handle. Loading the class first runs
 * Lanvatia's static initializer.
 */
package lanvatia;

import go.Seq;

import java.util.Arrays;

/**
 * Session handle for Lanvatia.newSession
 */
public final class Session implements Seq.Proxy {
    static { Lanvatia.touch(); }

    /**
     * The reference number that the native methods act on; it is fixed for the object's lifetime.
     */
    private final int refnum;

    /**
     * Registers another reference for this object with Seq and returns the same number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Asks native code for a new reference number, then tracks it so Seq ties it to this object.
     */
    public Session(byte[] cfgJSON, byte[] keyblob) { refnum = __NewSession(cfgJSON, keyblob); Seq.trackGoRef(refnum, this); }

    /**
     * Wraps a reference number that already exists, such as one returned from native code.
     */
    Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override
    public boolean equals(Object o) {
        // The instanceof test alone already rejects null; no fields are compared, so any two
        // Session objects are equal.
        if (o == null || !(o instanceof Session)) {
            return false;
        }
        Session that = (Session)o;
        return true;
    }

    @Override
    public int hashCode() {
        // Always the hash of an empty array, which keeps it consistent with equals.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        // Produces "Session{}" for every session, since no fields are appended.
        StringBuilder b = new StringBuilder();
        b.append("Session").append("{");
        return b.append("}").toString();
    }

    private static native int __NewSession(byte[] cfgJSON, byte[] keyblob);

    /**
     * @return checkpoint snapshot
     */
    public native byte[] checkpoint() throws Exception;

    public native void close();

    /**
     * @return outbound message
     */
    public native byte[] nextOutbound() throws Exception;

    public native void deliver(byte[] msgJSON) throws Exception;

    /**
     * @return final result bytes
     */
    public native byte[] result() throws Exception;

}
