package app.optional.rn;

/**
 * A page that cannot be shown: the error page stands in its place.
 */
public class ErrorPage extends Exception {
}
