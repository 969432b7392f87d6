/*
 * Stand-in for the host platform's transaction handle: what is written stays written; a rollback
 * is only printed.
 */
package kd.bos.db.tx;

public class TXHandle {

    public void markRollback() {
        System.out.println("[tx] marked for rollback");
    }

    public void close() {
        // the store has nothing to commit or undo
    }
}
