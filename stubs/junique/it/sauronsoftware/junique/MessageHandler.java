/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no package
 * registry serves. Only the parts the settings app calls are here.
 */
package it.sauronsoftware.junique;

/**
 * Receives the messages that later instances send to the lock holder.
 */
public interface MessageHandler {
    /**
     * @param message the text sent by {@link JUnique#sendMessage(String, String)}
     * @return the reply handed back to the sender (may be null)
     */
    String handle(String message);
}
