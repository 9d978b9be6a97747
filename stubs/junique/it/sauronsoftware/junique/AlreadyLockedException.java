/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no package
 * registry serves. See JUnique for what it keeps.
 */
package it.sauronsoftware.junique;

/**
 * Thrown when another instance already holds the lock of an id.
 */
public class AlreadyLockedException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
    }
}
