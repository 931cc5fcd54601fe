/*
 * Measures wall time from creation to stop with System.nanoTime and logs it at info level in whole
 * milliseconds.
 */
package oracle.pgx.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times a named step and logs the elapsed time when stopped.
 */
public final class StopWatch {

    private static final Logger LOG = LoggerFactory.getLogger(StopWatch.class);

    private final String name;
    private final long start = System.nanoTime();

    private StopWatch(String name) {
        this.name = name;
    }

    public static StopWatch startSummaryWatch(String name) {
        return new StopWatch(name);
    }

    public void stop() {
        // Integer division truncates, so 1,999,999 ns logs as 1 ms. Each call measures from
        // construction, so stopping twice logs two growing totals.
        LOG.info("{} took {} ms", name, (System.nanoTime() - start) / 1_000_000);
    }
}
