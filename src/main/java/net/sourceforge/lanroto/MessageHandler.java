package net.sourceforge.lanroto;

/**
 * Interface that defines methods for displaying messages.
 */
public interface MessageHandler {

    /**
     * Display an error message.
     *
     * @param msg a message to display.
     */
    public void displayError(String msg);

    /**
     * Display an information message.
     *
     * @param message a String containing the message.
     */
    public void displayMessage(String message);

}
