package oracle.pgx.runtime;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.pgx.common.ParallelExecutionException;

/**
 * Runs tasks at the same time, a thread each.
 */
public final class Parallel {

    private Parallel() {
    }

    /**
     * Waits for all tasks; a failed task's exception becomes the cause of the
     * ParallelExecutionException thrown.
     */
    public static void executeParallel(List<Callable<Void>> tasks) {
        ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
        try {
            for (Future<Void> future : executor.invokeAll(tasks)) {
                future.get();
            }
        } catch (ExecutionException e) {
            throw new ParallelExecutionException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ParallelExecutionException(e);
        } finally {
            executor.shutdownNow();
        }
    }
}
