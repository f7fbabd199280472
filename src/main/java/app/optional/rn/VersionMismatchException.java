package app.optional.rn;

/**
 * A bundle that is missing or outside the versions the game accepts.
 */
public class VersionMismatchException extends Exception {
}
