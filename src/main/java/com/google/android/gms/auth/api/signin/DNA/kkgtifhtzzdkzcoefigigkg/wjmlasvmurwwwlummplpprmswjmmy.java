/*
 * Declares six public int constants under upper-case names; the class only holds them, and nothing
 * shown here reads them.
 */
package com.google.android.gms.auth.api.signin.DNA.kkgtifhtzzdkzcoefigigkg;

public final class wjmlasvmurwwwlummplpprmswjmmy {
    public static final int EZMAEPWUBP = 1527772767;

    public static final int HBNMJIJWVI = 1342944258;

    public static final int IIADLQXCNG = -466489165;

    public static final int VHYAWEGTHI = 746742977;

    public static final int WRONWJSQGY = 771382958;

    public static final int YIRPWXWCJA = 1888185485;
}
