/*
 * Stand-in for the JUnique library (it.sauronsoftware.junique), which no package
 * registry serves. See JUnique for what it keeps.
 */
package it.sauronsoftware.junique;

/**
 * Receives the messages that later instances send to the lock holder.
 */
public interface MessageHandler {
    /**
     * @param message the text sent by {@link JUnique#sendMessage(String, String)}
     * @return not used: the sender gets no reply (the settings app's handler returns null)
     */
    String handle(String message);
}
