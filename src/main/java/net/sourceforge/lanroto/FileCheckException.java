package net.sourceforge.lanroto;

/**
 * Thrown by JobsGenerator when a job's files fail the file check.
 */
public class FileCheckException extends Exception {

	/** Create the exception with the message shown to the user */
	public FileCheckException(String message) {
		// The message is returned unchanged by getMessage and getLocalizedMessage.
		super(message);
	}
}
