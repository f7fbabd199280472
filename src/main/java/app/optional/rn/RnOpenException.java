/*
 * A checked exception carrying only the reason, handed to Exception as its message.
 */
package app.optional.rn;

/**
 * A page that could not be opened, with the reason.
 */
public class RnOpenException extends Exception {
    public RnOpenException(String message) {
        super(message);
    }
}
