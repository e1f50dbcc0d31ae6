package unnamed;

/**
 * Utility class for working with Throwables
 *
 */
public final class ThrowableUtils {
    /**
     * Returns the innermost cause of the given Throwable.
     */
    static Throwable getRootCause(Throwable throwable) {
        // throwable must not be null. It is returned unchanged when it has no cause.
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable;
    }
}
