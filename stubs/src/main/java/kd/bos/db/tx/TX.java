/*
 * Stand-in for the host platform's transaction scope. The stand-in store has no transactions: what
 * is written in a scope stays written.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Joins the current transaction or starts one. */
    public static TXHandle required() {
        return new TXHandle();
    }
}
