/*
 * Checked exception for a failed graph load, built from a message, a cause or both.
 */
package oracle.pgx.runtime;

/**
 * A graph load that failed.
 */
public class LoaderException extends Exception {

    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(Throwable cause) {
        super(cause);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
