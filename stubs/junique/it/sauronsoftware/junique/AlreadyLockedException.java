/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no package
 * registry serves. Only the parts the settings app calls are here.
 */
package it.sauronsoftware.junique;

/**
 * Thrown when another instance already holds the lock of an id.
 */
public class AlreadyLockedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String id;

    public AlreadyLockedException(String id) {
        super("Lock already held: " + id);
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
