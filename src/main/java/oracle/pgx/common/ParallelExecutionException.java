package oracle.pgx.common;

/**
 * Unchecked failure of one of the tasks run by {@link oracle.pgx.runtime.Parallel}; the task's
 * failure is the cause.
 */
public class ParallelExecutionException extends RuntimeException {

    public ParallelExecutionException(Throwable cause) {
        super(cause);
    }
}
